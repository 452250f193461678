/*
 * Turns an order JSON string into a WeChat PayReq and sends it through the WeChat open SDK,
 * reporting early failures through PaymentCallback. payWithOrderData gets appId and partnerId from
 * SecurePaymentInitializer and validates them. It then reads the remaining fields from the JSON
 * and hands everything to payWithParams, which gets an IWXAPI from the initializer and sends the
 * request. A successful send only means the request was handed over; handlePaymentResult
 * separately maps a BaseResp error code to a callback call.
 */
package com.syvovio.app.payment;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信支付工具类
 * 从订单数据中提取支付信息并调用微信支付SDK
 */
public final class WechatPayUtil {

    private static final String TAG = "WechatPayUtil";

    private WechatPayUtil() {
    }

    /**
     * 检查微信是否安装
     *
     * @param context 上下文
     * @return true 表示微信已安装
     */
    public static boolean isWXAppInstalled(Context context) {
        // Passes null as the app id; the handle is used only for the install query and a new one
        // is created on every call.
        IWXAPI wxapi = WXAPIFactory.createWXAPI(context, null);
        return wxapi.isWXAppInstalled();
    }

    /**
     * 检查微信是否可用于支付（仅检查是否安装）
     *
     * @param context 上下文
     * @return true 表示微信已安装
     */
    public static boolean isWXAppSupportPay(Context context) {
        // Makes the same check as isWXAppInstalled; no version or pay-support test is made.
        IWXAPI wxapi = WXAPIFactory.createWXAPI(context, null);
        return wxapi.isWXAppInstalled();
    }

    /**
     * 发起微信支付
     * 从订单数据中自动提取支付信息
     *
     * @param activity 当前Activity
     * @param orderData 订单数据JSON字符串，包含prepayid、noncestr、timestamp、package、sign等
     * @param callback 支付结果回调
     */
    public static void payWithOrderData(Activity activity, String orderData,
                                        PaymentCallback callback) {
        // 从订单数据中提取AppId和PartnerId
        String[] paymentInfo = SecurePaymentInitializer.extractWechatPaymentInfo(orderData);
        // A null result from the initializer stops here, before any JSON parsing in this method.
        if (paymentInfo == null) {
            callback.onPaymentFailed("EXTRACT_FAILED", "无法提取支付信息", PaymentMethod.WECHAT);
            return;
        }

        String appId = paymentInfo[0];
        String partnerId = paymentInfo[1];

        // Validation runs before the other fields are read, so a bad config is reported as
        // INVALID_CONFIG even when the JSON is otherwise usable.
        if (!SecurePaymentInitializer.validatePaymentConfig(appId, partnerId)) {
            callback.onPaymentFailed("INVALID_CONFIG", "支付配置无效", PaymentMethod.WECHAT);
            return;
        }

        // 解析订单数据获取其他支付参数
        try {
            JSONObject orderJson = new JSONObject(orderData);
            // A missing key becomes an empty string, except package, which defaults to Sign=WXPay;
            // empty values are not rejected here and are sent as they are.
            String prepayId = orderJson.optString("prepayid", "");
            String nonceStr = orderJson.optString("noncestr", "");
            String timeStamp = orderJson.optString("timestamp", "");
            String packageValue = orderJson.optString("package", "Sign=WXPay");
            String sign = orderJson.optString("sign", "");

            payWithParams(activity, appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign, callback);
        } catch (JSONException e) {
            // Reached only if the order data fails to parse as a JSON object here.
            callback.onPaymentFailed("PARSE_ERROR", "订单解析失败", PaymentMethod.WECHAT);
        }
    }

