/*
 * Tests the AndroidPayment plugin along the path the web page uses: post builds the JSON message
 * Capacitor's page code sends through its androidBridge interface, and reply waits for the
 * matching window.Capacitor.fromNative script the bridge evaluates in the WebView and parses its
 * argument. call pairs the two, so each test issues one call and checks its resolved data or
 * rejection error before the next. setUp first logs in a telnumType 1 account, so the plugin finds
 * a stored token and userId.
 */
package com.syvovio.app;

import static com.syvovio.app.AppTestSupport.startBackend;
import static com.syvovio.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;
import com.syvovio.app.bridge.JSBridge;
import com.syvovio.app.dialog.AuthorizationDialogUtils;
import com.syvovio.app.utils.SharedPreferencesManager;
import com.syvovio.app.webview.CustomerServiceWebViewActivity;
import com.syvovio.app.webview.PrivacyPolicyWebViewActivity;
import com.syvovio.app.webview.UserAgreementWebViewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityPluginTest {

    /**
     * Static so callback IDs never repeat across tests in one run; reply relies on the current
     * value being the last one posted.
     */
    private static final AtomicInteger callbackIds = new AtomicInteger();
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        startBackend(1);
        AppTestSupport.login();
        // setup drives the activity through onStart, so the plugin is registered and JSBridge is
        // attached before any test body runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts what Capacitor's page code posts for Plugins.AndroidPayment.method(options). */
    private void post(String method, String options) {
        String id = String.valueOf(callbackIds.incrementAndGet());
        // androidBridge, in lower case, is Capacitor's own message interface; AndroidBridge is the
        // app's JSBridge.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The message carries a callbackId that the bridge echoes in its reply, which is how reply
        // tells answers apart.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"AndroidPayment\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** The reply that the bridge evaluates in the WebView: window.Capacitor.fromNative({...}). */
    private JSONObject reply() throws Exception {
        String id = String.valueOf(callbackIds.get());
        waitUntil(() -> {
            // Only the last evaluated script is checked, so each call must be answered before the
            // next is posted.
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            return js != null && js.contains("\"callbackId\":\"" + id + "\"");
        });
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The script has the form window.Capacitor.fromNative({...}); the text between the first
        // '(' and the last ')' is the JSON reply.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private JSONObject call(String method, String options) throws Exception {
        post(method, options);
        return reply();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mainLoadsTheWebAppAndJoinsJsBridgeAndThePaywalls() {
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://localhost"));
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidBridge") instanceof JSBridge);
        assertSame(webView, MainActivity.getWebViewInstance());
    }

    @Test
    public void pageOpeningMethodsStartTheirActivities() throws Exception {
        assertTrue(call("openPrivacyPolicy", "{}").getBoolean("success"));
        // Each page-opening call resolves with success and starts its activity, read back from the
        // shadow in order.
        assertEquals(PrivacyPolicyWebViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        call("openUserAgreement", "{}");
        assertEquals(UserAgreementWebViewActivity.class.getName(), nextStarted().getComponent().getClassName());

        call("openCustomerService", "{\"pageType\":\"2\",\"token\":\"t1\",\"feedbackUrl\":\"\",\"userId\":\"42\"}");
        Intent service = nextStarted();
        assertEquals(CustomerServiceWebViewActivity.class.getName(), service.getComponent().getClassName());
        assertEquals("2", service.getStringExtra("pageType"));
        assertEquals("t1", service.getStringExtra("token"));
        assertEquals("42", service.getStringExtra("userId"));
        // An empty feedbackUrl is not passed on as an extra at all.
        assertFalse(service.hasExtra("feedbackUrl"));

        JSONObject binding = call("openPhoneBinding", "{}");
        assertTrue(binding.getBoolean("success"));
        Intent bind = nextStarted();
        assertEquals(QZPhoneBindingActivity.class.getName(), bind.getComponent().getClassName());
        // Phone binding replaces the task: the flags must equal NEW_TASK | CLEAR_TASK exactly,
        // with nothing else set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, bind.getFlags());
    }

    @Test
    public void installedChecksAnswerFromThePayUtils() throws Exception {
        // In this test environment WeChat reports not installed and Alipay reports installed.
        assertFalse(call("isWechatInstalled", "{}").getJSONObject("data").getBoolean("installed"));
        assertTrue(call("isAlipayInstalled", "{}").getJSONObject("data").getBoolean("installed"));
    }

    @Test
    public void createOrderResolvesTheServersOrderOrRejectsWithItsMessage() throws Exception {
        JSONObject order = call("createOrder", "{\"payType\":1,\"goodsId\":101,\"type\":0}").getJSONObject("data");
        assertTrue(order.getBoolean("success"));
        JSONObject orderData = new JSONObject(order.getString("orderData"));
        // orderData is itself a JSON string; its app_id is 16 digits and biz_content, another
        // nested JSON string, carries total_amount 1990 for goods 101.
        assertTrue(orderData.getString("app_id").matches("\\d{16}"));
        assertEquals(1990, new JSONObject(orderData.getString("biz_content")).getInt("total_amount"));

        // An unknown goodsId makes the plugin reject, passing on the server's message.
        JSONObject unknown = call("createOrder", "{\"payType\":0,\"goodsId\":999,\"type\":0}");
        assertFalse(unknown.getBoolean("success"));
        assertEquals("商品不存在", unknown.getJSONObject("error").getString("message"));

        BackendStub.stop();
        try {
            // With the backend stopped the rejection message starts with the network-failure
            // prefix.
            JSONObject offline = call("createOrder", "{\"payType\":0,\"goodsId\":101,\"type\":0}");
            assertTrue(offline.getJSONObject("error").getString("message").startsWith("网络请求失败: "));
        } finally {
            BackendStub.start();
        }
    }

    @Test
    public void payMethodsRejectEmptyOrdersAndResolveThePaymentOutcome() throws Exception {
        // An empty orderData is rejected before any payment starts.
        assertEquals("订单数据不能为空", call("payWithWechat", "{\"orderData\":\"\"}")
                .getJSONObject("error").getString("message"));
        assertFalse(call("payWithAlipay", "{}").getBoolean("success"));

        // The order JSON is quoted so it travels as a string option rather than a nested object.
        JSONObject wechat = call("payWithWechat",
                "{\"orderData\":" + JSONObject.quote("{\"appid\":\"wx0123456789abcdef\",\"partnerid\":\"1\"}") + "}")
                .getJSONObject("data");
        // A WeChat payment without the app resolves, not rejects, with success false and
        // WECHAT_NOT_INSTALLED.
        assertFalse(wechat.getBoolean("success"));
        assertEquals("WECHAT_NOT_INSTALLED", wechat.getString("errorCode"));

        String orderData = call("createOrder", "{\"payType\":1,\"goodsId\":102,\"type\":0}")
                .getJSONObject("data").getString("orderData");
        // A real Alipay order from createOrder still resolves with success false and an errorCode,
        // since no payment completes here.
        JSONObject alipay = call("payWithAlipay", "{\"orderData\":" + JSONObject.quote(orderData) + "}")
                .getJSONObject("data");
        assertFalse(alipay.getBoolean("success"));
        assertNotNull(alipay.getString("errorCode"));
    }

    @Test
    public void authorizationDialogShowsTheTextsAndResolvesTheChoice() throws Exception {
        // post, not call, because the reply comes only after a button is clicked.
        post("showAuthorizationDialog", "{\"title\":\"照片授权\",\"message\":\"用于试穿\"}");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("照片授权", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("用于试穿", ((TextView) dialog.findViewById(R.id.tvContent)).getText().toString());
        dialog.findViewById(R.id.btnConfirm).performClick();
        // Confirm resolves with confirmed true.
        assertTrue(reply().getJSONObject("data").getBoolean("confirmed"));
        // Idling the looper for 100 ms lets delayed work run so the dialog can close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog confirmed = dialog;
        waitUntil(() -> !confirmed.isShowing());
        // A following call still succeeds, showing the plugin answers again after the dialog.
        assertTrue(call("isAlipayInstalled", "{}").getBoolean("success"));

        ShadowDialog.reset();
        post("showAuthorizationDialog", "{}");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        dialog = ShadowDialog.getLatestDialog();
        // With empty options the dialog falls back to its default title.
        assertEquals("授权确认", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        dialog.findViewById(R.id.btnCancel).performClick();
        JSONObject cancelled = reply().getJSONObject("data");
        assertFalse(cancelled.getBoolean("confirmed"));
        // Cancel resolves rather than rejects, with confirmed false and USER_CANCEL.
        assertEquals("USER_CANCEL", cancelled.getString("errorCode"));
    }

    @Test
    public void authorizationDialogUtilsDismissesBeforeItsCallbacksAndCancelsWhenItCannotShow() {
        // Flags set by the callbacks: confirm, cancel, then the confirm and cancel of
        // showFaceUploadAuthorization.
        boolean[] ran = new boolean[4];
        AuthorizationDialogUtils.showAuthorizationDialog(activity, () -> ran[0] = true, () -> ran[1] = true, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("我们需要使用您的照片来生成虚拟试穿效果。您的照片将仅用于本次服务，不会被保存或分享给第三方。",
                ((TextView) dialog.findViewById(R.id.tvContent)).getText().toString());
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertTrue(ran[0]);
        // The confirm callback has run and the dialog is already closed.
        assertFalse(dialog.isShowing());

        // This cancel callback records whether the dialog was already dismissed when it ran, so
        // ran[1] is true only if dismissal comes first.
        AuthorizationDialogUtils.showAuthorizationDialog(activity, null, () -> ran[1] = !ShadowDialog.getLatestDialog().isShowing(), null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertTrue(ran[1]);

        // With a null activity nothing can be shown, so the cancel callback runs at once and
        // confirm never does.
        AuthorizationDialogUtils.showFaceUploadAuthorization(null, () -> ran[2] = true, () -> ran[3] = true);
        assertFalse(ran[2]);
        assertTrue(ran[3]);
    }

    @Test
    public void loginDataMethodsStoreAndReturnTheLogin() throws Exception {
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        // saveToken refuses an empty token with success false inside data.
        assertFalse(call("saveToken", "{\"token\":\"\"}").getJSONObject("data").getBoolean("success"));
        assertTrue(call("saveToken", "{\"token\":\"web-token\"}").getJSONObject("data").getBoolean("success"));
        assertEquals("web-token", prefs.getUserToken());

        int userId = prefs.getUserId();
        // userId 0 leaves the stored userId unchanged.
        call("syncLoginDataToWeb", "{\"token\":\"synced\",\"userId\":0,\"telnumType\":0}");
        assertEquals(userId, prefs.getUserId());
        call("syncLoginDataToWeb", "{\"token\":\"synced\",\"userId\":77,\"telnumType\":0}");
        // Waits until a fromNative reply has been evaluated before reading the stored values.
        waitUntil(() -> shadowOf(webView).getLastEvaluatedJavascript().contains("window.Capacitor.fromNative"));
        assertEquals(77, prefs.getUserId());
        assertEquals(0, prefs.getTelnumType());

        JSONObject data = call("getLoginDataFromNative", "{}").getJSONObject("data");
        assertEquals("synced", data.getString("token"));
        assertEquals(77, data.getInt("userId"));
        assertEquals(0, data.getInt("telnumType"));

        // the page may sync its token alone: the stored userId and telnumType stay
        assertTrue(call("syncLoginDataToWeb", "{\"token\":\"token-only\"}").getJSONObject("data").getBoolean("success"));
        assertEquals("token-only", prefs.getUserToken());
        assertEquals(77, prefs.getUserId());
        assertEquals(0, prefs.getTelnumType());
    }

    @Test
    public void exitAppResolvesBeforeTheProcessEnds() throws Exception {
        // The reply must reach the page before the app exits, otherwise reply would time out.
        assertTrue(call("exitApp", "{}").getJSONObject("data").getBoolean("success"));
    }
}
