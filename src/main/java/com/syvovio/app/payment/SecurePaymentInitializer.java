/*
 * Reads payment IDs from JSON order data, checks their formats, and builds and caches one WeChat
 * IWXAPI. The extract methods read fields by name. They return null for empty, malformed or
 * incomplete data. initWechatPay validates the appid and reuses the cached instance when the same
 * appid was registered before. Otherwise it creates and registers a new instance, replacing the
 * cache only on success. clearCache resets the two static cache fields together, and nothing
 * synchronizes access to them.
 */
package com.syvovio.app.payment;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 安全支付初始化器
 * 从订单响应中提取支付配置信息，实现运行时动态配置
 * 
 * 支持：
 * - 微信支付配置提取
 * - 支付宝配置提取
 * - 安全验证
 */
public final class SecurePaymentInitializer {
    
    private static final String TAG = "SecurePaymentInitializer";
    
    // 微信支付实例缓存
    private static IWXAPI cachedWxApi = null;
    
    // 支付配置缓存
    private static String cachedWechatAppId = null;

    private SecurePaymentInitializer() {
        // 工具类，禁止实例化
    }

    /**
     * 获取缓存的微信AppID
     */
    public static String getCachedWechatAppId() {
        return cachedWechatAppId;
    }

    /**
     * 获取缓存的微信API实例
     */
    public static IWXAPI getCachedWxApi() {
        return cachedWxApi;
    }

    /**
     * 从订单数据中提取微信支付信息
     * 
     * @param orderData JSON格式的订单数据
     * @return 提取到的支付信息数组 [appid, partnerid] 或 null
     */
    public static String[] extractWechatPaymentInfo(String orderData) {
        if (TextUtils.isEmpty(orderData)) {
            Log.e(TAG, "订单数据为空");
            return null;
        }
        
        try {
            JSONObject jsonObject = new JSONObject(orderData);
            
            // 提取关键字段
            String appid = jsonObject.optString("appid", "");
            String partnerid = jsonObject.optString("partnerid", "");
            
            // optString defaults to "", so a missing key and an empty value are treated the same.
            // Both fields must be present.
            if (!TextUtils.isEmpty(appid) && !TextUtils.isEmpty(partnerid)) {
                Log.d(TAG, "提取微信支付信息成功: appid=" + appid 
                        + ", partnerid=" + partnerid);
                // Index 0 is always appid and index 1 is partnerid.
                return new String[]{appid, partnerid};
            }
            
            Log.e(TAG, "无法从订单中提取微信支付信息: appid=" + appid 
                    + ", partnerid=" + partnerid);
            return null;
            
        } catch (JSONException e) {
            Log.e(TAG, "解析订单JSON失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 初始化微信支付
     * 使用提取的appid动态配置微信支付
     * 
     * @param context Application上下文
     * @param appid 微信AppID
     * @return 微信API实例
     */
    public static IWXAPI initWechatPay(Context context, String appid) {
        if (TextUtils.isEmpty(appid)) {
            Log.e(TAG, "微信AppID为空，无法初始化");
            return null;
        }
        
        // 验证AppID格式
        if (!validateAppId(appid)) {
            Log.e(TAG, "微信AppID格式无效: " + appid);
            return null;
        }
        
        // 检查是否已初始化
        if (cachedWxApi != null && appid.equals(cachedWechatAppId)) {
            Log.d(TAG, "微信API已初始化，复用缓存");
            return cachedWxApi;
        }
        
        try {
            // The application context is passed so the cached instance does not hold the caller's
            // Activity. The true flag asks the SDK to check the app signature.
            IWXAPI wxApi = WXAPIFactory.createWXAPI(
                    context.getApplicationContext(), appid, true);
            
            // If registerApp returns false, any earlier cache stays in place and the method
            // returns null.
            if (wxApi != null && wxApi.registerApp(appid)) {
                // 缓存AppID与API
                cachedWxApi = wxApi;
                cachedWechatAppId = appid;
                Log.d(TAG, "微信API初始化成功: " + appid);
                return wxApi;
            }
            
            Log.e(TAG, "微信API注册失败");
            return null;
            
        } catch (Exception e) {
            Log.e(TAG, "创建微信API失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 提取支付宝AppID
     * 
     * @param orderData JSON格式的订单数据
     * @return 支付宝AppID 或 null
     */
    public static String extractAlipayAppId(String orderData) {
        if (TextUtils.isEmpty(orderData)) {
            Log.e(TAG, "订单数据为空");
            return null;
        }
        
        try {
            JSONObject jsonObject = new JSONObject(orderData);
            String appId = jsonObject.optString("app_id", "");
            
            // Only presence is checked here. Format checks are left to validatePaymentConfig.
            if (!TextUtils.isEmpty(appId)) {
                Log.d(TAG, "提取支付宝AppID成功: " + appId);
                return appId;
            }
            
            Log.e(TAG, "无法从订单中提取支付宝AppID");
            return null;
            
        } catch (JSONException e) {
            Log.e(TAG, "解析订单JSON失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 验证支付配置是否有效
     * 
     * @param appId 支付AppID
     * @return true表示配置有效
     */
    public static boolean validatePaymentConfig(String appId) {
        if (TextUtils.isEmpty(appId)) {
            return false;
        }
        
        // 验证微信AppID
        if (validateAppId(appId)) {
            return true;
        }
        
        // 验证支付宝AppID
        if (validateAlipayAppId(appId)) {
            return true;
        }
        
        return false;
    }

    /**
     * 验证支付配置
     * 
     * @param appId AppID
     * @param partnerId PartnerID
     * @return true表示配置有效
     */
    public static boolean validatePaymentConfig(String appId, String partnerId) {
        // This form accepts only the wx pattern and needs partnerId to be non-empty.
        if (!validateAppId(appId)) {
            return false;
        }
        
        if (TextUtils.isEmpty(partnerId)) {
            return false;
        }
        
        return true;
    }

    /**
     * 验证微信AppID格式
     */
    private static boolean validateAppId(String appId) {
        // Pattern.matches requires a full match. For example, wx1234567890abcdef passes, while
        // wx123 fails.
        if (TextUtils.isEmpty(appId)) {
            return false;
        }
        
        // 微信AppID格式: wx + 16位数字或字母
        return Pattern.matches("^wx[a-zA-Z0-9]{16}$", appId);
    }

    /**
     * 验证支付宝AppID格式
     */
    private static boolean validateAlipayAppId(String appId) {
        if (TextUtils.isEmpty(appId)) {
            return false;
        }
        
        // 支付宝AppID为16到18位纯数字
        return Pattern.matches("^[0-9]{16,18}$", appId);
    }

    /**
     * 清除缓存
     */
    public static void clearCache() {
        // Clearing both fields makes isWechatPayInitialized return false, so the next
        // initWechatPay builds a fresh instance.
        cachedWechatAppId = null;
        cachedWxApi = null;
        Log.d(TAG, "支付缓存已清除");
    }

    /**
     * 检查微信API是否已初始化
     */
    public static boolean isWechatPayInitialized() {
        // Checks both fields because initWechatPay sets them together.
        return cachedWxApi != null && !TextUtils.isEmpty(cachedWechatAppId);
    }
}