    /**
     * 发起微信支付（需要传入完整的支付参数）
     *
     * @param activity 当前Activity
     * @param appId 微信对应的AppId
     * @param partnerId 微信对应的PartnerId
     * @param prepayId 预付单编号
     * @param packageValue 支付包
     * @param nonceStr 随机字符串
     * @param timeStamp 时间戳
     * @param sign 签名
     * @param callback 支付回调
     */
    public static void payWithParams(Activity activity, String appId, String partnerId,
                                     String prepayId, String packageValue, String nonceStr,
                                     String timeStamp, String sign, PaymentCallback callback) {
        // 初始化微信支付
        IWXAPI wxapi = SecurePaymentInitializer.initWechatPay(activity, appId);
        // A null handle is reported as INIT_FAILED and no request is built.
        if (wxapi == null) {
            callback.onPaymentFailed("INIT_FAILED", "微信支付初始化失败", PaymentMethod.WECHAT);
            return;
        }

        // 构建支付请求
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = packageValue;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;

        // 发起支付请求
        boolean success = wxapi.sendReq(req);
        // A false return is reported at once as NOT_INSTALLED; a true return makes no callback, so
        // the outcome must come later from a response.
        if (!success) {
            Log.w(TAG, "微信支付请求无法发送，可能微信未安装或版本不支持");
            callback.onPaymentFailed("NOT_INSTALLED", "无法发送支付请求，请确认微信已安装", PaymentMethod.WECHAT);
        } else {
            Log.d(TAG, "微信支付请求已发送，等待回调");
        }
    }

    /**
     * 处理微信支付回调结果
     *
     * @param resp 微信支付响应
     * @param orderId 订单号
     * @param callback 支付结果回调
     */
    public static void handlePaymentResult(BaseResp resp, String orderId, PaymentCallback callback) {
        // Each known SDK error code gets its own fixed error code string, and unknown codes fall
        // to the default branch with the numeric code as text. The callback is called without a
        // null check, so it must not be null.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK: // 成功
                if (orderId == null || orderId.isEmpty()) {
                    // A null or empty order id becomes WECHAT_ plus the current epoch
                    // milliseconds.
                    orderId = "WECHAT_" + System.currentTimeMillis();
                }
                callback.onPaymentSuccess(orderId, PaymentMethod.WECHAT);
                Log.d(TAG, "微信支付成功，订单号: " + orderId);
                break;

            case BaseResp.ErrCode.ERR_COMM: // 错误
                callback.onPaymentFailed("COMM_ERROR",
                        resp.errStr != null ? resp.errStr : "支付通信错误", PaymentMethod.WECHAT);
                Log.e(TAG, "微信支付通信错误: " + resp.errStr);
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL: // 取消
                callback.onPaymentCancel(PaymentMethod.WECHAT);
                Log.d(TAG, "微信支付取消");
                break;

            case BaseResp.ErrCode.ERR_SENT_FAILED: // 发送失败
                callback.onPaymentFailed("SENT_FAILED", "支付请求发送失败", PaymentMethod.WECHAT);
                Log.e(TAG, "支付请求发送失败");
                break;

            case BaseResp.ErrCode.ERR_AUTH_DENIED: // 认证被否决
                callback.onPaymentFailed("AUTH_DENIED", "认证被否决", PaymentMethod.WECHAT);
                Log.e(TAG, "微信支付认证被否决");
                break;

            case BaseResp.ErrCode.ERR_UNSUPPORT: // 版本不支持
                callback.onPaymentFailed("UNSUPPORT", "当前微信版本不支持支付", PaymentMethod.WECHAT);
                Log.e(TAG, "微信版本不支持支付");
                break;

            default:
                callback.onPaymentFailed(String.valueOf(resp.errCode),
                        resp.errStr != null ? resp.errStr : "未知支付错误", PaymentMethod.WECHAT);
                Log.e(TAG, "微信支付未知错误: " + resp.errCode + ", " + resp.errStr);
                break;
        }
    }

    /**
     * 处理微信支付回调结果（无订单号版本）
     *
     * @param resp 微信支付响应
     * @param callback 支付结果回调
     */
    public static void handlePaymentResult(BaseResp resp, PaymentCallback callback) {
        // Passes a null order id, so a success always reports a generated WECHAT_ id.
        handlePaymentResult(resp, null, callback);
    }
}
