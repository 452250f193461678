/*
 * Shows a subscription paywall: the paywall type comes from the launching Intent, the matching
 * subscription goods come from the shared PaywallDataProvider singleton, and each item becomes a
 * selectable card beside four fixed perk rows. onCreate renders whatever the provider already
 * holds, and each onResume asks the provider to refresh, re-rendering on success while keeping the
 * chosen item by id. Buying posts an order on a background thread and passes the returned order id
 * to SecurePaymentManager with the pay type read at tap time. On success it refreshes user info,
 * notifies the main WebView and closes. selectedGoods and selectedPayType are shared by the card
 * and payment listeners, the loader and the buy flow.
 */
package com.syvovio.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.syvovio.app.network.PaywallDataProvider;
import com.syvovio.app.payment.SecurePaymentManager;
import com.syvovio.app.utils.SharedPreferencesManager;
import com.syvovio.app.webview.MembershipServiceWebViewActivity;
import com.syvovio.app.webview.PrivacyPolicyWebViewActivity;
import com.syvovio.app.webview.UserAgreementWebViewActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 订阅付费页Activity
 *
 * 功能说明：
 * 1. 展示订阅商品卡片列表(名称/描述/价格/赠送积分)
 * 2. 权益展示
 * 3. 支付方式选择(微信/支付宝)
 * 4. 调用统一创单接口，成功后拉起支付
 *
 * 数据来源：使用 PaywallDataProvider 统一数据源
 */
public class SubscribePaywallActivity extends AppCompatActivity {

    private static final String TAG = "SubscribePaywall";
    /**
     * All three endpoints share one host. createOrder and verifyPayment POST a JSON body with the
     * same fixed headers, and refreshUserInfo sends a bodyless GET.
     */
    private static final String CREATE_ORDER_API = "https://api.paywall-backend.example/app-api/order/app/createOrder";
    private static final String USER_INFO_API = "https://api.paywall-backend.example/app-api/member/szkjApp/user/userInfo";
    private static final String VERIFY_PAYMENT_API = "https://api.paywall-backend.example/app-api/payment/verify";

    // 支付方式常量
    private static final int PAY_WECHAT = 0;
    /**
     * These values go into the order request body as payType and are passed unchanged to
     * SecurePaymentManager.pay; updatePaymentButtonState treats any value other than PAY_WECHAT as
     * Alipay.
     */
    private static final int PAY_ALIPAY = 1;

    // UI 组件
    private View loadingLayout;
    private View errorLayout;
    private TextView errorText;
    /**
     * Enabled whenever an item becomes selected, either by tapping a card or by the first-load
     * default in loadGoodsData.
     */
    private AppCompatButton btnBuy;
    private ImageButton btnClose;
    private Button btnRetry;
    private LinearLayout btnWechatPay;
    private LinearLayout btnAlipayPay;
    /**
     * Holds the goods list, payment methods and buy button. It is shown only after a non-empty
     * list renders, and both showLoading(true) and showError hide it.
     */
    private View bottomSheet;
    /**
     * Rebuilt from scratch on every load. The card click handler walks all of its children to
     * clear highlights, so it must hold nothing but goods cards.
     */
    private LinearLayout goodsListLayout;
    private LinearLayout paymentMethodsLayout;
    private TextView btnUserAgreement;
    private TextView btnPrivacyPolicy;
    private TextView btnMembershipService;

    // 四个benefit组件
    private View perk1;
    private View perk2;
    private View perk3;
    private View perk4;

    /**
     * 从PaywallDataProvider获取的商品列表
     */
    private List<PaywallDataProvider.GoodsItem> goodsList;
    /**
     * Survives reloads: a new list is matched against it by id, not by object, so after a refresh
     * it can still point at the item object from an earlier list.
     */
    private PaywallDataProvider.GoodsItem selectedGoods;
    /**
     * Reset to PAY_WECHAT on every successful load, so a choice made before a refresh does not
     * persist.
     */
    private int selectedPayType = PAY_WECHAT;

    // 当前type
    private String currentType = "";

    // 主线程Handler
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 静态benefit数据
    private final String[][] benefits = {
        {"所有特权", "解锁完整功能与更高清体验"},
        {"快速通道", "更快生成与更短排队时间"},
        {"无水印图", "结果更干净更好传播"},
        {"高级搭配", "更专业的场景与风格指导"},
    };

