/*
 * Receives the return into the app after an Alipay payment, takes a result string from the
 * launching intent, rebroadcasts it within the app's own package and then closes at once. onCreate
 * calls handleAlipayResult, which reads the "result" extra first. Only when that extra is missing
 * does it fall back to the query parameter of an alipays data URI. The activity keeps no state
 * between launches.
 */
package com.syvovio.app.payment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * 支付宝支付回调Activity
 * 用于处理支付宝支付完成后的跳转
 */
public class AlipayEntryActivity extends Activity {
    private static final String TAG = "AlipayEntryActivity";
    
    // 回调结果广播Action
    public static final String ACTION_ALIPAY_RESULT = "com.syvovio.app.ALIPAY_RESULT";
    public static final String EXTRA_RESULT = "result";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "支付宝回调Activity已启动");
        
        // 处理支付宝返回的结果
        handleAlipayResult();
        
        // 立即关闭Activity，返回应用
        finish();
    }
    
    /**
     * 处理支付宝支付结果
     */
    private void handleAlipayResult() {
        // getIntent gives the intent that started this activity. If it is null, the method ends
        // without sending a broadcast.
        Intent intent = getIntent();
        if (intent == null) {
            Log.e(TAG, "支付宝回调intent为空");
            return;
        }
        
        // 获取支付结果
        String result = intent.getStringExtra(EXTRA_RESULT);
        // Only a null extra triggers the fallback. An empty string is broadcast unchanged.
        if (result == null) {
            // 尝试从data解析结果
            result = parseResultFromIntent(intent);
        }
        
        if (result != null) {
            Log.d(TAG, "支付宝支付结果: " + result);
            
            // 广播支付结果
            notifyPaymentResult(result);
        } else {
            Log.e(TAG, "无法获取支付宝支付结果");
        }
    }
    
    /**
     * 从Intent解析支付结果
     */
    private String parseResultFromIntent(Intent intent) {
        String scheme = intent.getScheme();
        if (scheme != null && scheme.startsWith("alipays")) {
            try {
                String data = intent.getDataString();
                if (data != null) {
                    // 从data的result查询参数中解析
                    Uri uri = intent.getData();
                    if (uri != null) {
                        // getQueryParameter returns null when the parameter is absent.
                        // handleAlipayResult then only logs the failure.
                        return uri.getQueryParameter("result");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "解析支付宝结果失败: " + e.getMessage());
            }
        }
        return null;
    }
    
    /**
     * 通知支付结果
     */
    private void notifyPaymentResult(String result) {
        Intent broadcastIntent = new Intent(SecurePaymentManager.ACTION_PAYMENT_RESULT);
        // setPackage limits delivery to receivers inside this app's package.
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra(SecurePaymentManager.EXTRA_PAYMENT_METHOD, PaymentMethod.ALIPAY);
        // The raw string goes out unchanged as the status extra. It is not mapped to success or
        // failure here.
        broadcastIntent.putExtra(SecurePaymentManager.EXTRA_RESULT_STATUS, result);
        sendBroadcast(broadcastIntent);
    }
}
