/*
 * Shows the membership service agreement in the shared WebView screen. The URL gets app-info query
 * parameters through UrlBuilder, and an inline error page is shown if the result fails URL
 * validation.
 */
package com.syvovio.app.webview;

import android.os.Bundle;
import android.webkit.URLUtil;

/**
 * 会员服务协议WebView界面
 */
public class MembershipServiceWebViewActivity extends BaseWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the title is ready during base creation.
        pageTitle = "会员服务协议";
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void loadUrl() {
        String membershipServiceUrl = "https://www.clothes-help.example/MembershipServiceAZ.html";
        String membershipUrl = UrlBuilder.buildMembershipServiceUrl(this, membershipServiceUrl);

        if (URLUtil.isValidUrl(membershipUrl)) {
            webView.loadUrl(membershipUrl);
        } else {
            webView.loadDataWithBaseURL(null, "<html><body style='padding:20px;'>会员服务协议加载失败</body></html>",
                    "text/html", "UTF-8", null);
        }
    }
}
