/*
 * Receives WeChat Pay results returned to the app. onCreate reads the cached WeChat app ID from
 * SecurePaymentManager, builds the WeChat API with it, and passes the launching intent to it with
 * this activity as the handler, which leads to onReq or onResp being called. Pay responses are
 * forwarded to SecurePaymentManager.handleWechatPayResult, and each callback outcome ends by
 * finishing the activity. onNewIntent reuses the api field set in onCreate.
 */
package com.torlavia.hzhl.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.syvovio.app.payment.SecurePaymentManager;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {
    private static final String TAG = "WXPayEntryActivity";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 先获取微信AppID
        String wechatAppId = SecurePaymentManager.getCachedWechatAppId();
        // A null, empty or "wx_placeholder" ID closes the activity before any API is created, so
        // api stays null.
        if (wechatAppId == null || wechatAppId.isEmpty() || "wx_placeholder".equals(wechatAppId)) {
            Log.e(TAG, "微信AppID未正确配置，请检查服务端配置！");
            finish();
            return;
        }
        Log.d(TAG, "微信AppID: " + wechatAppId);

        // 初始化微信API
        api = WXAPIFactory.createWXAPI(this, wechatAppId);
        if (api == null) {
            Log.e(TAG, "微信API创建失败");
            finish();
            return;
        }

        // 处理微信回调
        if (api.handleIntent(getIntent(), this)) {
            Log.d(TAG, "成功处理微信回调");
        } else {
            Log.e(TAG, "处理微信回调失败");
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() returning the newest callback intent rather than the one
        // that first started the activity.
        setIntent(intent);
        // api is null only when onCreate returned early, and that path has already called finish.
        if (api != null) {
            if (!api.handleIntent(intent, this)) {
                Log.e(TAG, "onNewIntent: 处理微信回调失败");
            }
        } else {
            Log.e(TAG, "onNewIntent: API未初始化");
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // 微信支付不需要处理请求
        Log.d(TAG, "onReq: 收到微信请求回调，类型=" + req.getType());
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onResp: 收到微信支付结果回调，errCode=" + resp.errCode);

        // 处理支付结果
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // 调用SecurePaymentManager处理结果
            SecurePaymentManager.handleWechatPayResult(resp, new SecurePaymentManager.PaymentResultCallback() {
                @Override
                public void onSuccess(String orderId, int paymentMethod) {
                    Log.d(TAG, "支付成功，订单号=" + orderId);
                    // runOnUiThread makes finish run on the UI thread whichever thread invokes the
                    // callback.
                    runOnUiThread(() -> {
                        finish();
                    });
                }

                @Override
                public void onFailed(String errorCode, String error, int paymentMethod) {
                    Log.e(TAG, "支付失败，错误码=" + errorCode + "，错误信息=" + error);
                    runOnUiThread(() -> {
                        finish();
                    });
                }

                @Override
                public void onCancel(int paymentMethod) {
                    Log.d(TAG, "支付取消");
                    runOnUiThread(() -> {
                        finish();
                    });
                }
            });
        } else {
            Log.w(TAG, "收到非支付类型回调，类型=" + resp.getType());
            finish();
        }
    }
}
