/*
 * Opens the contact-support or complaint web page inside the shared WebView screen. onCreate reads
 * the page type, token, URL and user id from the launching intent and picks the title before the
 * base activity is created. When loadUrl runs, it builds a query string from those fields plus
 * fixed app values, locale, region and version, then loads it with mobile request headers. The
 * intent fields must be read before super.onCreate, because loadUrl depends on them.
 */
package com.syvovio.app.webview;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.syvovio.app.utils.SharedPreferencesManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 客服/投诉WebView界面
 * 根据 pageType 参数区分：
 * - pageType=2：投诉
 * - 其他或空：联系客服
 */
public class CustomerServiceWebViewActivity extends BaseWebViewActivity {

    private static final String TAG = "CustomerServiceWebView";

    /**
     * Intent extra keys that callers use to launch this screen. Each is read as a string, and a
     * missing extra leaves its field null.
     */
    public static final String EXTRA_PAGE_TYPE = "pageType";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_FEEDBACK_URL = "feedbackUrl";
    public static final String EXTRA_USER_ID = "userId";

    // 页面类型常量
    public static final String PAGE_TYPE_COMPLAINT = "2";  // 投诉

    // 默认客服反馈URL
    private static final String DEFAULT_FEEDBACK_URL = "https://wl.clothes-help.example/#/customerServiceIndex";

    /**
     * Kept raw here. loadUrl percent-encodes it for the URL and masks the encoded form in logs.
     */
    private String token;
    private String feedbackUrl;
    private String pageType;  // 页面类型："2"=投诉，其他=客服
    private String userId;    // 用户ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        pageType = intent.getStringExtra(EXTRA_PAGE_TYPE);
        token = intent.getStringExtra(EXTRA_TOKEN);
        feedbackUrl = intent.getStringExtra(EXTRA_FEEDBACK_URL);
        userId = intent.getStringExtra(EXTRA_USER_ID);

        Log.d(TAG, "[onCreate] pageType: " + pageType);
        // Only the token's length is logged, never its value.
        Log.d(TAG, "[onCreate] token: " + (token != null && !token.isEmpty() ? "已提供(" + token.length() + "字符)" : "空"));
        Log.d(TAG, "[onCreate] feedbackUrl: " + (feedbackUrl != null && !feedbackUrl.isEmpty() ? feedbackUrl : "空，将使用默认URL"));
        Log.d(TAG, "[onCreate] userId: " + (userId != null && !userId.isEmpty() ? userId : "空"));

        // 根据 pageType 设置标题
        if (PAGE_TYPE_COMPLAINT.equals(pageType)) {
            pageTitle = "举报投诉";
        } else {
            pageTitle = "联系客服";
        }

