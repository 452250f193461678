/*
 * Runs an Alipay payment from server order data through to a PaymentCallback. payWithOrderData
 * takes app_id from JSON order data, checks its format, turns the JSON into a key=value query
 * string and hands that to payWithOrderString. payWithOrderString runs the blocking payV2 call on
 * a new thread. It then posts the result map to the main looper, where handlePaymentResult maps
 * resultStatus onto the callback's success, cancel or failure methods. No state is kept between
 * calls.
 */
package com.syvovio.app.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 支付宝支付工具类
 */
public final class AlipayPayUtil {
    
    private static final String TAG = "AlipayPayUtil";
    /**
     * The handler ignores the message. This value only gives sendEmptyMessage a what code.
     */
    private static final int SDK_PAY_FLAG = 1;
    
    // 支付宝支付结果状态码
    private static final String RESULT_SUCCESS = "9000";   // 订单支付成功
    private static final String RESULT_PROCESSING = "8000"; // 正在处理中
    private static final String RESULT_FAILED = "4000";    // 订单支付失败
    private static final String RESULT_CANCEL = "6001";    // 用户中途取消
    private static final String RESULT_NETWORK_ERROR = "6002"; // 网络连接出错
    private static final String RESULT_UNKNOWN = "6004";   // 交易结果未知
    private static final String RESULT_REPEAT = "5000";    // 重复请求

    private AlipayPayUtil() {
        // 工具类，禁止实例化
    }

    /**
     * 使用订单数据发起支付宝支付
     * 
     * @param activity Activity实例
     * @param orderData 服务器返回的订单数据
     * @param callback 支付结果回调
     */
    public static void payWithOrderData(Activity activity, String orderData, 
                                        PaymentCallback callback) {
        // 1. 从订单数据中提取AppID
        String appId = SecurePaymentInitializer.extractAlipayAppId(orderData);
        // Input that is not JSON, including an already encoded query string, gives null here. This
        // path therefore accepts only JSON order data.
        if (appId == null) {
            callback.onPaymentFailed("EXTRACT_FAILED", "无法提取支付宝AppID", 
                    PaymentMethod.ALIPAY);
            return;
        }
        
        // 2. 验证支付宝配置
        if (!SecurePaymentInitializer.validatePaymentConfig(appId)) {
            // The check passes both wx-style IDs and IDs of 16 to 18 digits, so it does not
            // confirm the ID belongs to Alipay.
            callback.onPaymentFailed("INVALID_CONFIG", "支付宝配置无效", 
                    PaymentMethod.ALIPAY);
            return;
        }
        
        // 3. 规范化订单数据后发起支付
        payWithOrderString(activity, normalizeOrderInfo(orderData), callback);
    }

    /**
     * 使用订单字符串发起支付宝支付
     * 
     * @param activity Activity实例
     * @param orderString 订单字符串
     * @param callback 支付结果回调
     */
    public static void payWithOrderString(Activity activity, String orderString,
                                          PaymentCallback callback) {
        // This check runs on the caller's thread, so this failure reaches the callback
        // synchronously. Later results arrive through the main looper.
        if (TextUtils.isEmpty(orderString)) {
            callback.onPaymentFailed("INVALID_ORDER", "订单信息为空", PaymentMethod.ALIPAY);
            return;
        }

        Log.d(TAG, "开始支付宝支付");

        // 在独立线程中执行支付
        Thread payThread = new Thread(() -> {
            try {
                // payV2 blocks until the payment flow returns its result map, which is why it runs
                // on this background thread.
                PayTask alipay = new PayTask(activity);
                Map<String, String> result = alipay.payV2(orderString, true);
                
                // 在主线程处理结果
                Handler handler = new Handler(Looper.getMainLooper(), msg -> {
                    handlePaymentResult(result, callback);
                    return true;
                });
                handler.sendEmptyMessage(SDK_PAY_FLAG);
                
            } catch (Exception e) {
                Log.e(TAG, "支付宝支付异常: " + e.getMessage());
                // Errors from creating PayTask or from payV2 are reported as EXCEPTION on the main
                // thread. A fallback text is used when the message is null.
                new Handler(Looper.getMainLooper()).post(() -> {
                    callback.onPaymentFailed("EXCEPTION", 
                            e.getMessage() != null ? e.getMessage() : "支付异常", 
                            PaymentMethod.ALIPAY);
                });
            }
        });
        // Returns as soon as the thread starts. The callback arrives later.
        payThread.start();
    }

