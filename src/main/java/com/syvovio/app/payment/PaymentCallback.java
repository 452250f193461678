package com.syvovio.app.payment;

/**
 * 支付结果回调接口
 */
public interface PaymentCallback {

    /**
     * 支付取消回调
     * 
     * @param paymentMethod 支付方式（对应 PaymentMethod 常量）
     */
    void onPaymentCancel(int paymentMethod);

    /**
     * 支付失败回调
     * 
     * @param errorCode 错误码
     * @param errorMsg 错误信息
     * @param paymentMethod 支付方式（对应 PaymentMethod 常量）
     */
    void onPaymentFailed(String errorCode, String errorMsg, int paymentMethod);

    /**
     * 支付成功回调
     * 
     * @param orderId 订单ID
     * @param paymentMethod 支付方式（对应 PaymentMethod 常量）
     */
    void onPaymentSuccess(String orderId, int paymentMethod);
}