    /**
     * Views must be bound before listeners and perks use them, and loadGoodsData runs
     * synchronously against the provider's current data, so this order matters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe_paywall);
        Log.d(TAG, "========== [SubscribePaywall] 订阅付费页启动 ==========");

        // Every later step dereferences the fields assigned here, so this must come first.
        initViews();
        setupClickListeners();
        setupPerks();
        // Uses the data the provider already holds. onResume follows onCreate, so the first
        // display also triggers a network refresh and, if that succeeds, a second render.
        loadGoodsData();
    }

    /**
     * Runs on first display and on every return from a child screen, such as the legal pages or a
     * payment app. Each time, a refresh is requested and the list is re-rendered on success.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 每次页面显示时刷新数据
        refreshGoodsData();
    }

    /**
     * 初始化UI组件
     */
    private void initViews() {
        // findViewById returns null for ids missing from the layout. Only the perk views are
        // null-checked later, in setupPerkItem; the other fields are used directly.
        btnClose = findViewById(R.id.btnClose);
        loadingLayout = findViewById(R.id.loadingLayout);
        errorLayout = findViewById(R.id.errorLayout);
        errorText = findViewById(R.id.errorText);
        btnRetry = findViewById(R.id.btnRetry);
        bottomSheet = findViewById(R.id.bottomSheet);
        goodsListLayout = findViewById(R.id.goodsListLayout);
        paymentMethodsLayout = findViewById(R.id.paymentMethodsLayout);
        btnWechatPay = findViewById(R.id.btnWechatPay);
        btnAlipayPay = findViewById(R.id.btnAlipayPay);
        btnBuy = findViewById(R.id.btnBuy);
        btnUserAgreement = findViewById(R.id.btnUserAgreement);
        btnPrivacyPolicy = findViewById(R.id.btnPrivacyPolicy);
        btnMembershipService = findViewById(R.id.btnMembershipService);

        // 权益卡片
        perk1 = findViewById(R.id.perk1);
        perk2 = findViewById(R.id.perk2);
        perk3 = findViewById(R.id.perk3);
        perk4 = findViewById(R.id.perk4);

        // 默认选中微信支付
        updatePaymentButtonState();
    }

    /**
     * 设置点击监听
     */
    private void setupClickListeners() {
        // Closing this way only finishes the activity. The WebView notification is sent only on
        // the payment-success path.
        btnClose.setOnClickListener(v -> finish());
        // Retry re-reads the provider's current list through loadGoodsData; it does not call
        // refreshData.
        btnRetry.setOnClickListener(v -> loadGoodsData());

        // Only records the choice and repaints both buttons. onBuyClicked reads selectedPayType at
        // tap time.
        btnWechatPay.setOnClickListener(v -> {
            selectedPayType = PAY_WECHAT;
            updatePaymentButtonState();
        });

        btnAlipayPay.setOnClickListener(v -> {
            selectedPayType = PAY_ALIPAY;
            updatePaymentButtonState();
        });

        // A tap before any item is selected is caught by the null check at the top of
        // onBuyClicked.
        btnBuy.setOnClickListener(v -> onBuyClicked());

        // 用户协议点击事件
        btnUserAgreement.setOnClickListener(v -> {
            // Each legal page is a separate activity, so coming back from it fires onResume and a
            // data refresh.
            Intent intent = new Intent(SubscribePaywallActivity.this, UserAgreementWebViewActivity.class);
            startActivity(intent);
        });

        // 隐私政策点击事件
        btnPrivacyPolicy.setOnClickListener(v -> {
            Intent intent = new Intent(SubscribePaywallActivity.this, PrivacyPolicyWebViewActivity.class);
            startActivity(intent);
        });

        // 会员服务规则点击事件
        btnMembershipService.setOnClickListener(v -> {
            Intent intent = new Intent(SubscribePaywallActivity.this, MembershipServiceWebViewActivity.class);
            startActivity(intent);
        });
    }

    /**
     * 初始化权益卡片
     */
    private void setupPerks() {
        // perk1: 所有特权
        setupPerkItem(perk1, benefits[0][0], benefits[0][1]);
        // perk2: 快速通道
        setupPerkItem(perk2, benefits[1][0], benefits[1][1]);
        // perk3: 无水印图
        setupPerkItem(perk3, benefits[2][0], benefits[2][1]);
        // perk4: 高级搭配
        setupPerkItem(perk4, benefits[3][0], benefits[3][1]);
    }

    /**
     * 设置单个权益项
     */
    private void setupPerkItem(View perkView, String title, String desc) {
        // Tolerates a perk id missing from the layout, and likewise skips missing title or
        // description children below.
        if (perkView == null) return;

        TextView tvTitle = perkView.findViewById(R.id.perkTitle);
        TextView tvDesc = perkView.findViewById(R.id.perkDesc);
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
        if (tvDesc != null) {
            tvDesc.setText(desc);
        }
    }

