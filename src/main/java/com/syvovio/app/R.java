package com.syvovio.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int background = 2131034141;
        public static int black = 2131034146;
        public static int btn_reject_pressed = 2131034153;
        public static int colorAccent = 2131034162;
        public static int colorPrimary = 2131034163;
        public static int colorPrimaryDark = 2131034164;
        public static int content_background = 2131034176;
        public static int divider_gray = 2131034219;
        public static int ic_launcher_background = 2131034226;
        public static int item_background = 2131034227;
        public static int link_blue = 2131034228;
        public static int page_background = 2131034882;
        public static int status_bar_color = 2131034897;
        public static int text_gray = 2131034904;
        public static int text_gray_dark = 2131034905;
        public static int text_gray_light = 2131034906;
        public static int text_hint = 2131034907;
        public static int text_primary = 2131034908;
        public static int text_secondary = 2131034909;
        public static int transparent = 2131034912;
        public static int white = 2131034913;
    }

    public static final class drawable {
        private drawable() {}

        public static int bottom_sheet_bg = 2131165306;
        public static int bottom_sheet_subscribe_bg = 2131165307;
        public static int btn_agree_background = 2131165308;
        public static int btn_primary_background = 2131165313;
        public static int btn_reject_background = 2131165318;
        public static int btn_send_code_background = 2131165319;
        public static int buy_button_bg = 2131165320;
        public static int buy_button_yellow_bg = 2131165321;
        public static int checkbox_checked = 2131165322;
        public static int checkbox_selector = 2131165323;
        public static int checkbox_state_list = 2131165324;
        public static int checkbox_unchecked = 2131165325;
        public static int circle_button_bg = 2131165326;
        public static int close_button_bg = 2131165327;
        public static int content_background = 2131165349;
        public static int dialog_background = 2131165355;
        public static int dialog_ios_background = 2131165356;
        public static int goods_card_bg = 2131165357;
        public static int goods_card_bg_active = 2131165358;
        public static int gradient_overlay = 2131165361;
        public static int ic_alipay = 2131165362;
        public static int ic_arrow_right = 2131165364;
        public static int ic_checkbox_checked = 2131165371;
        public static int ic_close = 2131165374;
        public static int ic_contact = 2131165375;
        public static int ic_customer_service = 2131165376;
        public static int ic_launcher = 2131165378;
        public static int ic_launcher_background = 2131165379;
        public static int ic_launcher_foreground = 2131165380;
        public static int ic_launcher_round = 2131165381;
        public static int ic_wechat = 2131165390;
        public static int item_background = 2131165392;
        public static int page_dim_gradient = 2131165465;
        public static int payment_btn_bg = 2131165466;
        public static int payment_btn_bg_active = 2131165467;
        public static int payment_button_bg = 2131165468;
        public static int payment_button_bg_active = 2131165469;
        public static int payment_methods_bg = 2131165470;
        public static int paypage_back = 2131165471;
        public static int perk_dot_bg = 2131165472;
        public static int perk_item_bg = 2131165473;
        public static int perks_panel_bg = 2131165474;
        public static int points_card_bg = 2131165475;
        public static int points_card_bg_active = 2131165476;
        public static int points_metrics_bg = 2131165477;
        public static int splash = 2131165478;
        public static int subscribe_goods_card_bg = 2131165479;
        public static int subscribe_goods_card_bg_active = 2131165480;
        public static int subscribe_page_dim = 2131165481;
    }

    public static final class id {
        private id() {}

        public static int agreementLinksLayout = 2131230790;
        public static int bgImage = 2131230808;
        public static int bottomSheet = 2131230811;
        public static int btnAgree = 2131230813;
        public static int btnAlipayPay = 2131230814;
        public static int btnBack = 2131230815;
        public static int btnBind = 2131230816;
        public static int btnBuy = 2131230817;
        public static int btnCancel = 2131230818;
        public static int btnClose = 2131230819;
        public static int btnConfirm = 2131230820;
        public static int btnMembershipService = 2131230821;
        public static int btnPrivacyPolicy = 2131230822;
        public static int btnReject = 2131230823;
        public static int btnRetry = 2131230824;
        public static int btnUserAgreement = 2131230825;
        public static int btnWechatPay = 2131230826;
        public static int cbAgreement = 2131230829;
        public static int contentContainer = 2131230850;
        public static int errorLayout = 2131230899;
        public static int errorText = 2131230900;
        public static int etPhoneNumber = 2131230901;
        public static int etVerificationCode = 2131230902;
        public static int goodsListLayout = 2131230925;
        public static int itemContact = 2131230948;
        public static int itemCustomerService = 2131230949;
        public static int ivLogo = 2131230951;
        public static int llAgreement = 2131230965;
        public static int loadingContainer = 2131230966;
        public static int loadingLayout = 2131230967;
        public static int loadingProgress = 2131230968;
        public static int loadingView = 2131230969;
        public static int paymentMethodsLayout = 2131231072;
        public static int perk1 = 2131231075;
        public static int perk2 = 2131231076;
        public static int perk3 = 2131231077;
        public static int perk4 = 2131231078;
        public static int perkDesc = 2131231079;
        public static int perkTitle = 2131231080;
        public static int pointsGrid = 2131231082;
        public static int progressBar = 2131231086;
        public static int titleBar = 2131231190;
        public static int tvAgreement = 2131231205;
        public static int tvAgreementText = 2131231206;
        public static int tvAppName = 2131231207;
        public static int tvClothCount = 2131231208;
        public static int tvCompanyName = 2131231209;
        public static int tvContent = 2131231210;
        public static int tvCurrency = 2131231211;
        public static int tvDesc = 2131231212;
        public static int tvGoodsName = 2131231213;
        public static int tvIcpLicense = 2131231214;
        public static int tvLoadingTip = 2131231215;
        public static int tvPer = 2131231216;
        public static int tvPoints = 2131231217;
        public static int tvPointsAmount = 2131231218;
        public static int tvPointsBonus = 2131231219;
        public static int tvPointsCurrency = 2131231220;
        public static int tvPointsName = 2131231221;
        public static int tvPrice = 2131231222;
        public static int tvSendCode = 2131231223;
        public static int tvTitle = 2131231224;
        public static int tvTryOnCount = 2131231225;
        public static int tvVersion = 2131231226;
        public static int webView = 2131231239;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int activity_phone_binding = 2131427357;
        public static int activity_points_paywall = 2131427358;
        public static int activity_splash = 2131427359;
        public static int activity_subscribe_paywall = 2131427360;
        public static int activity_webview_base = 2131427361;
        public static int dialog_ios_authorization = 2131427379;
        public static int dialog_payment_success = 2131427380;
        public static int dialog_privacy_agreement = 2131427381;
        public static int fragment_mine = 2131427382;
        public static int item_perk = 2131427385;
        public static int item_points_goods = 2131427386;
        public static int item_subscribe_goods = 2131427387;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}

        public static int agree_checkbox_text = 2131689499;
        public static int app_name = 2131689501;
        public static int authorization_content = 2131689503;
        public static int authorization_denied = 2131689504;
        public static int authorization_title = 2131689505;
        public static int btn_agree = 2131689512;
        public static int btn_cancel = 2131689513;
        public static int btn_confirm = 2131689514;
        public static int btn_reject = 2131689515;
        public static int company_name = 2131689545;
        public static int complaint = 2131689546;
        public static int custom_url_scheme = 2131689547;
        public static int customer_service = 2131689548;
        public static int icp_license = 2131689556;
        public static int load_failed = 2131689558;
        public static int loading = 2131689559;
        public static int package_name = 2131689661;
        public static int please_agree_privacy = 2131689667;
        public static int privacy_agreement_content = 2131689668;
        public static int privacy_agreement_title = 2131689669;
        public static int privacy_policy = 2131689670;
        public static int title_activity_main = 2131689678;
        public static int title_activity_splash = 2131689679;
        public static int user_agreement = 2131689680;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131755019;
        public static int AppTheme_NoActionBar = 2131755020;
        public static int AppTheme_NoActionBarLaunch = 2131755021;
        public static int AppTheme_Splash = 2131755022;
        public static int IOSDialogStyle = 2131755309;
        public static int PrimaryButton = 2131755344;
        public static int PrivacyDialogStyle = 2131755345;
        public static int SecondaryButton = 2131755363;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131886080;
        public static int file_paths = 2131886081;
    }
}
