/*
 * Hosts the Capacitor web app, registering the AndroidPayment plugin before the bridge exists and,
 * once its WebView is available, attaching a JSBridge as AndroidBridge and keeping that WebView in
 * a static field for other pages.
 */
package com.syvovio.app;

import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.syvovio.app.bridge.JSBridge;
import com.syvovio.app.plugin.AndroidPaymentPlugin;

/**
 * 主页面：Capacitor 容器，加载Web应用
 * 注册 AndroidPayment 插件，并向 WebView 注入 JSBridge（AndroidBridge）
 */
public class MainActivity extends BridgeActivity {

    private static WebView webViewInstance;
    private JSBridge jsBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 插件须在 Bridge 创建（onStart）之前注册
        registerPlugin(AndroidPaymentPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, so this guard attaches the interface
        // only once.
        if (jsBridge == null) {
            WebView webView = getBridge().getWebView();
            jsBridge = new JSBridge(this);
            jsBridge.setWebView(webView);
            webView.addJavascriptInterface(jsBridge, "AndroidBridge");
            webViewInstance = webView;
        }
    }

    /**
     * 供付费页支付成功后通知Web页
     */
    public static WebView getWebViewInstance() {
        return webViewInstance;
    }
}