    /**
     * 更新支付方式按钮状态
     */
    private void updatePaymentButtonState() {
        // Exactly one of the two buttons gets the active background. For example, PAY_ALIPAY (1)
        // lights the Alipay button and resets WeChat to the plain drawable.
        if (selectedPayType == PAY_WECHAT) {
            btnWechatPay.setBackgroundResource(R.drawable.payment_btn_bg_active);
            btnAlipayPay.setBackgroundResource(R.drawable.payment_btn_bg);
        } else {
            btnWechatPay.setBackgroundResource(R.drawable.payment_btn_bg);
            btnAlipayPay.setBackgroundResource(R.drawable.payment_btn_bg_active);
        }
    }

    /**
     * 加载商品数据
     *
     * 使用 PaywallDataProvider 获取数据
     */
    private void loadGoodsData() {
        // Showing the loader also hides the error panel and the bottom sheet, so a retry after an
        // error clears the error view before the result is known.
        showLoading(true);

        // 从Intent获取paywallType,默认为me
        String type = getIntent().getStringExtra("paywallType");
        // Extra "paywallType" picks the goods set. A missing or empty extra gives "me", which also
        // selects the buy-button text below.
        currentType = (type == null || type.isEmpty()) ? "me" : type;
        Log.d(TAG, "[loadGoodsData] 当前type: " + currentType);

        // 从 PaywallDataProvider 获取订阅商品数据(按type过滤)
        goodsList = PaywallDataProvider.getInstance().getSubscribeGoodsByType(currentType);

        // 加载商品列表
        if (goodsList != null && !goodsList.isEmpty()) {
            // Only a non-null, non-empty list reaches this branch; null or empty goes to showError
            // with the type in the message.
            Log.d(TAG, "[loadGoodsData] 加载商品列表[type=" + currentType + "],数量: " + goodsList.size());

            // Without clearing, each reload from onResume or retry would append a second copy of
            // every card.
            goodsListLayout.removeAllViews();

            for (int i = 0; i < goodsList.size(); i++) {
                // Captured by the click lambda, so each card selects the item object from this
                // particular load.
                final PaywallDataProvider.GoodsItem item = goodsList.get(i);

                // 创建商品卡片
                View cardView = LayoutInflater.from(this).inflate(R.layout.item_subscribe_goods, goodsListLayout, false);
                // 找到卡片内的 TextView
                TextView tvGoodsName = cardView.findViewById(R.id.tvGoodsName);
                // Inflated with attachToRoot false so the card can be filled in first and then
                // added explicitly by addView at the end of the loop.
                TextView tvCurrency = cardView.findViewById(R.id.tvCurrency);
                TextView tvPrice = cardView.findViewById(R.id.tvPrice);
                TextView tvPer = cardView.findViewById(R.id.tvPer);
                TextView tvDesc = cardView.findViewById(R.id.tvDesc);

                // 赋值
                tvGoodsName.setText(item.name);
                // The symbol and the amount go into separate views. For example, unit "￥" with
                // price 2990 shows "¥" and "29.90".
                String currencySymbol = getCurrencySymbol(item);
                String priceText = formatPrice(item.price);
                tvCurrency.setText(currencySymbol);
                tvPrice.setText(priceText);

                // tvPer is made visible only when a period suffix exists; otherwise it keeps
                // whatever visibility the item layout gives it.
                String periodShort = getPeriodShort(item);
                if (!periodShort.isEmpty()) {
                    tvPer.setText("/" + periodShort);
                    tvPer.setVisibility(View.VISIBLE);
                }

                // A non-empty description wins; otherwise a per-day price estimate derived from
                // price and period is shown.
                String descText = getDescText(item);
                tvDesc.setText(descText);

                // 赠送积分显示
                TextView tvPoints = cardView.findViewById(R.id.tvPoints);
                // Negative points clamp to 0 and hide the badge. giftPoints is only logged; the
                // badge always uses points.
                int pointsValue = item.points > 0 ? item.points : 0;
                Log.d(TAG, "[loadGoodsData] 商品" + (i + 1) + ": " + item.name 
                        + ", price=" + item.price 
                        + ", giftPoints=" + item.giftPoints 
                        + ", points=" + item.points);
                // For example, points = 100 shows "赠100积分".
                if (pointsValue > 0) {
                    tvPoints.setText("赠" + pointsValue + "积分");
                    tvPoints.setVisibility(View.VISIBLE);
                    Log.d(TAG, "[loadGoodsData]   → 显示积分: 赠" + pointsValue + "积分");
                } else {
                    tvPoints.setVisibility(View.GONE);
                    Log.d(TAG, "[loadGoodsData]   → 无赠送积分,隐藏");
                }

                // 保持之前选中的商品,否则默认选中第一个
                updateCardBackground(cardView, selectedGoods == null ? i == 0 : item.id == selectedGoods.id);

                // 设置点击事件
                cardView.setOnClickListener(v -> {
                    // 取消所有选中
                    for (int j = 0; j < goodsListLayout.getChildCount(); j++) {
                        // Clears every card first so that only the tapped card ends up
                        // highlighted.
                        updateCardBackground(goodsListLayout.getChildAt(j), false);
                    }
                    // 选中当前
                    updateCardBackground(cardView, true);
                    // Replaces the kept selection, so the next reload highlights this item's id.
                    selectedGoods = item;
                    // The button may still be disabled if no default was ever set, so a tap on a
                    // card enables it.
                    btnBuy.setEnabled(true);

                    Log.d(TAG, "[loadGoodsData] 选中商品: " + item.name);
                });

                // Before adding, each card's highlight was set as follows. On the first load
                // (selectedGoods null), only index 0 is highlighted. On later loads, the card
                // whose id equals the kept selection is highlighted.
                goodsListLayout.addView(cardView);
            }

            // 默认选中第一个
            if (!goodsList.isEmpty() && selectedGoods == null) {
                // 仅首次加载时默认选中第一个商品
                selectedGoods = goodsList.get(0);
                // Matches the card highlighted at index 0 in the loop, so what is shown and what
                // would be bought agree on first load.
                btnBuy.setEnabled(true);
                Log.d(TAG, "[loadGoodsData] 首次加载,默认选中第一个: " + selectedGoods.name);
            } else if (selectedGoods != null) {
                // The kept item is still the object from the earlier list even if the new list
                // holds an equal id.
                Log.d(TAG, "[loadGoodsData] 保持之前选中的商品: " + selectedGoods.name);
            }

            // 显示支付方式和购买按钮
            paymentMethodsLayout.setVisibility(View.VISIBLE);
            // Runs on every successful load, including one triggered by a refresh after returning
            // from a payment app. An earlier Alipay choice therefore reverts to WeChat at that
            // point.
            selectedPayType = PAY_WECHAT;
            updatePaymentButtonState();

            // 购买按钮使用黄色背景
            btnBuy.setBackground(null);
            // The existing background is cleared before the drawable resource is applied.
            btnBuy.setBackgroundResource(R.drawable.buy_button_yellow_bg);

            // 从配置获取按钮文案,优先使用配置值
            String subscribeBtnText = PaywallDataProvider.getInstance().getSubscribeBtnTextByType(currentType);
            // Provider text for this type wins. An empty string falls back to "订阅".
            btnBuy.setText(subscribeBtnText.isEmpty() ? "订阅" : subscribeBtnText);
            
            Log.d(TAG, "[loadGoodsData] 购买按钮文案[type=" + currentType + "]: " + btnBuy.getText());

            // showLoading(false) only hides the loader, so the bottom sheet has to be shown
            // explicitly here.
            showLoading(false);
            bottomSheet.setVisibility(View.VISIBLE);
        } else {
            // 显示错误提示
            showError("暂无可用订阅商品[type=" + currentType + "],请稍后重试");
        }
    }

