package com.syvovio.app.payment;

import static com.syvovio.app.AppTestSupport.alipayReturns;
import static com.syvovio.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.tencent.mm.opensdk.modelpay.PayResp;
import com.torlavia.hzhl.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private static final String ALIPAY_ORDER = "{\"app_id\":\"2021000000000001\",\"biz_content\":"
            + "\"{\\\"out_trade_no\\\":\\\"SO42\\\",\\\"total_amount\\\":19.9}\",\"charset\":\"utf-8\","
            + "\"method\":\"alipay.trade.app.pay\",\"sign\":\"a+b/c=\",\"sign_type\":\"RSA2\","
            + "\"timestamp\":\"2026-12-16 10:00:00\",\"version\":\"1.0\",\"orderId\":\"SO42\"}";

    private Activity activity;

    /** Records what a callback heard, and on which thread. */
    private static final class Outcome implements SecurePaymentManager.PaymentResultCallback, PaymentCallback {
        String result;
        Thread thread;

        private void set(String value) {
            result = value;
            thread = Thread.currentThread();
        }

        @Override
        public void onSuccess(String orderId, int paymentMethod) {
            set("success:" + orderId + ":" + paymentMethod);
        }

        @Override
        public void onFailed(String errorCode, String errorMessage, int paymentMethod) {
            set("failed:" + errorCode);
        }

        @Override
        public void onCancel(int paymentMethod) {
            set("cancel:" + paymentMethod);
        }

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
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SecurePaymentManager.getInstance().unregisterReceiver(RuntimeEnvironment.getApplication());
        SecurePaymentManager.clearCache();
    }

    private String pay(int method, String orderData) {
        Outcome outcome = new Outcome();
        SecurePaymentManager.getInstance().pay(activity, method, orderData, outcome);
        return outcome.result;
    }

    @Test
    public void wechatPayNeedsTheAppAndAValidOrder() {
        assertEquals("failed:WECHAT_NOT_INSTALLED", pay(0, "{\"appid\":\"wx0123456789abcdef\",\"partnerid\":\"1\"}"));

        Outcome outcome = new Outcome();
        WechatPayUtil.payWithOrderData(activity, "{\"appid\":\"wx0123456789abcdef\"}", outcome);
        assertEquals("failed:EXTRACT_FAILED", outcome.result);
        WechatPayUtil.payWithOrderData(activity, "{\"appid\":\"wx123\",\"partnerid\":\"1\"}", outcome);
        assertEquals("failed:INVALID_CONFIG", outcome.result);
        assertNull(SecurePaymentInitializer.extractWechatPaymentInfo("{\"partnerid\":\"1\"}"));
        assertNull(SecurePaymentInitializer.initWechatPay(activity, "wx!23456789abcdef0"));
    }

    @Test
    public void payRejectsAnUnknownMethodAndAnEmptyOrder() {
        assertEquals("failed:INVALID_METHOD", pay(2, ALIPAY_ORDER));
        assertEquals("failed:INVALID_ORDER", pay(1, ""));
    }

    @Test
    public void alipayChecksTheAppIdAndSendsTheOrderAsAnOrderedQuery() throws Exception {
        Outcome outcome = new Outcome();
        AlipayPayUtil.payWithOrderData(activity, "{\"biz_content\":\"{}\"}", outcome);
        assertEquals("failed:EXTRACT_FAILED", outcome.result);
        AlipayPayUtil.payWithOrderData(activity, "{\"app_id\":\"2021-abc\"}", outcome);
        assertEquals("failed:INVALID_CONFIG", outcome.result);

        assertEquals("app_id=2021000000000001&biz_content=%7B%22out_trade_no%22%3A%22SO42%22%2C%22total_amount%22%3A19.9%7D"
                + "&charset=utf-8&method=alipay.trade.app.pay&sign=a%2Bb%2Fc%3D&sign_type=RSA2"
                + "&timestamp=2026-12-16+10%3A00%3A00&version=1.0&orderId=SO42",
                AlipayPayUtil.normalizeOrderInfo(ALIPAY_ORDER));
        assertEquals("a=1&b=2", AlipayPayUtil.normalizeOrderInfo("a=1&b=2"));

        // PayTask runs off the main thread; its answer (not paid here) comes back on the main thread
        Outcome real = new Outcome();
        AlipayPayUtil.payWithOrderData(activity, ALIPAY_ORDER, real);
        waitUntil(() -> real.result != null);
        assertTrue(real.result.startsWith("failed:"));
        assertSame(Looper.getMainLooper().getThread(), real.thread);
    }

    @Test
    public void alipayResultStatusesMapToSuccessCancelOrFailure() {
        String[][] cases = {
            {"9000", "success:SO42:1"}, {"6001", "cancel:1"}, {"8000", "failed:8000"}, {"4000", "failed:4000"},
            {"5000", "failed:5000"}, {"6002", "failed:6002"}, {"6004", "failed:6004"}, {"7777", "failed:7777"},
        };
        for (String[] c : cases) {
            Map<String, String> result = new HashMap<>();
            result.put("resultStatus", c[0]);
            result.put("result", "{\"alipay_trade_app_pay_response\":{\"out_trade_no\":\"SO42\"}}");
            Outcome outcome = new Outcome();
            AlipayPayUtil.handlePaymentResult(result, outcome);
            assertEquals(c[1], outcome.result);
        }
    }

    @Test
    public void alipayEntryBroadcastsTheResultToThePendingPayment() {
        String[][] cases = {{"9000", "success:SO42:1"}, {"6001", "cancel:1"}, {"4000", "failed:ALIPAY_ERROR"}};
        for (String[] c : cases) {
            Outcome outcome = new Outcome();
            SecurePaymentManager.getInstance().pay(activity, 1, ALIPAY_ORDER, outcome);
            Activity entry = alipayReturns(new Intent().putExtra("result", "resultStatus={" + c[0] + "}"));
            assertEquals(c[1], outcome.result);
            assertTrue(entry.isFinishing());
        }

        Outcome outcome = new Outcome();
        SecurePaymentManager.getInstance().pay(activity, 1, ALIPAY_ORDER, outcome);
        alipayReturns(new Intent(Intent.ACTION_VIEW, Uri.parse("alipayshzhl://pay?result=9000")));
        assertEquals("success:SO42:1", outcome.result);
    }

    @Test
    public void wechatEntryHandsThePayResponseOnAndFinishes() {
        Activity withoutAppId = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        assertTrue(withoutAppId.isFinishing());

        SecurePaymentInitializer.initWechatPay(activity, "wx0123456789abcdef");
        assertEquals("wx0123456789abcdef", SecurePaymentManager.getCachedWechatAppId());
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
        SecurePaymentManager.handleWechatPayResult(paid, generated);
        assertTrue(generated.result.startsWith("success:WECHAT_"));
        Outcome cached = new Outcome();
        SecurePaymentManager.handleWechatPayResult(paid, "SO7", cached);
        assertEquals("success:SO7:0", cached.result);
        PayResp cancelled = new PayResp();
        cancelled.errCode = -2;
        SecurePaymentManager.handleWechatPayResult(cancelled, cached);
        assertEquals("cancel:0", cached.result);
        PayResp failed = new PayResp();
        failed.errCode = -1;
        SecurePaymentManager.handleWechatPayResult(failed, cached);
        assertEquals("failed:-1", cached.result);
    }
}
