/*
 * Drives the app's payment paths under Robolectric: the SecurePaymentManager entry point, the
 * WeChat and Alipay helpers, SecurePaymentInitializer, the Alipay return entry and
 * WXPayEntryActivity. One Outcome object implements both callback interfaces and reduces every
 * answer to a short "kind:detail" string, so each check is a single string comparison. setUp
 * rebuilds the activity and clears the manager's receiver and static cache, because the manager is
 * reached through getInstance and static methods and would otherwise carry state from one test
 * into the next. The tests cover input checks, how Alipay orders become query strings, how result
 * codes map to success, cancel or failure, and how a result arriving through an entry activity
 * reaches the payment that is waiting for it. Only the last test needs a logged-in account and a
 * real order from the backend.
 */
package com.syvovio.app.payment;

import static com.syvovio.app.AppTestSupport.alipayReturns;
import static com.syvovio.app.AppTestSupport.startBackend;
import static com.syvovio.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.syvovio.app.AppTestSupport;
import com.syvovio.app.utils.SharedPreferencesManager;

import com.tencent.mm.opensdk.modelpay.PayResp;
import com.torlavia.hzhl.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * Alipay order as JSON, with the Alipay keys in alphabetical order and orderId last. The
     * expected query in the normalizeOrderInfo check lists the keys in this same order, so
     * reordering keys here changes that expectation. biz_content is itself a JSON string escaped
     * inside the outer JSON. The sign value "a+b/c=" is there to exercise percent-encoding: it
     * must come out as a%2Bb%2Fc%3D.
     */
    private static final String ALIPAY_ORDER = "{\"app_id\":\"2021000000000001\",\"biz_content\":"
            + "\"{\\\"out_trade_no\\\":\\\"SO42\\\",\\\"total_amount\\\":19.9}\",\"charset\":\"utf-8\","
            + "\"method\":\"alipay.trade.app.pay\",\"sign\":\"a+b/c=\",\"sign_type\":\"RSA2\","
            + "\"timestamp\":\"2026-12-16 10:00:00\",\"version\":\"1.0\",\"orderId\":\"SO42\"}";

    /** The certificate that the WeChat SDK accepts as the WeChat app's signature. */
    private static final String WECHAT_SIGNATURE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    /**
     * Rebuilt in setUp for every test and passed to each pay call as its Activity.
     */
    private Activity activity;

    /** Records what a callback heard, and on which thread. */
    private static final class Outcome implements SecurePaymentManager.PaymentResultCallback, PaymentCallback {
        /**
         * Last answer heard, for example "success:SO42:1"; stays null until some callback fires,
         * which is how a still-pending payment is detected.
         */
        String result;
        /**
         * Thread that delivered the last answer, so a test can check that an asynchronous result
         * was posted back to the main thread.
         */
        Thread thread;

        /**
         * Overwrites both fields on every call, so an Outcome reused across calls only shows the
         * latest answer. Tests that reuse one rely on each call setting a new value.
         */
        private void set(String value) {
            result = value;
            thread = Thread.currentThread();
        }

        @Override
        public void onSuccess(String orderId, int paymentMethod) {
            set("success:" + orderId + ":" + paymentMethod);
        }

        /**
         * Only the error code is kept and the message is dropped, so assertions compare codes such
         * as INVALID_CONFIG or "-1".
         */
        @Override
        public void onFailed(String errorCode, String errorMessage, int paymentMethod) {
            set("failed:" + errorCode);
        }

        @Override
        public void onCancel(int paymentMethod) {
            set("cancel:" + paymentMethod);
        }

        /**
         * The onPayment* methods forward to the shorter-named ones, so both callback interfaces
         * record identical strings and one Outcome serves either API.
         */
        @Override
        public void onPaymentSuccess(String orderId, int paymentMethod) {
            onSuccess(orderId, paymentMethod);
        }

        @Override
        public void onPaymentFailed(String errorCode, String errorMsg, int paymentMethod) {
            onFailed(errorCode, errorMsg, paymentMethod);
        }

        @Override
        public void onPaymentCancel(int paymentMethod) {
            onCancel(paymentMethod);
        }
    }

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so it can be used as a live
        // context by the pay calls.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Removes any receiver a previous test's pending payment left on the application, so
        // broadcasts from one test cannot reach another test's callback.
        SecurePaymentManager.getInstance().unregisterReceiver(RuntimeEnvironment.getApplication());
        SecurePaymentManager.clearCache();
    }

    /** Plays WeChat being installed: its package, with the signature and pay entry that the WeChat SDK reads. */
    private static void installWechat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Android's Signature(String) takes the certificate as a hex string, which is the form in
        // which WECHAT_SIGNATURE is stored.
        wechat.signatures = new Signature[]{new Signature(WECHAT_SIGNATURE)};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        // The shadow package manager then reports this package as installed, which is what makes
        // the WeChat SDK calls later in the test treat WeChat as present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** A WeChat order that the backend stand-in makes for the logged-in account, as the paywalls ask for it. */
    private static String wechatOrder() throws Exception {
        // Asks the backend's createOrder endpoint for a WeChat order (payType 0), sending the
        // token that AppTestSupport.login stored, so login must run first.
        HttpURLConnection conn = (HttpURLConnection) new URL(
                "https://api.paywall-backend.example/app-api/order/app/createOrder").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Bearer " + SharedPreferencesManager.getInstance().getUserToken());
        conn.getOutputStream().write("{\"payType\":0,\"goodsId\":101,\"type\":0}".getBytes(StandardCharsets.UTF_8));
        // The reply's data field carries the order as a JSON string rather than an object, so
        // getString returns text that pay() can parse, including its orderId.
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("data");
    }

    /**
     * Returns whatever the callback recorded by the time pay() returns. It therefore only sees
     * answers delivered synchronously and gives null for a payment that is still waiting.
     */
    private String pay(int method, String orderData) {
        Outcome outcome = new Outcome();
        SecurePaymentManager.getInstance().pay(activity, method, orderData, outcome);
        return outcome.result;
    }

    @Test
    public void wechatPayNeedsTheAppAndAValidOrder() {
        // No WeChat package is installed in this test, so method 0 fails with WECHAT_NOT_INSTALLED
        // even though the order carries both appid and partnerid.
        assertEquals("failed:WECHAT_NOT_INSTALLED", pay(0, "{\"appid\":\"wx0123456789abcdef\",\"partnerid\":\"1\"}"));

        Outcome outcome = new Outcome();
        // The order lacks partnerid, so extraction fails before the appid is judged.
        WechatPayUtil.payWithOrderData(activity, "{\"appid\":\"wx0123456789abcdef\"}", outcome);
        assertEquals("failed:EXTRACT_FAILED", outcome.result);
        // Both fields are present, but "wx123" is shorter than the 18-character form of
        // "wx0123456789abcdef", so the config is rejected.
        WechatPayUtil.payWithOrderData(activity, "{\"appid\":\"wx123\",\"partnerid\":\"1\"}", outcome);
        assertEquals("failed:INVALID_CONFIG", outcome.result);
        // Without an appid, extraction gives null instead of a partial result.
        assertNull(SecurePaymentInitializer.extractWechatPaymentInfo("{\"partnerid\":\"1\"}"));
        // The id has the valid length, but a '!' stands where a hex digit belongs, so
        // initialisation gives null.
        assertNull(SecurePaymentInitializer.initWechatPay(activity, "wx!23456789abcdef0"));
    }

    @Test
    public void payRejectsAnUnknownMethodAndAnEmptyOrder() {
        // Only 0 (WeChat) and 1 (Alipay) are used as methods in these tests; 2 is refused even
        // with a well-formed order.
        assertEquals("failed:INVALID_METHOD", pay(2, ALIPAY_ORDER));
        // An empty order is refused for method 1, so INVALID_ORDER is reported rather than an
        // Alipay error.
        assertEquals("failed:INVALID_ORDER", pay(1, ""));
    }

    @Test
    public void alipayChecksTheAppIdAndSendsTheOrderAsAnOrderedQuery() throws Exception {
        Outcome outcome = new Outcome();
        // biz_content alone is not enough; with no app_id, extraction fails.
        AlipayPayUtil.payWithOrderData(activity, "{\"biz_content\":\"{}\"}", outcome);
        assertEquals("failed:EXTRACT_FAILED", outcome.result);
        // app_id is present but "2021-abc" does not pass the check, so the failure moves on to
        // INVALID_CONFIG.
        AlipayPayUtil.payWithOrderData(activity, "{\"app_id\":\"2021-abc\"}", outcome);
        assertEquals("failed:INVALID_CONFIG", outcome.result);

        // Worked example: each JSON pair becomes key=value, joined with & in the JSON's key order.
        // Values are form-encoded, so '{' becomes %7B, '"' becomes %22, ':' becomes %3A and the
        // space in the timestamp becomes '+'.
        assertEquals("app_id=2021000000000001&biz_content=%7B%22out_trade_no%22%3A%22SO42%22%2C%22total_amount%22%3A19.9%7D"
                + "&charset=utf-8&method=alipay.trade.app.pay&sign=a%2Bb%2Fc%3D&sign_type=RSA2"
                + "&timestamp=2026-12-16+10%3A00%3A00&version=1.0&orderId=SO42",
                AlipayPayUtil.normalizeOrderInfo(ALIPAY_ORDER));
        // Input that is not JSON is taken to be an already-built query and returned unchanged.
        assertEquals("a=1&b=2", AlipayPayUtil.normalizeOrderInfo("a=1&b=2"));

        // PayTask runs off the main thread; its answer (not paid here) comes back on the main thread
        Outcome real = new Outcome();
        AlipayPayUtil.payWithOrderData(activity, ALIPAY_ORDER, real);
        // Polling is needed because the answer arrives later; the pay() helper would have returned
        // null here.
        waitUntil(() -> real.result != null);
        assertTrue(real.result.startsWith("failed:"));
        // Comparing the delivering thread with the main looper's thread shows that the callback
        // was posted back rather than called on PayTask's worker thread.
        assertSame(Looper.getMainLooper().getThread(), real.thread);
    }

    @Test
    public void alipayResultStatusesMapToSuccessCancelOrFailure() {
        // Only 9000 counts as success, and 6001 as a cancel. Every other status, including 8000
        // and the unknown 7777, fails with the raw status as its error code.
        String[][] cases = {
            {"9000", "success:SO42:1"}, {"6001", "cancel:1"}, {"8000", "failed:8000"}, {"4000", "failed:4000"},
            {"5000", "failed:5000"}, {"6002", "failed:6002"}, {"6004", "failed:6004"}, {"7777", "failed:7777"},
        };
        for (String[] c : cases) {
            Map<String, String> result = new HashMap<>();
            result.put("resultStatus", c[0]);
            // out_trade_no inside alipay_trade_app_pay_response is where the success string takes
            // its order id, giving "success:SO42:1".
            result.put("result", "{\"alipay_trade_app_pay_response\":{\"out_trade_no\":\"SO42\"}}");
            Outcome outcome = new Outcome();
            AlipayPayUtil.handlePaymentResult(result, outcome);
            assertEquals(c[1], outcome.result);
        }
    }

    @Test
    public void alipayEntryBroadcastsTheResultToThePendingPayment() {
        // Through the entry activity, a failed status is reported as ALIPAY_ERROR rather than the
        // raw status that handlePaymentResult passes on.
        String[][] cases = {{"9000", "success:SO42:1"}, {"6001", "cancel:1"}, {"4000", "failed:ALIPAY_ERROR"}};
        for (String[] c : cases) {
            Outcome outcome = new Outcome();
            // The payment stays pending, with its callback registered, until the entry activity
            // delivers a result.
            SecurePaymentManager.getInstance().pay(activity, 1, ALIPAY_ORDER, outcome);
            // The result extra uses the resultStatus={code} form. The outcome is already set when
            // alipayReturns comes back, so no extra waiting is needed.
            Activity entry = alipayReturns(new Intent().putExtra("result", "resultStatus={" + c[0] + "}"));
            assertEquals(c[1], outcome.result);
            assertTrue(entry.isFinishing());
        }

        Outcome outcome = new Outcome();
        SecurePaymentManager.getInstance().pay(activity, 1, ALIPAY_ORDER, outcome);
        // A deep-link return carries only the status in its query. The order id SO42 still appears
        // in the result because it comes from the pending ALIPAY_ORDER.
        alipayReturns(new Intent(Intent.ACTION_VIEW, Uri.parse("alipayshzhl://pay?result=9000")));
        assertEquals("success:SO42:1", outcome.result);
    }

    @Test
    public void wechatEntryHandsThePayResponseOnAndFinishes() throws Exception {
        // setUp cleared the cached WeChat app id, so the entry activity finishes during create
        // instead of waiting for a response.
        Activity withoutAppId = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        assertTrue(withoutAppId.isFinishing());

        installWechat();
        // Needs installWechat first; initialisation then caches the app id, and later entry
        // activities read it from that cache.
        SecurePaymentInitializer.initWechatPay(activity, "wx0123456789abcdef");
        assertEquals("wx0123456789abcdef", SecurePaymentManager.getCachedWechatAppId());
        // Covers paid (0), cancelled (-2) and failed (-1). Idling the main looper runs any work
        // the response left there before isFinishing is checked.
        for (int errCode : new int[]{0, -2, -1}) {
            WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
            PayResp resp = new PayResp();
            resp.errCode = errCode;
            entry.onResp(resp);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(entry.isFinishing());
        }

        PayResp paid = new PayResp();
        paid.errCode = 0;
        Outcome generated = new Outcome();
        // With no order id supplied, a generated "WECHAT_"-prefixed id is reported, so only the
        // prefix is asserted.
        SecurePaymentManager.handleWechatPayResult(paid, generated);
        assertTrue(generated.result.startsWith("success:WECHAT_"));
        Outcome cached = new Outcome();
        // An explicit order id is used as given; 0 at the end is the WeChat method.
        SecurePaymentManager.handleWechatPayResult(paid, "SO7", cached);
        assertEquals("success:SO7:0", cached.result);
        PayResp cancelled = new PayResp();
        cancelled.errCode = -2;
        SecurePaymentManager.handleWechatPayResult(cancelled, cached);
        assertEquals("cancel:0", cached.result);
        PayResp failed = new PayResp();
        failed.errCode = -1;
        SecurePaymentManager.handleWechatPayResult(failed, cached);
        // Any code other than 0 and -2 is a failure, with errCode as text, for example -1 giving
        // "failed:-1".
        assertEquals("failed:-1", cached.result);

        // WeChat's answer reaches the payment that waits for it, once
        startBackend(1);
        // Stores the token that wechatOrder sends; the order must belong to a logged-in account.
        AppTestSupport.login();
        String order = wechatOrder();
        Outcome pending = new Outcome();
        // WeChat was installed earlier in this test and the order comes from the backend, so pay()
        // proceeds and waits for WeChat's answer.
        SecurePaymentManager.getInstance().pay(activity, 0, order, pending);
        // Still null because the answer only arrives through WXPayEntryActivity.
        assertNull(pending.result);
        Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(paid);
        // The success carries the orderId from the backend's order, not a generated one, which
        // shows that the waiting payment's context was used.
        assertEquals("success:" + new JSONObject(order).getString("orderId") + ":0", pending.result);
        // Reset so that any further callback would show up as a non-null value.
        pending.result = null;
        Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(cancelled);
        assertNull(pending.result);
    }
}