    /**
     * 规范化订单信息
     * 
     * @param orderInfo 原始订单信息
     * @return 规范化后的订单字符串
     */
    public static String normalizeOrderInfo(String orderInfo) {
        // Null or empty input returns "", which payWithOrderString rejects as INVALID_ORDER.
        if (TextUtils.isEmpty(orderInfo)) {
            return "";
        }
        
        // 如果已经是规范化格式（key=value&key=value），直接返回
        if (orderInfo.contains("=") && orderInfo.contains("&") && 
            !orderInfo.trim().startsWith("{")) {
            // Text that contains both = and &, and does not start with {, counts as already
            // encoded and is only trimmed.
            return orderInfo.trim();
        }
        
        try {
            // 尝试解析JSON并规范化
            JSONObject jsonOrder = new JSONObject(orderInfo);
            
            // 定义参数顺序
            List<String> paramOrder = new ArrayList<>();
            // Known keys come first, in this fixed order. For example,
            // {"sign":"s","app_id":"a","x":"1"} becomes app_id=a&sign=s&x=1.
            paramOrder.add("app_id");
            paramOrder.add("biz_content");
            paramOrder.add("charset");
            paramOrder.add("format");
            paramOrder.add("method");
            paramOrder.add("notify_url");
            paramOrder.add("sign");
            paramOrder.add("sign_type");
            paramOrder.add("timestamp");
            paramOrder.add("version");
            
            // 获取所有key
            List<String> keys = new ArrayList<>();
            // names() is null for an empty object. The call then throws, and the catch returns
            // "{}" unchanged.
            for (int i = 0; i < jsonOrder.names().length(); i++) {
                keys.add(jsonOrder.names().getString(i));
            }
            
            // 按预定义顺序排列，其他参数添加到后面
            List<String> orderedKeys = new ArrayList<>();
            for (String key : paramOrder) {
                if (keys.contains(key)) {
                    orderedKeys.add(key);
                }
            }
            // Keys not in the fixed list follow in the order names() reports them.
            for (String key : keys) {
                if (!orderedKeys.contains(key)) {
                    orderedKeys.add(key);
                }
            }
            
            // 生成查询字符串
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < orderedKeys.size(); i++) {
                String key = orderedKeys.get(i);
                // Nested objects are written out with toString and encoded as a single value, so a
                // JSON biz_content becomes one encoded string.
                Object value = jsonOrder.get(key);
                
                if (i > 0) {
                    result.append("&");
                }
                // Only values are URL-encoded; keys are written as they are. URLEncoder turns
                // spaces into +.
                result.append(key).append("=").append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
            
            return result.toString();
            
        } catch (Exception e) {
            // On any failure the original, untrimmed text is returned, so non-JSON text without
            // both = and & passes through.
            Log.e(TAG, "规范化订单失败: " + e.getMessage());
            // 如果转换失败，返回原始字符串
            return orderInfo;
        }
    }

    /**
     * 处理支付结果
     * 
     * @param resultMap 支付宝返回的结果Map
     * @param callback 支付结果回调
     */
    public static void handlePaymentResult(Map<String, String> resultMap,
                                           PaymentCallback callback) {
        // Missing keys give null. A null status matches no constant and reaches the last branch as
        // a null error code.
        String resultStatus = resultMap.get("resultStatus");
        String result = resultMap.get("result");
        String memo = resultMap.get("memo");
        
        Log.d(TAG, "支付宝支付结果: resultStatus=" + resultStatus + ", memo=" + memo);
        
        // 根据结果状态码处理各种结果
        if (RESULT_SUCCESS.equals(resultStatus)) {
            // 支付成功
            String orderId = extractOrderId(result);
            callback.onPaymentSuccess(orderId, PaymentMethod.ALIPAY);
            
        } else if (RESULT_CANCEL.equals(resultStatus)) {
            // 用户取消支付
            callback.onPaymentCancel(PaymentMethod.ALIPAY);
            
        } else if (RESULT_PROCESSING.equals(resultStatus)) {
            // 支付处理中
            callback.onPaymentFailed(RESULT_PROCESSING, "支付处理中，请稍后查询", 
                    PaymentMethod.ALIPAY);
            
        } else if (RESULT_FAILED.equals(resultStatus)) {
            // 支付失败
            callback.onPaymentFailed(RESULT_FAILED, 
                    memo != null ? memo : "订单支付失败", PaymentMethod.ALIPAY);
            
        } else if (RESULT_REPEAT.equals(resultStatus)) {
            // 重复请求
            callback.onPaymentFailed(RESULT_REPEAT, "重复请求", PaymentMethod.ALIPAY);
            
        } else if (RESULT_NETWORK_ERROR.equals(resultStatus)) {
            // 网络连接出错
            callback.onPaymentFailed(RESULT_NETWORK_ERROR, "网络连接出错", 
                    PaymentMethod.ALIPAY);
            
        } else if (RESULT_UNKNOWN.equals(resultStatus)) {
            // 交易结果未知
            callback.onPaymentFailed(RESULT_UNKNOWN, "支付结果未知", PaymentMethod.ALIPAY);
            
        } else {
            // 其他情况
            callback.onPaymentFailed(resultStatus, 
                    memo != null ? memo : "支付失败", PaymentMethod.ALIPAY);
        }
    }

    /**
     * 提取订单ID
     */
    private static String extractOrderId(String result) {
        if (TextUtils.isEmpty(result)) {
            // Without a result, the ID is built from ALIPAY_ and the current milliseconds, not
            // from a server order number.
            return "ALIPAY_" + System.currentTimeMillis();
        }
        
        try {
            JSONObject jsonResult = new JSONObject(result);
            JSONObject response = jsonResult.optJSONObject("alipay_trade_app_pay_response");
            if (response != null) {
                // Only out_trade_no inside alipay_trade_app_pay_response is used. A missing
                // object, an empty field or malformed JSON falls through to the time-based ID.
                String outTradeNo = response.optString("out_trade_no", "");
                if (!TextUtils.isEmpty(outTradeNo)) {
                    return outTradeNo;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "提取订单号失败: " + e.getMessage());
        }
        
        return "ALIPAY_" + System.currentTimeMillis();
    }

    /**
     * 检查支付宝是否可用
     * 
     * @param context 应用上下文
     * @return 始终返回true
     */
    public static boolean isAlipayInstalled(Context context) {
        return true;
    }
}
