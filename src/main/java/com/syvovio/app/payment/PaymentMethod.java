/*
 * Defines the int codes passed as paymentMethod to PaymentCallback and in result broadcasts. It
 * also provides a display-name lookup and a check that accepts only WECHAT (0) and ALIPAY (1).
 */
package com.syvovio.app.payment;

/**
 * 支付方式常量类
 * 支付方式定义
 */
public final class PaymentMethod {
    
    private PaymentMethod() {
        // 常量类，禁止实例化
    }

    /**
     * 微信支付
     */
    public static final int WECHAT = 0;
    
    /**
     * 支付宝
     */
    public static final int ALIPAY = 1;

    /**
     * 将支付方式转换为字符串描述
     * 
     * @param method 支付方式
     * @return 支付方式名称
     */
    public static String toString(int method) {
        switch (method) {
            case WECHAT:
                return "微信支付";
            case ALIPAY:
                return "支付宝";
            default:
                // Any other int, negatives included, maps to the unknown-method label instead of
                // throwing.
                return "未知支付方式";
        }
    }

    /**
     * 判断支付方式是否有效
     * 
     * @param method 支付方式
     * @return true表示有效
     */
    public static boolean isValid(int method) {
        return method == WECHAT || method == ALIPAY;
    }
}
