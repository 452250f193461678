/*
 * Methods that page JavaScript can call through a WebView JavaScript interface: close the screen,
 * navigate back, react to click events, pick an image and write to logcat. Calls arrive on a
 * WebView background thread, so every UI action is posted to the activity's UI thread.
 */
package com.syvovio.app.webview;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * H5与原生通信桥接类
 */
class WebViewBridge {

    private static final String TAG = "WebViewBridge";

    private final Activity activity;
    private final WebView webView;

    public WebViewBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void closePage() {
        Log.d(TAG, "[closePage]");
        activity.runOnUiThread(() -> activity.finish());
    }

    @JavascriptInterface
    public void goBack() {
        Log.d(TAG, "[goBack]");
        // Steps back in WebView history when possible. With no history left, the activity is
        // finished.
        activity.runOnUiThread(() -> {
            if (webView.canGoBack()) webView.goBack();
            else activity.finish();
        });
    }

    @JavascriptInterface
    public void nativeClick(String eventData) {
        Log.d(TAG, "[nativeClick] " + eventData);
        activity.runOnUiThread(() -> {
            try {
                // eventData must be a JSON object string such as {"event":"closeClicked"}.
                // Malformed JSON is caught and logged, and an unknown or missing event does
                // nothing.
                JSONObject data = new JSONObject(eventData);
                String event = data.optString("event", "");
                switch (event) {
                    case "closeClicked":
                        activity.finish();
                        break;
                    case "backClicked":
                        if (webView.canGoBack()) webView.goBack();
                        else activity.finish();
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "[nativeClick] error: " + e.getMessage());
            }
        });
    }

    @JavascriptInterface
    public void selectImage() {
        Log.d(TAG, "[selectImage] H5请求选择图片");
        activity.runOnUiThread(() -> {
            Log.d(TAG, "[selectImage] onUiThread, showing file chooser");
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            // The chosen image returns to the hosting activity's onActivityResult under request
            // code 100, so that handler must check for this code.
            activity.startActivityForResult(Intent.createChooser(intent, "\u9009\u62e9\u56fe\u7247"), 100);
        });
    }

    @JavascriptInterface
    public void uploadImage() { selectImage(); }

    @JavascriptInterface
    public void nativeLog(String message) { Log.d(TAG, "[H5Log] " + message); }
}
