/*
 * Sends a payment request to the WeChat or Alipay helper based on an integer method code, and
 * keeps at most one pending request in a process-wide singleton. pay() stores the caller's
 * callback, registers a broadcast receiver once, and dispatches the request. Results come back in
 * one of three ways: through the helper's PaymentCallback, through the static WeChat result
 * handler, or through a PAYMENT_RESULT broadcast. Each of these paths ends by clearing the pending
 * callback and the cached order id. Because there is only one callback slot, calling pay() again
 * before a result arrives sends later results to the newest callback.
 */
package com.syvovio.app.payment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.json.JSONObject;

/**
 * 安全支付管理器
 * 提供统一的支付接口，按支付方式分发到微信或支付宝支付工具
 */
public final class SecurePaymentManager {

    private static final String TAG = "SecurePaymentManager";

    // 单例
    private static SecurePaymentManager instance;

    // 当前支付请求信息
    private Activity pendingActivity;
    /**
     * Set by pay() and read by every notify path; when it is null, a late result reaches no caller
     * and only clears state.
     */
    private PaymentResultCallback pendingCallback;
    /**
     * Parsed from the order JSON just before a helper is called; used as the reported order id on
     * the broadcast and static WeChat paths.
     */
    private String cachedOrderId;

    // 支付结果广播相关
    private PaymentResultReceiver resultReceiver;

    /**
     * 支付结果广播 action
     */
    public static final String ACTION_PAYMENT_RESULT = "com.syvovio.app.PAYMENT_RESULT";
    /**
     * The receiver reads the method extra with a default of -1 and the status extra as a string;
     * only these two keys are read in this class.
     */
    public static final String EXTRA_PAYMENT_METHOD = "payment_method";
    public static final String EXTRA_RESULT_STATUS = "result_status";
    public static final String EXTRA_ORDER_ID = "order_id";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_ERROR_MESSAGE = "error_message";

    /**
     * 支付方式枚举
     */
    public enum PaymentMethodEnum {
        /**
         * These codes follow the 0 = WeChat, 1 = Alipay convention given on pay().
         */
        ALIPAY(1),
        WECHAT(0);

        private final int value;

        PaymentMethodEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans the two constants in order; any unknown code, such as 7, falls back to ALIPAY, so
         * this cannot be used to reject bad input.
         */
        public static PaymentMethodEnum fromValue(int value) {
            for (PaymentMethodEnum method : values()) {
                if (method.value == value) {
                    return method;
                }
            }
            return ALIPAY;
        }
    }

    /**
     * 支付结果回调接口
     */
    public interface PaymentResultCallback {
        /**
         * paymentMethod is the integer code, not the enum constant.
         */
        void onSuccess(String orderId, int paymentMethod);
        void onFailed(String errorCode, String errorMessage, int paymentMethod);
        void onCancel(int paymentMethod);
    }

    private SecurePaymentManager() {
    }

    /**
     * Creates the instance lazily under the class lock; the static WeChat handler reads the field
     * without the lock and treats null as no pending request.
     */
    public static synchronized SecurePaymentManager getInstance() {
        if (instance == null) {
            instance = new SecurePaymentManager();
        }
        return instance;
    }