    /**
     * 刷新商品数据
     * 在页面恢复时调用(onResume)
     */
    private void refreshGoodsData() {
        // 调用 PaywallDataProvider 刷新数据
        PaywallDataProvider.getInstance().refreshData(new PaywallDataProvider.RefreshCallback() {
            // runOnUiThread posts the reload to the main thread, or runs it at once if already
            // there, because loadGoodsData touches views.
            @Override
            public void onSuccess() {
                Log.d(TAG, "[refreshGoodsData] 刷新成功");
                // 刷新成功后重新加载商品列表
                runOnUiThread(() -> loadGoodsData());
            }

            @Override
            public void onError(String errorMsg) {
                // On failure the list already on screen stays as it is, and the user sees nothing.
                Log.w(TAG, "[refreshGoodsData] 刷新失败: " + errorMsg);
                // 刷新失败不提示用户
            }
        });
    }

    /**
     * 购买按钮点击
     *
     * 调用创单接口 createOrder,成功后拉起支付
     */
    private void onBuyClicked() {
        // Guards against a tap before any item is selected, which can happen when no load has
        // succeeded yet.
        if (selectedGoods == null) {
            Toast.makeText(this, "请选择订阅方案", Toast.LENGTH_SHORT).show();
            return;
        }

        // Sent as the "type" field of the order body; this flow always sends 0.
        int orderType = 0; // 固定 type=0

        Log.d(TAG, "[onBuyClicked] 开始订阅: goodsId=" + selectedGoods.id 
                + ", payType=" + selectedPayType);

        // The order is paid with the pay type it was created with, even if a reload resets
        // selectedPayType while the order request is in flight.
        final int payType = selectedPayType;
        // createOrder delivers its callbacks through mainHandler, so both methods below run on the
        // main thread.
        createOrder(payType, selectedGoods.id, orderType, new OrderCallback() {
            @Override
            public void onSuccess(String orderId) {
                Log.d(TAG, "[onBuyClicked] 创单成功");
                // The order id returned by the server is the only link between the created order
                // and the payment.
                SecurePaymentManager.getInstance().pay(
                        SubscribePaywallActivity.this,
                        payType,
                        orderId,
                        new SecurePaymentManager.PaymentResultCallback() {
                            @Override
                            public void onSuccess(String orderId, int payType) {
                                // Two chained delays: after 1000 ms, user info is refreshed and a
                                // toast is shown; after another 500 ms, the WebView is notified
                                // and the page closes, about 1.5 s after success.
                                Log.d(TAG, "[onBuyClicked] 支付成功: orderId=" + orderId);
                                // 延迟刷新用户信息
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    Log.d(TAG, "[onBuyClicked] 延迟刷新用户信息...");
                                    // Fire-and-forget: the toast does not wait for this request,
                                    // whose result is only logged.
                                    refreshUserInfo();
                                    Toast.makeText(SubscribePaywallActivity.this, "会员权益已生效!", Toast.LENGTH_SHORT).show();
                                    
                                    // 支付成功后通知WAP页刷新数据并关闭当前页
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                        // Already on the main looper here, so runOnUiThread runs
                                        // the block immediately, before the finish() below.
                                        runOnUiThread(() -> {
                                            try {
                                                // The script calls window.__onPaywallClosed only if
                                                // the loaded page defines it. A null WebView is only
                                                // logged, and the page still closes.
                                                WebView webView = MainActivity.getWebViewInstance();
                                                if (webView != null) {
                                                    webView.evaluateJavascript(
                                                            "if(window.__onPaywallClosed){window.__onPaywallClosed();}",
                                                            null
                                                    );
                                                    Log.d(TAG, "[onBuyClicked] 已通知WAP刷新数据");
                                                } else {
                                                    Log.w(TAG, "[onBuyClicked] webView为空,无法通知WAP");
                                                }
                                            } catch (Exception e) {
                                                Log.e(TAG, "[onBuyClicked] 通知WAP失败", e);
                                            }
                                        });
                                        // Runs after the notification block because that block
                                        // executes synchronously on this same thread.
                                        finish();
                                    }, 500);
                                }, 1000);
                            }

                            @Override
                            public void onFailed(String orderId, String errorMsg, int payType) {
                                // The page stays open after a failure, so the user can change the
                                // selection and try again.
                                Log.e(TAG, "[onBuyClicked] 支付失败: " + errorMsg);
                                runOnUiThread(() -> Toast.makeText(SubscribePaywallActivity.this, "支付失败: " + errorMsg, Toast.LENGTH_LONG).show());
                            }

                            @Override
                            public void onCancel(int payType) {
                                // Cancelling leaves the created order as it is; the next tap
                                // creates a new one.
                                Log.d(TAG, "[onBuyClicked] 用户取消支付");
                                runOnUiThread(() -> Toast.makeText(SubscribePaywallActivity.this, "已取消支付", Toast.LENGTH_SHORT).show());
                            }
                        }
                );
            }

            @Override
            public void onError(String message) {
                // The message can be an exception message, so it may read "null" when the
                // exception has none.
                Log.e(TAG, "[onBuyClicked] 创单失败: " + message);
                runOnUiThread(() -> Toast.makeText(SubscribePaywallActivity.this, "创单失败: " + message, Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * 获取货币符号
     */
    private String getCurrencySymbol(PaywallDataProvider.GoodsItem item) {
        // Matched by substring after trimming. For example, "USD$" gives "$", while null, empty or
        // unknown units fall back to "¥".
        String unit = item.unit != null ? item.unit.trim() : "";
        if (unit.contains("¥") || unit.contains("￥")) {
            return "¥";
        } else if (unit.contains("$")) {
            return "$";
        } else if (unit.contains("€")) {
            return "€";
        } else {
            return "¥"; // 默认人民币
        }
    }

    /**
     * 格式化显示价格
     */
    private String formatPrice(double price) {
        // NaN and infinities render as "--" instead of a number.
        if (!Double.isFinite(price)) {
            return "--";
        }
        // 价格大于等于1000时按分转换为元
        if (price >= 1000) {
            // Values of 1000 or more are read as fen. For example, 2990 becomes 29.9, but 999
            // stays 999 because it is below the threshold.
            price = price / 100.0;
        }
        // Whole amounts print without decimals. For example, 2900 becomes 29.0, which returns
        // "29".
        long rounded = (long) price;
        if (price == rounded) {
            return String.valueOf(rounded);
        }
        // Non-whole amounts keep two decimals: 29.9 gives "29.90". The ".00" strip only fires when
        // rounding lands on it, as with 29.001 giving "29".
        return String.format(Locale.getDefault(), "%.2f", price)
                .replace(".00", "");
    }

    /**
     * 获取周期短文本
     */
    private String getPeriodShort(PaywallDataProvider.GoodsItem item) {
        // Lower-casing lets "Day", "MONTH" and so on match the keyword checks below.
        String raw = item.period != null ? item.period.toLowerCase() : "";
        if (raw.isEmpty()) {
            return "";
        }
        // Keep this branch order in line with getDailyText so the suffix and the per-day figure
        // agree on the period. For example, "7day" shows "7天" and any other text with "7" shows
        // "周".
        if (raw.contains("day")) {
            // Uses the first digit run. "30day" gives "30天", not "月", because the day branch is
            // checked first; "1day" or a bare "day" gives "天".
            Matcher matcher = Pattern.compile("\\d+").matcher(raw);
            return matcher.find() && Integer.parseInt(matcher.group()) > 1 ? matcher.group() + "天" : "天";
        } else if (raw.contains("week") || raw.contains("7")) {
            // Substring tests on digits follow branch order. "17month" contains "7", so it gives
            // "周" before the month branch is ever checked.
            return "周";
        } else if (raw.contains("month") || raw.contains("30")) {
            // "1month" or any text containing "30" (and no "day" or "7") gives "月".
            return "月";
        } else if (raw.contains("year") || raw.contains("365")) {
            // "365" holds neither "7" nor "30", so it reaches this branch and gives "年".
            return "年";
        }
        // Unrecognised text gives an empty suffix, and loadGoodsData then leaves tvPer untouched.
        return "";
    }

    /**
     * 获取描述文本
     */
    private String getDescText(PaywallDataProvider.GoodsItem item) {
        // A description that is only whitespace counts as empty and falls through to the per-day
        // estimate.
        String desc = item.description != null ? item.description.trim() : "";
        if (!desc.isEmpty()) {
            return desc;
        }
        // getDailyText can also return an empty string, leaving the description line blank.
        return getDailyText(item);
    }

    /**
     * 计算每天价格
     */
    private String getDailyText(PaywallDataProvider.GoodsItem item) {
        // Mirrors the branch order of getPeriodShort so that the suffix and the per-day figure
        // agree on the period.
        double price = item.price;
        if (!Double.isFinite(price)) {
            return "";
        }
        String raw = item.period != null ? item.period.toLowerCase() : "";
        int days = 0;
        if (raw.contains("day")) {
            Pattern pattern = Pattern.compile("\\d+");
            Matcher matcher = pattern.matcher(raw);
            if (matcher.find()) {
                // A "day" period without digits leaves days at 0, so no estimate is shown.
                days = Integer.parseInt(matcher.group());
            }
        } else if (raw.contains("week") || raw.contains("7")) {
            days = 7;
        } else if (raw.contains("month") || raw.contains("30")) {
            days = 30;
        } else if (raw.contains("year") || raw.contains("365")) {
            // item.day is consulted only when the period text matches none of the keywords; a
            // "day" text without digits never reaches it.
            days = 365;
        } else if (item.day > 0) {
            // 周期无法识别时，尝试直接用 day 字段
            days = item.day;
        }
        
        // Zero days would divide by zero, so no estimate is produced.
        if (days == 0) {
            return "";
        }
        
        // 转换价格单位（分 -> 元）
        double p = price >= 1000 ? price / 100.0 : price;
        // For example, price 2990 with "1month" gives 29.9 / 30 = 0.997, shown as "≈1.0元/天" using
        // the default locale's decimal format.
        return String.format(Locale.getDefault(), "≈%.1f元/天", p / days);
    }

    /**
     * 更新商品卡片背景状态
     */
    private void updateCardBackground(View card, boolean isSelected) {
        // Used both when building cards and from the click handler to move the highlight.
        if (isSelected) {
            card.setBackgroundResource(R.drawable.subscribe_goods_card_bg_active);
        } else {
            card.setBackgroundResource(R.drawable.subscribe_goods_card_bg);
        }
    }

    /**
     * 显示/隐藏加载状态
     */
    private void showLoading(boolean show) {
        // Wrapped in runOnUiThread so it works from any thread. show = true hides the error panel
        // and bottom sheet; false only hides the loader.
        runOnUiThread(() -> {
            if (show) {
                loadingLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                bottomSheet.setVisibility(View.GONE);
            } else {
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 显示错误提示
     */
    private void showError(String message) {
        // Replaces both the loader and the bottom sheet with the error panel; the retry button
        // calls loadGoodsData again.
        runOnUiThread(() -> {
            loadingLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorText.setText(message);
            bottomSheet.setVisibility(View.GONE);
        });
    }

    /**
     * 创建订单（通用接口）
     */
    private void createOrder(int payType, int goodsId, int type, OrderCallback callback) {
        // Each call starts a new thread. All results are posted through mainHandler, so callbacks
        // never run on this worker thread.
        new Thread(() -> {
            try {
                URL url = new URL(CREATE_ORDER_API);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");

                // 携带用户token
                String userToken = SharedPreferencesManager.getInstance().getUserToken();
                // Without a stored token the request is still sent, just without an Authorization
                // header.
                if (userToken != null && !userToken.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + userToken);
                }

                // Fixed header values identical to those in verifyPayment and refreshUserInfo;
                // they are sent as given.
                conn.setRequestProperty("appCode", "1026");
                conn.setRequestProperty("apkCode", "1003");
                conn.setRequestProperty("channelCode", "default");
                conn.setRequestProperty("areaCode", "default");
                // The device locale's language code, for example "zh" or "en".
                conn.setRequestProperty("language", Locale.getDefault().getLanguage());
                conn.setDoOutput(true);
                // Connect and read timeouts are 10 s each. Hitting one throws and is reported
                // through onError.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // ANDROID_ID 唯一标识
                String distinctId = Settings.Secure.getString(
                        getContentResolver(), Settings.Secure.ANDROID_ID);
                // When ANDROID_ID is null, a fresh random UUID is generated on each call, so two
                // orders from such a device carry different distinctId values.
                if (distinctId == null) {
                    // ANDROID_ID 为空时用 UUID 兜底
                    distinctId = UUID.randomUUID().toString();
                }

                // The body carries the pay type captured at tap time, the goods id, the device id
                // and the order type (0 from onBuyClicked).
                JSONObject requestBody = new JSONObject();
                requestBody.put("payType", payType);
                requestBody.put("goodsId", goodsId);
                requestBody.put("distinctId", distinctId);
                requestBody.put("type", type);

                Log.d(TAG, "[createOrder] 请求体: " + requestBody.toString());

                // The request is sent when the body is written, and getResponseCode below waits
                // for the reply.
                OutputStream os = conn.getOutputStream();
                os.write(requestBody.toString().getBytes(StandardCharsets.UTF_8));
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                // Only HTTP 200 is parsed. Any other status posts "HTTP错误: N" without reading the
                // body.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)
                    );
                    StringBuilder responseStr = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        responseStr.append(line);
                    }
                    reader.close();

                    JSONObject response = new JSONObject(responseStr.toString());
                    // A missing code defaults to -1, which takes the error path using msg, or
                    // "订单创建失败" when msg is absent.
                    int code = response.optInt("code", -1);

                    if (code == 0) {
                        // The order id is data read as a string. A missing or empty value is
                        // reported as an error instead of being passed on.
                        String orderId = response.optString("data", "");
                        if (!orderId.isEmpty()) {
                            mainHandler.post(() -> callback.onSuccess(orderId));
                        } else {
                            mainHandler.post(() -> callback.onError("订单数据不能为空"));
                        }
                    } else {
                        String msg = response.optString("msg", "订单创建失败");
                        mainHandler.post(() -> callback.onError(msg));
                    }
                } else {
                    mainHandler.post(() -> callback.onError("HTTP错误: " + responseCode));
                }

                // Reached only on the non-exception path; the catch block does not disconnect.
                conn.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "[createOrder] 异常: " + e.getMessage(), e);
                // Any failure in building, sending or parsing the request ends up here, with the
                // exception message passed to onError.
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        }).start();
    }

    /**
     * 校验支付结果
     */
    private void verifyPayment(String orderId, int paymentMethod, int goodsId, int type) {
        // Success requires both code 0 and data true. A 200 reply with data false or missing
        // counts as failure and shows msg.
        new Thread(() -> {
            try {
                Log.d(TAG, "[verifyPayment] ========== 开始校验支付 ==========");
                Log.d(TAG, "[verifyPayment] 请求参数: orderId=" + orderId + ", paymentMethod=" + paymentMethod + ", goodsId=" + goodsId + ", type=" + type);
                Log.d(TAG, "[verifyPayment] 请求URL: " + VERIFY_PAYMENT_API);
                
                URL url = new URL(VERIFY_PAYMENT_API);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                String userToken = SharedPreferencesManager.getInstance().getUserToken();
                // Only whether a token is present is logged, never the token itself.
                Log.d(TAG, "[verifyPayment] 当前token: " + ((userToken == null || userToken.isEmpty()) ? "空" : "已设置"));
                
                if (userToken != null && !userToken.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + userToken);
                }
                conn.setRequestProperty("appCode", "1026");
                conn.setRequestProperty("apkCode", "1003");
                conn.setRequestProperty("channelCode", "default");
                conn.setRequestProperty("areaCode", "default");
                conn.setRequestProperty("language", Locale.getDefault().getLanguage());
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                JSONObject requestBody = new JSONObject();
                requestBody.put("orderId", orderId);
                requestBody.put("paymentMethod", paymentMethod);
                requestBody.put("goodsId", goodsId);
                requestBody.put("type", type);
                
                Log.d(TAG, "[verifyPayment] 请求体: " + requestBody.toString());

                OutputStream os = conn.getOutputStream();
                os.write(requestBody.toString().getBytes(StandardCharsets.UTF_8));
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                Log.d(TAG, "[verifyPayment] 响应码: " + responseCode);
                
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)
                    );
                    StringBuilder responseStr = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        responseStr.append(line);
                    }
                    reader.close();
                    
                    Log.d(TAG, "[verifyPayment] 接口响应: " + responseStr.toString());

                    JSONObject response = new JSONObject(responseStr.toString());
                    int code = response.optInt("code", -1);
                    // optBoolean treats a missing or non-boolean data field as false.
                    boolean data = response.optBoolean("data", false);

                    if (code == 0 && data) {
                        Log.d(TAG, "[verifyPayment] 校验成功");
                        // Both calls are made from this worker thread. refreshUserInfo starts its
                        // own thread, and showPaymentSuccessDialog posts to mainHandler.
                        refreshUserInfo();
                        showPaymentSuccessDialog();
                    } else {
                        String msg = response.optString("msg", "支付校验失败");
                        Log.w(TAG, "[verifyPayment] 校验失败: " + msg);
                        mainHandler.post(() -> Toast.makeText(SubscribePaywallActivity.this, "支付校验失败: " + msg, Toast.LENGTH_LONG).show());
                    }
                } else {
                    // Non-200 replies have their error body read for the log only; the user sees a
                    // message chosen by status code.
                    Log.e(TAG, "[verifyPayment] HTTP错误: " + responseCode);
                    
                    // 读取详细错误信息
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8)
                    );
                    StringBuilder errorStr = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        errorStr.append(line);
                    }
                    reader.close();
                    Log.e(TAG, "[verifyPayment] 错误响应: " + errorStr.toString());
                    
                    // 404 and 500 get specific texts; any other code shows "网络错误: N".
                    mainHandler.post(() -> {
                        String errorMsg = "网络错误: " + responseCode;
                        if (responseCode == 404) {
                            errorMsg = "服务器接口不存在(404),请检查后端是否部署了payment/verify接口";
                        } else if (responseCode == 500) {
                            errorMsg = "服务器内部错误(500),请稍后重试";
                        }
                        Toast.makeText(SubscribePaywallActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    });
                }

                // Skipped when an exception is thrown, as in createOrder.
                conn.disconnect();
            } catch (Exception e) {
                // Covers exceptions from any step above, including reading the error body, and
                // shows the message in a toast.
                Log.e(TAG, "[verifyPayment] 异常: " + e.getMessage(), e);
                mainHandler.post(() -> Toast.makeText(SubscribePaywallActivity.this, "校验异常: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * 刷新用户信息
     */
    private void refreshUserInfo() {
        // A bodyless GET whose response is never read or stored. Only a 200 status is logged, and
        // failures are logged without informing the user.
        new Thread(() -> {
            try {
                URL url = new URL(USER_INFO_API);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                String userToken = SharedPreferencesManager.getInstance().getUserToken();
                if (userToken != null && !userToken.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + userToken);
                }
                conn.setRequestProperty("appCode", "1026");
                conn.setRequestProperty("apkCode", "1003");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // getResponseCode sends the request and blocks this worker thread until the reply
                // or a timeout.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, "[refreshUserInfo] 用户信息刷新成功");
                }
                conn.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "[refreshUserInfo] 异常: " + e.getMessage(), e);
            }
        }).start();
    }

    /**
     * 显示支付成功对话框
     */
    private void showPaymentSuccessDialog() {
        // Posted to mainHandler so it can be called from worker threads. The dialog cannot be
        // cancelled, so only 确定 dismisses it, and that finishes the activity.
        mainHandler.post(() -> {
            new AlertDialog.Builder(SubscribePaywallActivity.this)
                    .setTitle("支付成功")
                    .setMessage("会员权益已生效，感谢您的支持！")
                    .setPositiveButton("确定", (dialog, which) -> {
                        finish();
                    })
                    .setCancelable(false)
                    .show();
        });
    }

    /**
     * 回调接口：创单结果
     */
    private interface OrderCallback {
        /**
         * createOrder reports through these, posting to mainHandler so that both methods run on
         * the main thread.
         */
        void onSuccess(String orderId);
        void onError(String message);
    }
}