        // Both base fields are set before super.onCreate, so they are already in place while the
        // base activity is being created.
        hideNativeTitleControls = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void loadUrl() {
        // 使用传入的URL或默认URL
        String baseUrl = TextUtils.isEmpty(feedbackUrl) ? DEFAULT_FEEDBACK_URL : feedbackUrl;

        // 构建带参数的URL
        StringBuilder urlBuilder = new StringBuilder(baseUrl);

        // 判断URL是否已有查询参数
        boolean hasParams = baseUrl.contains("?");

        // 添加token参数
        if (!TextUtils.isEmpty(token)) {
            // hasParams picks the joiner: a base URL like ".../index?x=1" gets "&token=..." and
            // one without a query gets "?token=...". It is then set true so the fixed parameters
            // that follow start with "&".
            urlBuilder.append(hasParams ? "&" : "?");
            urlBuilder.append("token=").append(Uri.encode(token));
            hasParams = true;
        }

        // 添加固定的应用参数
        String appCode = "1026";
        String apkCode = "1003";
        // A stored phone-number type of 0 gives areaCode "us". Any other value, or a failed
        // lookup, yields 1 and so "default".
        int viewType = getViewType(); // 0=美国, 1=其他国家
        String areaCode = (viewType == 0) ? "us" : "default";
        String channelCode = "default";
        String version = getVersionName();
        String language = getLanguage(); // 获取语言

        // This block is always appended, so appCode through language are present even when no
        // token was given.
        urlBuilder.append(hasParams ? "&" : "?");
        urlBuilder.append("appCode=").append(appCode);
        urlBuilder.append("&apkCode=").append(apkCode);
        urlBuilder.append("&areaCode=").append(areaCode);
        urlBuilder.append("&channelCode=").append(channelCode);
        urlBuilder.append("&att=").append(version);

        // 添加语言参数
        urlBuilder.append("&language=").append(language);

        // 添加accountId参数（如果有userId）
        if (!TextUtils.isEmpty(userId)) {
            // accountId is added only for a non-empty userId. The empty channel and adplanId keys
            // below are always present.
            urlBuilder.append("&accountId=").append(Uri.encode(userId));
        }

        // 添加空的channel与adplanId参数
        urlBuilder.append("&channel=");
        urlBuilder.append("&adplanId=");

        // 添加pageType参数
        if (!TextUtils.isEmpty(pageType)) {
            // Appended only when given, so the default support page carries no pageType key.
            urlBuilder.append("&pageType=").append(pageType);
        }

        // The logged copy replaces the encoded token with "***". The match must use the encoded
        // form, because that is what the URL contains.
        String finalUrl = urlBuilder.toString();
        // 日志中隐藏token
        String loggableUrl = TextUtils.isEmpty(token) ? finalUrl : finalUrl.replace(Uri.encode(token), "***");

        // 打印所有参数日志
        Log.d(TAG, "[loadUrl] ========== 客服页面加载参数 ==========");
        Log.d(TAG, "[loadUrl] baseUrl: " + baseUrl);
        Log.d(TAG, "[loadUrl] token: " + (token != null && !token.isEmpty() ? "已提供(" + token.length() + "字符)" : "空"));
        Log.d(TAG, "[loadUrl] pageType: " + (pageType != null && !pageType.isEmpty() ? pageType : "空（默认客服反馈）"));
        Log.d(TAG, "[loadUrl] appCode: " + appCode);
        Log.d(TAG, "[loadUrl] apkCode: " + apkCode);
        Log.d(TAG, "[loadUrl] areaCode: " + areaCode + " (viewType=" + viewType + ")");
        Log.d(TAG, "[loadUrl] channelCode: " + channelCode);
        Log.d(TAG, "[loadUrl] att(version): " + version);
        Log.d(TAG, "[loadUrl] language: " + language);
        Log.d(TAG, "[loadUrl] 完整URL: " + loggableUrl);
        Log.d(TAG, "[loadUrl] ========== 参数结束 ==========");

        // A URL that fails the URLUtil check gets an inline error page instead of a network load.
        if (URLUtil.isValidUrl(finalUrl)) {
            // 添加自定义请求头（使用手机User-Agent）
            Map<String, String> extraHeaders = new HashMap<>();
            // These headers go with this initial request only. They replace the WebView's default
            // User-Agent and ask for Chinese first, then English.
            extraHeaders.put("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.91 Mobile Safari/537.36");
            extraHeaders.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            extraHeaders.put("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8");

            webView.loadUrl(finalUrl, extraHeaders);
        } else {
            Log.e(TAG, "[loadUrl] URL无效: " + loggableUrl);
            webView.loadDataWithBaseURL(null, "<html><body style='padding:20px;'>客服页面加载失败</body></html>",
                    "text/html", "UTF-8", null);
        }
    }

    /**
     * 获取语言代码，如 zh-CN, en, ko 等
     */
    private String getLanguage() {
        try {
            // A zh_CN locale gives "zh-CN", and a locale with no country, such as plain "en",
            // gives just "en". Any exception falls back to "zh-CN".
            Locale locale = getResources().getConfiguration().getLocales().get(0);
            String language = locale.getLanguage();
            String country = locale.getCountry();
            if (!TextUtils.isEmpty(country)) {
                return language + "-" + country;
            }
            return language;
        } catch (Exception e) {
            return "zh-CN"; // 默认中文
        }
    }

    /**
     * 获取系统类型: 0=美国, 1=其他国家
     */
    private int getViewType() {
        try {
            int type = SharedPreferencesManager.getInstance().getTelnumType();
            return type == 0 ? 0 : 1;
        } catch (Exception e) {
            return 1; // 默认其他国家
        }
    }

    /**
     * 获取应用版本号
     */
    private String getVersionName() {
        try {
            // Falls back to "1.0.0" when versionName is null or the package lookup fails, so the
            // att parameter always has a value.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName != null ? packageInfo.versionName : "1.0.0";
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0.0";
        }
    }
}
