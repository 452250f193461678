/*
 * Shows the privacy policy in the shared WebView screen. The URL gets app-info query parameters
 * through UrlBuilder, and an inline error page replaces it if the result fails URL validation.
 */
package com.syvovio.app.webview;

import android.os.Bundle;
import android.webkit.URLUtil;

/**
 * 隐私政策WebView界面
 */
public class PrivacyPolicyWebViewActivity extends BaseWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the title is ready during base creation.
        pageTitle = "隐私政策";
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void loadUrl() {
        String privacyPolicyUrl = "https://www.clothes-help.example/privacyPolicyAZ.html";
        String privacyUrl = UrlBuilder.buildPrivacyUrl(this, privacyPolicyUrl);

        if (URLUtil.isValidUrl(privacyUrl)) {
            webView.loadUrl(privacyUrl);
        } else {
            webView.loadDataWithBaseURL(null, "<html><body style='padding:20px;'>隐私政策加载失败</body></html>",
                    "text/html", "UTF-8", null);
        }
    }
}