    /**
     * 发起支付
     *
     * @param activity 当前 Activity
     * @param paymentMethod 支付方式（0=微信, 1=支付宝）
     * @param orderData 订单数据 JSON 字符串
     * @param callback 支付结果回调
     */
    public void pay(Activity activity, int paymentMethod, String orderData, PaymentResultCallback callback) {
        // A null or finishing Activity returns without calling the callback, so the caller
        // receives no result at all in this case.
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "Activity已结束，无法发起支付");
            return;
        }

        // Reported before any state is stored, so an earlier pending request stays intact.
        if (orderData == null || orderData.isEmpty()) {
            Log.e(TAG, "订单数据为空");
            if (callback != null) {
                callback.onFailed("INVALID_ORDER", "订单数据无效", paymentMethod);
            }
            return;
        }

        // 保存回调引用
        this.pendingActivity = activity;
        this.pendingCallback = callback;

        // 注册广播接收器
        registerResultReceiver(activity);

        // 根据支付方式调用对应的支付工具
        if (paymentMethod == PaymentMethod.WECHAT) {
            payWithWechat(activity, orderData);
        } else if (paymentMethod == PaymentMethod.ALIPAY) {
            payWithAlipay(activity, orderData);
        } else {
            if (callback != null) {
                callback.onFailed("INVALID_METHOD", "不支持的支付方式: " + paymentMethod, paymentMethod);
            }
            // An unknown code clears the state just stored, but the receiver registered above
            // stays registered.
            clearPending();
        }
    }

    /**
     * 微信支付
     */
    private void payWithWechat(Activity activity, String orderData) {
        // 检查微信是否安装
        if (!WechatPayUtil.isWXAppInstalled(activity)) {
            // Checked first, so this failure is reported with its own code before any order id is
            // cached.
            if (pendingCallback != null) {
                pendingCallback.onFailed("WECHAT_NOT_INSTALLED", "请先安装微信客户端", PaymentMethodEnum.WECHAT.getValue());
            }
            clearPending();
            return;
        }

        // 缓存订单号
        cachedOrderId = extractOrderIdFromData(orderData);

        // 调用微信支付
        WechatPayUtil.payWithOrderData(activity, orderData,
                new PaymentCallback() {
                    @Override
                    public void onPaymentSuccess(String orderId, int paymentMethod) {
                        // The method code reported by the helper is ignored and WECHAT's code is
                        // substituted.
                        notifySuccess(orderId, PaymentMethodEnum.WECHAT.getValue());
                    }

                    @Override
                    public void onPaymentFailed(String errorCode, String errorMessage, int paymentMethod) {
                        notifyFailed(errorCode, errorMessage, PaymentMethodEnum.WECHAT.getValue());
                    }

                    @Override
                    public void onPaymentCancel(int paymentMethod) {
                        notifyCancel(PaymentMethodEnum.WECHAT.getValue());
                    }
                });
    }

    /**
     * 支付宝支付
     */
    private void payWithAlipay(Activity activity, String orderData) {
        // 缓存订单号
        cachedOrderId = extractOrderIdFromData(orderData);

        // 调用支付宝支付
        AlipayPayUtil.payWithOrderData(activity, orderData,
                new PaymentCallback() {
                    @Override
                    public void onPaymentSuccess(String orderId, int paymentMethod) {
                        // As on the WeChat path, ALIPAY's code replaces whatever code the helper
                        // reports.
                        notifySuccess(orderId, PaymentMethodEnum.ALIPAY.getValue());
                    }

                    @Override
                    public void onPaymentFailed(String errorCode, String errorMessage, int paymentMethod) {
                        notifyFailed(errorCode, errorMessage, PaymentMethodEnum.ALIPAY.getValue());
                    }

                    @Override
                    public void onPaymentCancel(int paymentMethod) {
                        notifyCancel(PaymentMethodEnum.ALIPAY.getValue());
                    }
                });
    }

    /**
     * 从订单数据中提取订单号
     */
    private String extractOrderIdFromData(String orderData) {
        // Tries orderId, then out_trade_no, then trade_no, and returns the first non-empty value;
        // for example, {"out_trade_no":"A1","trade_no":"B2"} yields A1. Malformed JSON or no
        // matching key yields null, which later leads to a generated fallback id.
        try {
            JSONObject json = new JSONObject(orderData);
            String orderId = json.optString("orderId", "");
            if (!orderId.isEmpty()) {
                return orderId;
            }
            orderId = json.optString("out_trade_no", "");
            if (!orderId.isEmpty()) {
                return orderId;
            }
            orderId = json.optString("trade_no", "");
            if (!orderId.isEmpty()) {
                return orderId;
            }
        } catch (Exception e) {
            Log.w(TAG, "解析订单号失败: " + e.getMessage());
        }
        return null;
    }

    // ===== 微信支付结果处理（供静态方法调用）=====

    /**
     * 处理微信支付回调结果，使用缓存的订单号，并把结果交给等待中的支付回调（仅一次）
     */
    public static void handleWechatPayResult(BaseResp resp, PaymentResultCallback callback) {
        // Works even when no instance exists; in that case the order id is null and only the given
        // callback is told. The pending state is cleared before the pending callback runs, so a
        // pay() started from inside that callback keeps its new state.
        SecurePaymentManager current = instance;
        String orderId = current != null ? current.cachedOrderId : null;
        handleWechatPayResult(resp, orderId, callback);
        PaymentResultCallback pending = current != null ? current.pendingCallback : null;
        if (pending != null) {
            current.clearPending();
            handleWechatPayResult(resp, orderId, pending);
        }
    }

    /**
     * 处理微信支付回调结果
     */
    public static void handleWechatPayResult(BaseResp resp, String orderId, PaymentResultCallback callback) {
        // Only success and user cancel are told apart; every other errCode becomes a failure whose
        // code is the decimal text of errCode, so -5 becomes "-5".
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                if (orderId == null || orderId.isEmpty()) {
                    // A missing id is replaced by WECHAT_ plus the current epoch milliseconds, for
                    // example WECHAT_1700000000000, so onSuccess never receives null.
                    orderId = "WECHAT_" + System.currentTimeMillis();
                }
                if (callback != null) {
                    callback.onSuccess(orderId, PaymentMethodEnum.WECHAT.getValue());
                }
                Log.d(TAG, "微信支付成功，订单号: " + orderId);
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if (callback != null) {
                    callback.onCancel(PaymentMethodEnum.WECHAT.getValue());
                }
                Log.d(TAG, "微信支付取消");
                break;

            default:
                if (callback != null) {
                    callback.onFailed(String.valueOf(resp.errCode),
                            resp.errStr != null ? resp.errStr : "支付失败",
                            PaymentMethodEnum.WECHAT.getValue());
                }
                Log.e(TAG, "微信支付失败，errCode=" + resp.errCode + ", errStr=" + resp.errStr);
                break;
        }
    }

    /**
     * 通知成功
     */
    private void notifySuccess(String orderId, int paymentMethod) {
        // The callback runs before the state is cleared, so an exception thrown from it leaves the
        // pending request in place.
        if (pendingCallback != null) {
            pendingCallback.onSuccess(orderId, paymentMethod);
        }
        clearPending();
    }

    /**
     * 通知失败
     */
    private void notifyFailed(String errorCode, String errorMessage, int paymentMethod) {
        if (pendingCallback != null) {
            pendingCallback.onFailed(errorCode, errorMessage, paymentMethod);
        }
        clearPending();
    }

    /**
     * 通知取消
     */
    private void notifyCancel(int paymentMethod) {
        if (pendingCallback != null) {
            pendingCallback.onCancel(paymentMethod);
        }
        clearPending();
    }

    /**
     * 清除待处理的支付请求
     */
    private void clearPending() {
        // The receiver is not touched here; it stays registered until unregisterReceiver is
        // called.
        pendingActivity = null;
        pendingCallback = null;
        cachedOrderId = null;
    }

    /**
     * 注册支付结果广播接收器
     */
    private void registerResultReceiver(Context context) {
        // The field guard means repeated pay() calls register only once, with the Context passed
        // on the first call.
        if (resultReceiver != null) {
            return; // 已经注册
        }

        resultReceiver = new PaymentResultReceiver();
        IntentFilter filter = new IntentFilter(ACTION_PAYMENT_RESULT);

        // Android 13+ 需要指定 export 标志
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(resultReceiver, filter);
        }
    }

    /**
     * 取消注册广播接收器
     */
    public void unregisterReceiver(Context context) {
        unregisterResultReceiver(context);
    }

    /**
     * 取消注册支付结果广播接收器
     */
    private void unregisterResultReceiver(Context context) {
        // The field is reset even if unregistering throws, so the next pay() registers again.
        if (resultReceiver != null) {
            try {
                context.unregisterReceiver(resultReceiver);
            } catch (Exception e) {
                Log.w(TAG, "取消注册广播失败: " + e.getMessage());
            }
            resultReceiver = null;
        }
    }

    /**
     * 支付结果广播接收器
     */
    private class PaymentResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An intent without a status extra is ignored and leaves the request pending; a
            // missing method extra passes -1 through to the callback.
            if (ACTION_PAYMENT_RESULT.equals(action)) {
                int paymentMethod = intent.getIntExtra(EXTRA_PAYMENT_METHOD, -1);
                String resultStatus = intent.getStringExtra(EXTRA_RESULT_STATUS);

                if (resultStatus != null) {
                    handleAlipayBroadcastResult(paymentMethod, resultStatus);
                }
            }
        }
    }

    /**
     * 处理支付宝广播结果
     */
    private void handleAlipayBroadcastResult(int paymentMethod, String resultStatus) {
        // Matching is by substring with success checked first, so a status containing both codes
        // counts as success. Anything else, including an empty string, is a failure with the fixed
        // code ALIPAY_ERROR. On success without a cached id, ALIPAY_ plus epoch milliseconds is
        // reported.
        if (resultStatus.contains("9000")) {
            // 支付成功
            String orderId = cachedOrderId != null && !cachedOrderId.isEmpty()
                    ? cachedOrderId
                    : "ALIPAY_" + System.currentTimeMillis();
            notifySuccess(orderId, paymentMethod);
        } else if (resultStatus.contains("6001")) {
            // 支付取消
            notifyCancel(paymentMethod);
        } else {
            // 支付失败
            notifyFailed("ALIPAY_ERROR", "支付失败", paymentMethod);
        }
    }

    /**
     * 获取当前缓存的微信 AppId
     */
    public static String getCachedWechatAppId() {
        // Delegates to the initializer and is static, so no instance is needed.
        return SecurePaymentInitializer.getCachedWechatAppId();
    }

    /**
     * 清理缓存
     */
    public static void clearCache() {
        // Drops the cached order id but leaves pendingCallback set, so a later result is still
        // delivered, with a generated order id.
        SecurePaymentInitializer.clearCache();
        if (instance != null) {
            instance.cachedOrderId = null;
        }
    }
}
