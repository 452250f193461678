/*
 * Checks the app's web-view activities under Robolectric: the three legal pages, the
 * customer-service page built from account settings, the JavaScript bridge registered as
 * "AndroidBridge", and the file chooser that feeds a page's file input. Small helpers look up the
 * WebView and title by resource id. Robolectric's WebView shadow stands in for rendering: it
 * exposes the last loaded URL and headers, history entries, the go-back count, the registered
 * bridge object and the chrome client. SharedPreferencesManager is initialised before every test,
 * because the customer-service page's URL and title depend on the stored telnumType.
 */
package com.syvovio.app.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvovio.app.R;
import com.syvovio.app.utils.SharedPreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * Fixed query that every legal page appends to its URL, form-encoded: the space in the company
     * name is '+' and the email's '@' is %40.
     */
    private static final String PARAMS = "?appname=%E6%AF%8F%E6%97%A5%E7%A9%BF%E8%A1%A3%E6%90%AD%E9%85%8D%E5%8A%A9%E6%89%8B"
            + "&companyname=Example+Co.&appemail=support%40clothes-help.example";

    @Before
    public void setUp() {
        // Must run before any activity is built, because pages read settings through getInstance
        // during setup.
        SharedPreferencesManager.init(RuntimeEnvironment.getApplication());
    }

    private static WebView webViewOf(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString();
    }

    /**
     * Builds the page through its full lifecycle and checks the title, the visible title bar,
     * enabled JavaScript and the loaded URL with PARAMS appended, then tests the back button.
     */
    private void assertLegalPage(Class<? extends BaseWebViewActivity> page, String title, String url) {
        Activity activity = Robolectric.buildActivity(page).setup().get();
        assertEquals(title, title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.titleBar).getVisibility());
        assertTrue(webViewOf(activity).getSettings().getJavaScriptEnabled());
        assertEquals(url + PARAMS, shadowOf(webViewOf(activity)).getLastLoadedUrl());
        // With two history entries the first back press only goes back inside the WebView and the
        // activity stays open. With one entry left, the second press finishes the activity.
        shadowOf(webViewOf(activity)).pushEntryToHistory(url);
        shadowOf(webViewOf(activity)).pushEntryToHistory(url + "#section");
        activity.findViewById(R.id.btnBack).performClick();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void legalPagesShowTheirTitleAndLoadTheirUrlWithTheAppParameters() {
        assertLegalPage(PrivacyPolicyWebViewActivity.class, "隐私政策",
                "https://www.clothes-help.example/privacyPolicyAZ.html");
        assertLegalPage(UserAgreementWebViewActivity.class, "用户协议",
                "https://www.clothes-help.example/userAgreementAZ.html");
        assertLegalPage(MembershipServiceWebViewActivity.class, "会员服务协议",
                "https://www.clothes-help.example/MembershipServiceAZ.html");
    }

    @Test
    public void customerServiceLoadsTheFeedbackUrlWithTheAccountParameters() {
        // telnumType 0 together with pageType 2 selects the report page, whose title bar is
        // hidden, as the asserts below show.
        SharedPreferencesManager.getInstance().saveTelnumType(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerServiceWebViewActivity.class)
                .putExtra("pageType", "2").putExtra("token", "tk").putExtra("userId", "42")
                .putExtra("feedbackUrl", "https://wl.clothes-help.example/#/feedback?from=app");
        Activity activity = Robolectric.buildActivity(CustomerServiceWebViewActivity.class, intent).setup().get();
        assertEquals("举报投诉", title(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.titleBar).getVisibility());
        String url = shadowOf(webViewOf(activity)).getLastLoadedUrl();
        // The feedback URL already has a query, so the account parameters follow with '&'. token,
        // userId and pageType come from the intent extras.
        assertTrue(url, url.startsWith("https://wl.clothes-help.example/#/feedback?from=app&token=tk&appCode=1026"
                + "&apkCode=1003&areaCode=us&channelCode=default&att=1.0.0&language="));
        assertTrue(url, url.endsWith("&accountId=42&channel=&adplanId=&pageType=2"));
        Map<String, String> headers = shadowOf(webViewOf(activity)).getLastAdditionalHttpHeaders();
        // Only the "Mobile" marker is checked, not the full User-Agent string.
        assertTrue(headers.get("User-Agent").contains("Mobile"));

        SharedPreferencesManager.getInstance().saveTelnumType(1);
        // Built without extras, so no token, user id or page type is available.
        Activity service = Robolectric.buildActivity(CustomerServiceWebViewActivity.class).setup().get();
        assertEquals("联系客服", title(service));
        String defaultUrl = shadowOf(webViewOf(service)).getLastLoadedUrl();
        // Here the default customer-service path starts its own query with appCode, and areaCode
        // is default rather than us.
        assertTrue(defaultUrl, defaultUrl.startsWith("https://wl.clothes-help.example/#/customerServiceIndex?appCode=1026"
                + "&apkCode=1003&areaCode=default&"));
        assertFalse(defaultUrl.contains("accountId") || defaultUrl.contains("pageType") || defaultUrl.contains("token"));
    }

    @Test
    public void inPageBridgeClosesAndGoesBack() {
        Activity activity = Robolectric.buildActivity(PrivacyPolicyWebViewActivity.class).setup().get();
        WebView webView = webViewOf(activity);
        // The bridge object is read back from the shadow under the name pages use, so the test
        // calls the same methods that page JavaScript would.
        WebViewBridge bridge = (WebViewBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");

        shadowOf(webView).pushEntryToHistory("https://www.clothes-help.example/privacyPolicyAZ.html");
        shadowOf(webView).pushEntryToHistory("https://www.clothes-help.example/next.html");
        // Two history entries exist, so goBack steps back in the WebView and the activity stays
        // open.
        bridge.goBack();
        // Idling lets any main-looper work from the bridge call run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // The event comes as JSON with an event field; backClicked here ends with the activity
        // finishing.
        bridge.nativeClick("{\"event\":\"backClicked\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        Activity second = Robolectric.buildActivity(UserAgreementWebViewActivity.class).setup().get();
        ((WebViewBridge) shadowOf(webViewOf(second)).getJavascriptInterface("AndroidBridge"))
                .nativeClick("{\"event\":\"closeClicked\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());

        Activity third = Robolectric.buildActivity(UserAgreementWebViewActivity.class).setup().get();
        ((WebViewBridge) shadowOf(webViewOf(third)).getJavascriptInterface("AndroidBridge")).closePage();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(third.isFinishing());
    }

    @Test
    public void imageChoosersOpenAndTheChosenFileReachesThePagesInput() {
        Activity activity = Robolectric.buildActivity(MembershipServiceWebViewActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        WebView webView = webViewOf(activity);
        WebViewBridge bridge = (WebViewBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");

        bridge.uploadImage();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(100, chooser.requestCode);
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        Uri[][] chosen = new Uri[2][];
        boolean[] called = new boolean[2];
        ValueCallback<Uri[]> first = uris -> { chosen[0] = uris; called[0] = true; };
        // The null params argument is accepted; the chrome client still starts a request with the
        // same request code 100.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, first, null);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(100, request.requestCode);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // A RESULT_OK reply whose data is a single URI reaches the page's callback as a
        // one-element array.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertArrayEquals(new Uri[]{picture}, chosen[0]);

        ValueCallback<Uri[]> second = uris -> { chosen[1] = uris; called[1] = true; };
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, second, null);
        // On cancel with null data the callback is still called, with null, so the page's pending
        // file input is released. called[1] tells "called with null" apart from "never called".
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(called[1]);
        assertNull(chosen[1]);
    }
}
