/*
 * Gives subclasses a WebView page with a title bar, progress bar, image upload and back
 * navigation: onCreate reads the subclass's title fields, wires the WebView and its clients, then
 * calls loadUrl last. A file request from the page waits in filePathCallback until the picker's
 * result comes back through onActivityResult, which answers and clears it.
 */
package com.syvovio.app.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syvovio.app.R;

/**
 * 原生WebView页面基类
 * 子类在 super.onCreate 之前设置 pageTitle / hideNativeTitleControls，并实现 loadUrl()
 */
public abstract class BaseWebViewActivity extends AppCompatActivity implements FileUploadHandler {

    private static final int FILE_CHOOSER_REQUEST_CODE = 100;

    protected String pageTitle = "";
    protected boolean hideNativeTitleControls = false;
    protected WebView webView;

    private ProgressBar progressBar;
    private ValueCallback<Uri[]> filePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_base);

        TextView tvTitle = findViewById(R.id.tvTitle);
        // pageTitle and hideNativeTitleControls are read here, so values set after super.onCreate
        // never reach the title bar.
        tvTitle.setText(pageTitle);
        findViewById(R.id.titleBar).setVisibility(hideNativeTitleControls ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());
        progressBar = findViewById(R.id.progressBar);

        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new WebViewBridge(this, webView), "AndroidBridge");
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar stays visible while loading and hides at 100: shown at 40, gone at 100.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // A request still pending is answered with null first, so the page's earlier file
                // input is cancelled rather than left unanswered.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;
                showFileChooserDialog();
                // Returning true tells WebView the app shows the chooser itself and will answer
                // the callback.
                return true;
            }
        });

        loadUrl();
    }

    protected abstract void loadUrl();

    @Override
    public void showFileChooserDialog() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "选择图片"), FILE_CHOOSER_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST_CODE && filePathCallback != null) {
            // A cancelled picker or a result without data yields null, which the page sees as no
            // file chosen.
            Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
            filePathCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
            filePathCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
