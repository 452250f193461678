/*
 * Shows the user agreement in the shared WebView screen. The URL gets app-info query parameters
 * through UrlBuilder, and an inline error page replaces it if the result fails URL validation.
 */
package com.syvovio.app.webview;

import android.os.Bundle;
import android.webkit.URLUtil;

/**
 * 用户协议WebView界面
 */
public class UserAgreementWebViewActivity extends BaseWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the title is ready during base creation.
        pageTitle = "用户协议";
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void loadUrl() {
        String agreementUrl = "https://www.clothes-help.example/userAgreementAZ.html";
        String finalUrl = UrlBuilder.buildAgreementUrl(this, agreementUrl);

        if (URLUtil.isValidUrl(finalUrl)) {
            webView.loadUrl(finalUrl);
        } else {
            webView.loadDataWithBaseURL(null, "<html><body style='padding:20px;'>用户协议加载失败</body></html>",
                    "text/html", "UTF-8", null);
        }
    }
}
