/*
 * Exposes native Android features to the Capacitor web layer under the plugin name AndroidPayment.
 * These are opening the privacy, agreement, customer-service and phone-binding activities,
 * checking whether the WeChat and Alipay apps are installed, creating orders over HTTP, running
 * payments, showing a consent dialog, syncing login data and ending the process. On the payment
 * path, createOrder POSTs payType, goodsId, type and a device id on a worker thread and resolves
 * with the server's data string as orderData. payWithWechat and payWithAlipay read a string under
 * that same key and hand it to SecurePaymentManager. Login state lives in
 * SharedPreferencesManager: saveToken and syncLoginDataToWeb write it, while createOrder,
 * getLoginDataFromNative and getViewType read it, so the token must be saved before createOrder
 * for the request to carry an Authorization header. One main-looper Handler carries results from
 * background work, dialog clicks and the delayed exit back to the main thread.
 */
package com.syvovio.app.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.app.QZPhoneBindingActivity;
import com.syvovio.app.R;
import com.syvovio.app.payment.AlipayPayUtil;
import com.syvovio.app.payment.PaymentMethod;
import com.syvovio.app.payment.SecurePaymentManager;
import com.syvovio.app.payment.WechatPayUtil;
import com.syvovio.app.utils.SharedPreferencesManager;
import com.syvovio.app.webview.CustomerServiceWebViewActivity;
import com.syvovio.app.webview.PrivacyPolicyWebViewActivity;
import com.syvovio.app.webview.UserAgreementWebViewActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android原生支付插件
 * 
 * 功能说明：
 * 1. 提供隐私政策、用户协议、客服页面的入口
 * 2. 检测微信/支付宝安装状态
 * 3. 创建订单并提供微信/支付宝支付能力
 * 4. 显示授权确认弹窗
 * 5. 同步登录数据到前端
 * 6. 手机号绑定功能
 * 7. 退出应用
 */
@CapacitorPlugin(name = "AndroidPayment")
public class AndroidPaymentPlugin extends Plugin {
    /**
     * Log tag shared by every log line in this plugin, so filtering on it shows the whole call
     * flow.
     */
    private static final String TAG = "AndroidPaymentPlugin";
    
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread. It completes
     * createOrder calls from the worker thread, shows payment toasts, drives the consent dialog,
     * delays its dismissal and schedules the process exit.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    // 创建订单API配置
    private static final String API_BASE_URL = "https://api.tryon-shop.example/";
    /**
     * Appended directly to API_BASE_URL. The base ends with a slash and this path has no leading
     * slash, so the joined URL has exactly one separator.
     */
    private static final String CREATE_ORDER_API = "app-api/order/app/createOrder";

    @Override
    public void load() {
        // The manager's accessor is touched here only for its setup side effect. The returned
        // instance is discarded, and each payment method fetches it again.
        super.load();
        // 初始化支付管理器
        SecurePaymentManager.getInstance();
    }

    // ========== 隐私政策和协议相关（供前端调用） ==========

    /**
     * 打开隐私政策页面
     */
    @PluginMethod
    public void openPrivacyPolicy(PluginCall call) {
        Log.d(TAG, "[openPrivacyPolicy] 开始打开隐私政策页面");
        // With no host activity there is nothing to start an Intent from, so the call is rejected
        // and returns before the try block.
        Activity activity = getBridge().getActivity();
        if (activity == null) {
            Log.e(TAG, "[openPrivacyPolicy] bridge.getActivity() 返回 null");
            call.reject("无法获取Activity上下文");
            return;
        }
        
        // startActivity can throw, for example ActivityNotFoundException when the target is not
        // declared. The catch turns that into a rejection carrying the exception message instead
        // of letting it escape the bridge.
        try {
            Log.d(TAG, "[openPrivacyPolicy] 创建 Intent 启动 PrivacyPolicyWebViewActivity");
            Intent intent = new Intent(activity, PrivacyPolicyWebViewActivity.class);
            activity.startActivity(intent);
            Log.d(TAG, "[openPrivacyPolicy] 成功启动隐私政策页面");
            // Resolves with an empty object as soon as the activity is launched. The web side
            // learns nothing about when or how the page is closed.
            JSObject ret = new JSObject();
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "[openPrivacyPolicy] 启动隐私政策页面失败: " + e.getMessage(), e);
            call.reject("无法打开隐私政策: " + e.getMessage());
        }
    }

    /**
     * 打开用户协议页面
     */
    @PluginMethod
    public void openUserAgreement(PluginCall call) {
        Log.d(TAG, "[openUserAgreement] 开始打开用户协议页面");
        // Same launch-and-resolve pattern as openPrivacyPolicy, only with the agreement activity
        // and its own error text.
        Activity activity = getBridge().getActivity();
        if (activity == null) {
            Log.e(TAG, "[openUserAgreement] bridge.getActivity() 返回 null");
            call.reject("无法获取Activity上下文");
            return;
        }
        
        try {
            Log.d(TAG, "[openUserAgreement] 创建 Intent 启动 UserAgreementWebViewActivity");
            Intent intent = new Intent(activity, UserAgreementWebViewActivity.class);
            activity.startActivity(intent);
            Log.d(TAG, "[openUserAgreement] 成功启动用户协议页面");
            JSObject ret = new JSObject();
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "[openUserAgreement] 启动用户协议页面失败: " + e.getMessage(), e);
            call.reject("无法打开用户协议: " + e.getMessage());
        }
    }

    /**
     * 打开客服页面
     */
    @PluginMethod
    public void openCustomerService(PluginCall call) {
        // The activity is checked before reading any options, so a missing host rejects even when
        // the options are valid.
        Activity activity = getBridge().getActivity();
        if (activity == null) {
            Log.e(TAG, "[openCustomerService] bridge.getActivity() 返回 null");
            call.reject("无法获取Activity上下文");
            return;
        }
        
        try {
            // All four options are optional strings. Each is copied into an extra only when it is
            // non-null and non-empty, so the receiving activity sees an absent extra rather than
            // an empty one and can apply its own default, such as its default feedback URL.
            String pageType = call.getString("pageType");
            String token = call.getString("token"); // ❗️接收App的登录Token
            String feedbackUrl = call.getString("feedbackUrl"); // ❗️接收动态URL
            String userId = call.getString("userId"); // ❗️接收用户ID
            
            Log.d(TAG, "[openCustomerService] 开始打开客服页面");
            Log.d(TAG, "  - pageType: " + pageType);
            // Only the token's length is written to the log here, while feedbackUrl and userId are
            // logged as given.
            Log.d(TAG, "  - token: " + (token != null && !token.isEmpty() ? "已提供(" + token.length() + "字符)" : "空"));
            Log.d(TAG, "  - feedbackUrl: " + (feedbackUrl != null && !feedbackUrl.isEmpty() ? feedbackUrl : "空，将使用默认URL"));
            Log.d(TAG, "  - userId: " + (userId != null && !userId.isEmpty() ? userId : "空"));
            
            Intent intent = new Intent(activity, CustomerServiceWebViewActivity.class);
            if (pageType != null && !pageType.isEmpty()) {
                intent.putExtra("pageType", pageType);
            }
            // ❗️传递Token到Intent中
            if (token != null && !token.isEmpty()) {
                intent.putExtra("token", token);
            }
            // ❗️传递feedbackUrl到Intent中
            if (feedbackUrl != null && !feedbackUrl.isEmpty()) {
                intent.putExtra("feedbackUrl", feedbackUrl);
            }
            // ❗️传递userId到Intent中
            if (userId != null && !userId.isEmpty()) {
                intent.putExtra("userId", userId);
            }
            activity.startActivity(intent);
            
            Log.d(TAG, "[openCustomerService] 成功启动客服页面");
            JSObject ret = new JSObject();
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "[openCustomerService] 启动客服页面失败: " + e.getMessage(), e);
            call.reject("无法打开客服: " + e.getMessage());
        }
    }

    // ========== 微信和支付宝检测相关（供前端调用） ==========

    /**
     * 检测微信是否已安装
     */
    @PluginMethod
    public void isWechatInstalled(PluginCall call) {
        try {
            // Resolves with {installed: boolean}. Only an exception from the check rejects; a
            // simple false still resolves.
            boolean isInstalled = WechatPayUtil.isWXAppInstalled(getContext());
            JSObject ret = new JSObject();
            ret.put("installed", isInstalled);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("检查微信安装状态失败: " + e.getMessage());
        }
    }

    /**
     * 检测支付宝是否已安装
     */
    @PluginMethod
    public void isAlipayInstalled(PluginCall call) {
        try {
            // Mirrors isWechatInstalled with the Alipay check, returning the same {installed}
            // shape.
            boolean isInstalled = AlipayPayUtil.isAlipayInstalled(getContext());
            JSObject ret = new JSObject();
            ret.put("installed", isInstalled);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("检查支付宝安装状态失败: " + e.getMessage());
        }
    }

    // ========== 创建订单相关（供前端调用） ==========

    /**
     * 创建订单（异步网络请求）
     * 
     * @param call 包含payType、goodsId、type的PluginCall
     */
    @PluginMethod
    public void createOrder(PluginCall call) {
        // ❗️记录完整的入参信息
        String allData = call.getData() != null ? call.getData().toString() : "null";
        // The raw payload and string views of the three fields are logged before they are parsed
        // as integers, which shows what the web layer actually sent.
        Log.d(TAG, "[createOrder] ========== 订单创建入参 ==========");
        Log.d(TAG, "[createOrder] call.getData(): " + allData);
        Log.d(TAG, "[createOrder] call.getString(\"payType\"): " + call.getString("payType"));
        Log.d(TAG, "[createOrder] call.getString(\"goodsId\"): " + call.getString("goodsId"));
        Log.d(TAG, "[createOrder] call.getString(\"type\"): " + call.getString("type"));
        
        // A missing field falls back to 0, which for payType means WeChat according to the inline
        // note. For example, {payType: 1, goodsId: 5} yields payType 1, goodsId 5 and type 0.
        int payType = call.getInt("payType", 0);   // 0微信 1支付宝
        int goodsId = call.getInt("goodsId", 0);     // 商品id
        int type = call.getInt("type", 0);           // 订单类型
        // The token and the device id are read here on the calling thread, before the worker
        // starts. The lambda captures them as effectively final locals.
        String token = getUserToken(); // 从SharedPreferences获取token
        
        Log.d(TAG, "[createOrder] 最终参数 - payType:" + payType + ", goodsId:" + goodsId + ", type:" + type + ", token长度:" + (token != null ? token.length() : 0));
        Log.d(TAG, "[createOrder] ========== 入参结束 ==========");
        String distinctId = getDeviceId(); // 获取设备唯一标识

        // 在后台线程执行网络请求
        new Thread(() -> {
            // Network I/O runs on a new thread so the caller is not blocked. Every outcome caught
            // inside, success or failure, is posted to mainHandler so the PluginCall completes on
            // the main thread.
            try {
                // 创建URL连接
                URL url = new URL(API_BASE_URL + CREATE_ORDER_API);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                
                // 添加Authorization header
                if (token != null && !token.isEmpty()) {
                    // The Bearer header is added only for a non-null, non-empty token. Otherwise
                    // the request is still sent without it and the server decides how to respond.
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                    Log.d(TAG, "[createOrder] 已添加Authorization header");
                } else {
                    Log.w(TAG, "[createOrder] userToken为空，无法添加Authorization header");
                }
                
                // ❗️添加以下头部
                conn.setRequestProperty("appCode", "1026");
                conn.setRequestProperty("apkCode", "1003");
                conn.setRequestProperty("channelCode", "default");
                // The areaCode is derived from the stored telnumType. A telnumType of 0 gives
                // viewType 0 and "us"; any other value, or a failed read, gives viewType 1 and
                // "default".
                int viewType = getViewType();
                String areaCode = viewType == 0 ? "us" : "default";
                conn.setRequestProperty("areaCode", areaCode);
                // Comes from getLanguage. A device locale of en_US is sent as "en-US", and a
                // locale without a country, such as "fr", is sent as "fr".
                String lang = getLanguage();
                conn.setRequestProperty("language", lang);
                Log.d(TAG, "[createOrder] 已添加国内合规头部 - appCode:1026, apkCode:1003, areaCode:" + areaCode + ", channelCode:default, language:" + lang);
                
                // setDoOutput is required before writing a request body. The connect and read
                // timeouts are 10 seconds each; a timeout surfaces as an IOException and is
                // rejected as "网络请求失败".
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // 构建请求体
                JSONObject jsonParam = new JSONObject();
                // For payType 1, goodsId 5 and type 0 the body is
                // {"payType":1,"goodsId":5,"distinctId":"<device id>","type":0}.
                jsonParam.put("payType", payType);  // 支付方式
                jsonParam.put("goodsId", goodsId);
                jsonParam.put("distinctId", distinctId);  // 设备唯一标识
                jsonParam.put("type", type);  // 订单类型
                
                Log.d(TAG, "[createOrder] 请求体: " + jsonParam.toString());

                // 发送POST请求
                OutputStream os = conn.getOutputStream();
                // Written as UTF-8 bytes to match the charset declared in Content-Type. Closing
                // the stream finishes the body before getResponseCode reads the reply.
                os.write(jsonParam.toString().getBytes(StandardCharsets.UTF_8));
                os.flush();
                os.close();

                // 读取响应
                int responseCode = conn.getResponseCode();
                StringBuilder response = new StringBuilder();

                // Only status 200 takes the parse branch. Any other code reads the error stream
                // and rejects with the status and body.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                        conn.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    // readLine strips line breaks, so the lines are concatenated without
                    // separators. This is harmless for JSON but joins multi-line text bodies.
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    br.close();

                    // 解析响应JSON
                    String responseStr = response.toString();
                    // A non-JSON body throws JSONException here. That is caught below and rejected
                    // as "JSON解析错误".
                    JSONObject responseJson = new JSONObject(responseStr);
                    
                    // 获取code和success字段
                    int code = responseJson.optInt("code", -1);
                    // Missing fields default to code -1 and success false, so a body with neither
                    // field goes to the failure branch. Either condition is enough: {"code":0}
                    // succeeds, and so does {"success":true,"code":500}.
                    boolean success = responseJson.optBoolean("success", false);
                    
                    // 判断请求是否成功（code=0 或 success=true）
                    if (code == 0 || success) {
                        // 获取data字段（订单数据字符串）
                        String orderData = responseJson.optString("data", "");
                        // Logs at most 50 characters. A 120-character data string logs its first
                        // 50, and a 30-character one is logged whole.
                        Log.d(TAG, "[createOrder] 后端返回的orderData长度: " + orderData.length() + ", 前50字符: " + (orderData.length() > 50 ? orderData.substring(0, 50) : orderData));
                        
                        // A success response with an empty or missing data field is still treated
                        // as a failure. The rejection uses the server's msg when present,
                        // otherwise the default text.
                        if (orderData.isEmpty()) {
                            // data字段为空，返回错误信息
                            String msg = responseJson.optString("msg", "订单数据不能为空");
                            Log.e(TAG, "[createOrder] 订单数据为空, 错误信息: " + msg);
                            mainHandler.post(() -> call.reject(msg));
                            return;
                        }
                        
                        // 在主线程回调插件
                        mainHandler.post(() -> {
                            // The result shape is {success: true, orderData}. orderData is the
                            // untouched data string that the payment methods expect under the same
                            // key.
                            JSObject ret = new JSObject();
                            ret.put("success", true);
                            ret.put("orderData", orderData); // 订单数据字符串
                            Log.d(TAG, "[createOrder] 返回成功结果给前端, orderData长度: " + orderData.length());
                            call.resolve(ret);
                        });
                    } else {
                        // 请求失败，返回错误信息
                        String msg = responseJson.optString("msg", 
                            responseJson.optString("message", "订单创建失败"));
                        // The message falls back from "msg" to "message" and then to "订单创建失败". For
                        // example, {"code":1,"message":"sold out"} rejects with "sold out".
                        mainHandler.post(() -> call.reject(msg));
                    }
                } else {
                    // HTTP请求失败
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                        conn.getErrorStream(), StandardCharsets.UTF_8));
                    String line;
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    br.close();
                    // Combines the status with the error body, for example "HTTP错误 500: {...}".
                    // The body is read through getErrorStream, since getInputStream throws for
                    // error statuses.
                    String finalError = "HTTP错误 " + responseCode + ": " + response.toString();
                    mainHandler.post(() -> call.reject(finalError));
                }

                // Reached only on branches that did not return early.
                conn.disconnect();

            } catch (JSONException e) {
                // Each handler rejects on the main thread with a prefix that tells parse errors,
                // I/O errors and other exceptions apart. The broad Exception handler has to stay
                // last.
                mainHandler.post(() -> call.reject("JSON解析错误: " + e.getMessage()));
            } catch (IOException e) {
                mainHandler.post(() -> call.reject("网络请求失败: " + e.getMessage()));
            } catch (Exception e) {
                mainHandler.post(() -> call.reject("创建订单异常: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * 获取设备唯一标识
     */
    private String getDeviceId() {
        // Returns the system ANDROID_ID. If reading it throws, a random UUID is generated instead;
        // that value is new on every call, so two orders made after such failures carry different
        // distinctIds.
        try {
            return Settings.Secure.getString(
                getContext().getContentResolver(), 
                Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return UUID.randomUUID().toString();
        }
    }

    /**
     * 获取用户Token（从SharedPreferences）
     */
    private String getUserToken() {
        // Returns whatever the preferences manager holds, or "" if reading throws. The callers
        // treat null and empty alike, as "no token".
        try {
            // 直接从SharedPreferencesManager获取token（前端已保存）
            String token = SharedPreferencesManager.getInstance().getUserToken();
            Log.d(TAG, "[getUserToken] 从SharedPreferencesManager获取token, 长度:" + (token != null ? token.length() : 0));
            return token;
        } catch (Exception e) {
            Log.e(TAG, "[getUserToken] 获取token失败: " + e.getMessage());
            // 返回空字符串
            return "";
        }
    }

    // ========== 微信支付相关（供前端调用） ==========
    
    /**
     * 微信支付
     * @param call 包含orderData参数的PluginCall
     */
    @PluginMethod
    public void payWithWechat(PluginCall call) {
        // Only a missing or empty orderData is rejected. After that the call is rejected only if
        // pay() itself throws synchronously.
        String orderData = call.getString("orderData");
        
        if (orderData == null || orderData.isEmpty()) {
            call.reject("订单数据不能为空");
            return;
        }
        
        try {
            // Passes the host activity, the method and the server's order string to the payment
            // manager. Success, failure and cancel all resolve, so the web side must check
            // result.success rather than rely on rejection.
            SecurePaymentManager.getInstance().pay(getBridge().getActivity(), PaymentMethod.WECHAT, orderData, 
                new SecurePaymentManager.PaymentResultCallback() {
                    @Override
                    public void onSuccess(String orderId, int payType) {
                        // The toast is posted to the main looper so it can be shown from whichever
                        // thread invokes this callback.
                        mainHandler.post(() -> {
                            Toast.makeText(getContext(), "微信支付成功", Toast.LENGTH_SHORT).show();
                        });
                        JSObject ret = new JSObject();
                        ret.put("success", true);
                        ret.put("orderId", orderId);
                        ret.put("message", "支付成功");
                        call.resolve(ret);
                    }
                    
                    @Override
                    public void onFailed(String errorCode, String errorMessage, int payType) {
                        mainHandler.post(() -> {
                            Toast.makeText(getContext(), "微信支付失败: " + errorMessage, Toast.LENGTH_LONG).show();
                        });
                        // The failure result has the shape {success: false, errorCode,
                        // errorMessage}, the same keys as the cancel result below but with the
                        // manager's own values.
                        JSObject ret = new JSObject();
                        ret.put("success", false);
                        ret.put("errorCode", errorCode);
                        ret.put("errorMessage", errorMessage);
                        call.resolve(ret);
                    }
                    
                    @Override
                    public void onCancel(int payType) {
                        // Cancellation shows no toast and resolves with the fixed errorCode
                        // USER_CANCEL, so the web side can tell a user cancel apart from a payment
                        // failure.
                        JSObject ret = new JSObject();
                        ret.put("success", false);
                        ret.put("errorCode", "USER_CANCEL");
                        ret.put("errorMessage", "用户取消支付");
                        call.resolve(ret);
                    }
                });
        } catch (Exception e) {
            call.reject("微信支付失败: " + e.getMessage());
        }
    }
    
    /**
     * 支付宝支付
     * @param call 包含orderData参数的PluginCall
     */
    @PluginMethod
    public void payWithAlipay(PluginCall call) {
        // Same flow as payWithWechat, but with PaymentMethod.ALIPAY and Alipay toast texts. The
        // result shapes are identical, so one web handler can process both.
        String orderData = call.getString("orderData");
        
        if (orderData == null || orderData.isEmpty()) {
            call.reject("订单数据不能为空");
            return;
        }
        
        try {
            // Result mapping is the same as for WeChat: success resolves with {success: true,
            // orderId}, failure resolves with {success: false, errorCode, errorMessage}, and
            // cancel resolves with USER_CANCEL.
            SecurePaymentManager.getInstance().pay(getBridge().getActivity(), PaymentMethod.ALIPAY, orderData,
                new SecurePaymentManager.PaymentResultCallback() {
                    @Override
                    public void onSuccess(String orderId, int payType) {
                        mainHandler.post(() -> {
                            Toast.makeText(getContext(), "支付宝支付成功", Toast.LENGTH_SHORT).show();
                        });
                        JSObject ret = new JSObject();
                        ret.put("success", true);
                        ret.put("orderId", orderId);
                        ret.put("message", "支付成功");
                        call.resolve(ret);
                    }
                    
                    @Override
                    public void onFailed(String errorCode, String errorMessage, int payType) {
                        mainHandler.post(() -> {
                            Toast.makeText(getContext(), "支付宝支付失败: " + errorMessage, Toast.LENGTH_LONG).show();
                        });
                        JSObject ret = new JSObject();
                        ret.put("success", false);
                        ret.put("errorCode", errorCode);
                        ret.put("errorMessage", errorMessage);
                        call.resolve(ret);
                    }
                    
                    @Override
                    public void onCancel(int payType) {
                        JSObject ret = new JSObject();
                        ret.put("success", false);
                        ret.put("errorCode", "USER_CANCEL");
                        ret.put("errorMessage", "用户取消支付");
                        call.resolve(ret);
                    }
                });
        } catch (Exception e) {
            call.reject("支付宝支付失败: " + e.getMessage());
        }
    }

    // ========== 授权确认弹窗相关（供前端调用） ==========

    /**
     * 显示授权确认弹窗
     * @param call 包含title和message参数的PluginCall，title和message可选
     */
    @PluginMethod
    public void showAuthorizationDialog(PluginCall call) {
        // The dialog is created, shown and dismissed on the main thread.
        mainHandler.post(() -> showAuthorizationDialogOnMainThread(call));
    }

    /**
     * Runs on the main thread because showAuthorizationDialog posts it there. It builds the
     * dialog, wires both buttons to resolve the call, then shows it, and a result arrives only
     * through a button click or one of the reject paths.
     */
    private void showAuthorizationDialogOnMainThread(PluginCall call) {
        // 同时检查 options 和 data 中的参数
        Log.d(TAG, "[showAuthorizationDialog] 开始显示授权弹窗");
        
        // 先尝试从options获取
        String title = call.getString("title", null);
        // Options are read first through call.getString. Only values that are still null are
        // looked up again in the raw data object, inside a try, so a failure there only logs a
        // warning.
        String message = call.getString("message", null);
        
        // 如果options中没有，尝试从data中获取
        if (title == null || message == null) {
            try {
                JSObject data = call.getData();
                if (data != null) {
                    if (title == null) {
                        title = data.getString("title", null);
                    }
                    if (message == null) {
                        message = data.getString("message", null);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "[showAuthorizationDialog] 尝试从data获取参数失败: " + e.getMessage());
            }
        }
        
        // 设置默认值（如果仍然为空）
        if (title == null || title.isEmpty()) {
            // Null and empty strings both get the default, so the web side sending "" for title or
            // message shows the built-in text.
            title = "授权确认";
        }
        if (message == null || message.isEmpty()) {
            message = "我们需要使用您的照片来生成虚拟试穿效果。您的照片将仅用于本次服务，不会被保存或分享给第三方。";
        }
        
        Log.d(TAG, "[showAuthorizationDialog] 接收参数 - title: " + title + ", message: " + message);

        try {
            // Rejects when there is no host activity, since both the dialog builder and the
            // inflater need it.
            Activity activity = getBridge().getActivity();
            if (activity == null) {
                Log.e(TAG, "[showAuthorizationDialog] activity 为空");
                call.reject("无法获取Activity");
                return;
            }
            Log.d(TAG, "[showAuthorizationDialog] activity 正常，准备加载布局");

            // setCancelable(false) stops back presses and outside touches from dismissing the
            // dialog, so the call is not completed by an unnoticed close.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.IOSDialogStyle);
            builder.setCancelable(false);

            // Inflated with a null root, so the layout's own root attributes decide its size
            // inside the dialog. A null view rejects before any listener is set.
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_ios_authorization, null);
            if (view == null) {
                Log.e(TAG, "[showAuthorizationDialog] 布局加载失败");
                call.reject("布局加载失败");
                return;
            }
            Log.d(TAG, "[showAuthorizationDialog] 布局加载成功");
            builder.setView(view);

            // 设置弹窗文本
            TextView titleTv = view.findViewById(R.id.tvTitle);
            // A missing TextView is only logged. The dialog still shows, just without that text.
            if (titleTv != null) {
                titleTv.setText(title);
                Log.d(TAG, "[showAuthorizationDialog] 标题已设置: " + title);
            } else {
                Log.w(TAG, "[showAuthorizationDialog] tvTitle 为空");
            }
            
            TextView contentTv = view.findViewById(R.id.tvContent);
            if (contentTv != null) {
                contentTv.setText(message);
                Log.d(TAG, "[showAuthorizationDialog] 内容已设置: " + message);
            } else {
                Log.w(TAG, "[showAuthorizationDialog] tvContent 为空");
            }

            // The dialog is created before the listeners are attached so their lambdas can capture
            // it and dismiss it later.
            AlertDialog dialog = builder.create();
            
            // 设置同意按钮点击事件
            Button confirmBtn = view.findViewById(R.id.btnConfirm);
            if (confirmBtn != null) {
                // The click handler posts its work to mainHandler instead of running it inline, so
                // resolve and dismissal happen in a later main-loop pass.
                confirmBtn.setOnClickListener(v -> {
                    Log.d(TAG, "[showAuthorizationDialog] 用户点击了【同意】按钮，开始处理...");
                    Log.d(TAG, "[showAuthorizationDialog] activity状态 - isFinishing: " + activity.isFinishing() + ", isDestroyed: " + activity.isDestroyed());
                    // 在主线程resolve
                    mainHandler.post(() -> {
                        Log.d(TAG, "[showAuthorizationDialog] mainHandler回调开始执行");
                        try {
                            // When the activity is finishing or destroyed, the dialog is dismissed
                            // and the call gets no result from this path.
                            if (activity.isFinishing() || activity.isDestroyed()) {
                                Log.w(TAG, "[showAuthorizationDialog] Activity已销毁，跳过resolve");
                                dialog.dismiss();
                                return;
                            }
                            
                            Log.d(TAG, "[showAuthorizationDialog] 准备resolve...");
                            JSObject ret = new JSObject();
                            ret.put("confirmed", true);
                            
                            Log.d(TAG, "[showAuthorizationDialog] 调用call.resolve(result)...");
                            // Resolves with {confirmed: true}. The dismiss is scheduled afterwards
                            // rather than run first.
                            call.resolve(ret);
                            Log.d(TAG, "[showAuthorizationDialog] call.resolve成功执行，延迟dismiss...");
                            
                            // resolve之后延迟100ms关闭弹窗
                            mainHandler.postDelayed(() -> {
                                try {
                                    dialog.dismiss();
                                    Log.d(TAG, "[showAuthorizationDialog] 弹窗已dismiss");
                                } catch (Exception e) {
                                    Log.e(TAG, "[showAuthorizationDialog] dismiss失败: " + e.getMessage());
                                }
                            }, 100);
                        } catch (Exception e) {
                            Log.e(TAG, "[showAuthorizationDialog] mainHandler回调异常: " + e.getMessage(), e);
                        }
                    });
                });
                Log.d(TAG, "[showAuthorizationDialog] 确认按钮监听器已设置");
            } else {
                Log.e(TAG, "[showAuthorizationDialog] btnConfirm 为空");
            }

            // 设置取消按钮点击事件
            Button cancelBtn = view.findViewById(R.id.btnCancel);
            if (cancelBtn != null) {
                // Mirrors the confirm handler, but resolves with {confirmed: false, errorCode:
                // "USER_CANCEL", errorMessage}. Declining is therefore a resolved result, not a
                // rejection.
                cancelBtn.setOnClickListener(v -> {
                    Log.d(TAG, "[showAuthorizationDialog] 用户点击了【取消】按钮，开始处理...");
                    Log.d(TAG, "[showAuthorizationDialog] activity状态 - isFinishing: " + activity.isFinishing() + ", isDestroyed: " + activity.isDestroyed());
                    // 在主线程resolve
                    mainHandler.post(() -> {
                        Log.d(TAG, "[showAuthorizationDialog] mainHandler回调开始执行");
                        try {
                            if (activity.isFinishing() || activity.isDestroyed()) {
                                Log.w(TAG, "[showAuthorizationDialog] Activity已销毁，跳过resolve");
                                dialog.dismiss();
                                return;
                            }
                            
                            Log.d(TAG, "[showAuthorizationDialog] 准备resolve...");
                            JSObject ret = new JSObject();
                            ret.put("confirmed", false);
                            ret.put("errorCode", "USER_CANCEL");
                            ret.put("errorMessage", "用户取消授权");
                            
                            Log.d(TAG, "[showAuthorizationDialog] 调用call.resolve(result)...");
                            call.resolve(ret);
                            Log.d(TAG, "[showAuthorizationDialog] call.resolve成功执行，延迟dismiss...");
                            
                            // resolve之后延迟100ms关闭弹窗
                            mainHandler.postDelayed(() -> {
                                try {
                                    dialog.dismiss();
                                    Log.d(TAG, "[showAuthorizationDialog] 弹窗已dismiss");
                                } catch (Exception e) {
                                    Log.e(TAG, "[showAuthorizationDialog] dismiss失败: " + e.getMessage());
                                }
                            }, 100);
                        } catch (Exception e) {
                            Log.e(TAG, "[showAuthorizationDialog] mainHandler回调异常: " + e.getMessage(), e);
                        }
                    });
                });
                Log.d(TAG, "[showAuthorizationDialog] 取消按钮监听器已设置");
            } else {
                Log.e(TAG, "[showAuthorizationDialog] btnCancel 为空");
            }

            // 在主线程显示弹窗
            activity.runOnUiThread(() -> {
                // Already on the main thread, so runOnUiThread runs this block immediately. The
                // activity state is checked again before show(), and a failure to show rejects the
                // call.
                try {
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        Log.w(TAG, "[showAuthorizationDialog] 显示弹窗前Activity已销毁");
                        call.reject("Activity已销毁");
                        return;
                    }
                    dialog.show();
                    Log.d(TAG, "[showAuthorizationDialog] 弹窗已显示");
                    // resolve在按钮点击事件中执行
                } catch (Exception e) {
                    Log.e(TAG, "[showAuthorizationDialog] 显示弹窗失败: " + e.getMessage(), e);
                    call.reject("显示授权弹窗失败: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            // Catches exceptions from building the dialog, such as a missing style or layout
            // resource. Those are rejected before anything is shown.
            Log.e(TAG, "[showAuthorizationDialog] 异常: " + e.getMessage(), e);
            call.reject("显示授权弹窗失败: " + e.getMessage());
        }
    }

    // ========== 登录数据同步相关（供前端调用） ==========

    /**
     * 保存登录token（供前端同步使用）
     * @param call 包含token参数的PluginCall
     */
    @PluginMethod
    public void saveToken(PluginCall call) {
        String token = call.getString("token");
        Log.d(TAG, "[saveToken] 收到前端同步的token: " + (token != null && !token.isEmpty() ? "已提供(" + token.length() + "字符)" : "空"));
        
        // An empty token resolves with {success: false, message} instead of rejecting, and leaves
        // any stored token unchanged.
        if (token != null && !token.isEmpty()) {
            try {
                // 保存token到SharedPreferences
                SharedPreferencesManager.getInstance().saveUserToken(token);
                Log.d(TAG, "[saveToken] token已保存到SharedPreferences");
                
                JSObject ret = new JSObject();
                ret.put("success", true);
                call.resolve(ret);
            } catch (Exception e) {
                Log.e(TAG, "[saveToken] 保存token失败: " + e.getMessage());
                call.reject("保存token失败: " + e.getMessage());
            }
        } else {
            Log.w(TAG, "[saveToken] token为空，不保存");
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("message", "token为空");
            call.resolve(ret);
        }
    }

    /**
     * 同步登录数据到前端（前端主动请求）
     * @param call 包含token、userId、telnumType参数的PluginCall
     */
    @PluginMethod
    public void syncLoginDataToWeb(PluginCall call) {
        // A null or empty token is neither saved nor rejected. It is injected into the page as an
        // empty string.
        String token = call.getString("token");
        // A missing userId reads as 0 and is not stored; a missing telnumType keeps the stored one.
        int userId = call.getInt("userId", 0);
        int telnumType = call.getInt("telnumType", SharedPreferencesManager.getInstance().getTelnumType());
        
        Log.d(TAG, "[syncLoginDataToWeb] 收到同步请求: token=" + (token != null && !token.isEmpty() ? "已提供(" + token.length() + "字符)" : "空") + 
            ", userId=" + userId + ", telnumType=" + telnumType);

        try {
            // 保存到原生SharedPreferences
            if (token != null && !token.isEmpty()) {
                SharedPreferencesManager.getInstance().saveUserToken(token);
                Log.d(TAG, "[syncLoginDataToWeb] token已保存");
            }
            // Only positive ids are stored, so a missing userId (0) keeps the previously saved id.
            // The script below still receives 0, not the stored id.
            if (userId > 0) {
                SharedPreferencesManager.getInstance().saveUserId(userId);
                Log.d(TAG, "[syncLoginDataToWeb] userId已保存: " + userId);
            }
            // Always written. When telnumType was missing it falls back to the stored value, so
            // this write leaves the stored value as it was.
            SharedPreferencesManager.getInstance().saveTelnumType(telnumType);
            Log.d(TAG, "[syncLoginDataToWeb] telnumType已保存: " + telnumType);

            // 注入JavaScript设置全局变量
            // 使用一个特殊的全局变量来存储登录数据
            String script = String.format(
                "(function() {" +
                "   window.__ANDROID_LOGIN_DATA__ = {" +
                "     token: '%s'," +
                "     userId: %d," +
                "     telnumType: %d," +
                "     timestamp: %d" +
                "   };" +
                "   console.log('[Android原生] 登录数据已同步到前端');" +
                " })();",
                token != null ? token.replace("\\", "\\\\").replace("'", "\\'") : "",
                userId,
                telnumType,
                System.currentTimeMillis()
            );
            
            // The script sets window.__ANDROID_LOGIN_DATA__ with token, userId, telnumType and the
            // current time in milliseconds. Backslashes in the token are escaped before quotes;
            // reversing that order would double the backslash added for each quote. For example,
            // a'b becomes a\'b. The result callback is null, so the call resolves without waiting
            // for the script to run.
            getBridge().getWebView().evaluateJavascript(script, null);
            Log.d(TAG, "[syncLoginDataToWeb] 已通过evaluateJavascript同步到前端");
            
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "[syncLoginDataToWeb] 同步失败: " + e.getMessage());
            call.reject("同步失败: " + e.getMessage());
        }
    }

    /**
     * 获取原生保存的登录数据（供前端根据需要主动调用）
     */
    @PluginMethod
    public void getLoginDataFromNative(PluginCall call) {
        Log.d(TAG, "[getLoginDataFromNative] 前端请求获取登录数据");
        
        try {
            // Returns the stored values as they are. A null token becomes "", while userId and
            // telnumType are whatever the preferences manager returns.
            String token = SharedPreferencesManager.getInstance().getUserToken();
            int userId = SharedPreferencesManager.getInstance().getUserId();
            int telnumType = SharedPreferencesManager.getInstance().getTelnumType();
            
            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("token", token != null ? token : "");
            ret.put("userId", userId);
            ret.put("telnumType", telnumType);
            
            Log.d(TAG, "[getLoginDataFromNative] 返回: token=" + (token != null && !token.isEmpty() ? "已提供(" + token.length() + "字符)" : "空") + 
                ", userId=" + userId + ", telnumType=" + telnumType);
            
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "[getLoginDataFromNative] 获取失败: " + e.getMessage());
            call.reject("获取失败: " + e.getMessage());
        }
    }

    // ========== 手机号绑定相关（供前端调用） ==========

    /**
     * 打开手机号绑定页面
     */
    @PluginMethod
    public void openPhoneBinding(PluginCall call) {
        Log.d(TAG, "[openPhoneBinding] 开始打开手机号绑定页面");
        // Reads the plugin's bridge field directly; the other methods call getBridge() for the
        // same reference.
        Activity activity = bridge.getActivity();
        if (activity == null) {
            Log.e(TAG, "[openPhoneBinding] bridge.getActivity() 返回 null");
            call.reject("无法获取Activity上下文");
            return;
        }
        
        try {
            Log.d(TAG, "[openPhoneBinding] 创建 Intent 启动 QZPhoneBindingActivity");
            Intent intent = new Intent(activity, QZPhoneBindingActivity.class);
            // NEW_TASK together with CLEAR_TASK finishes every activity in the task that receives
            // the binding activity before starting it. When that is the current task, the activity
            // hosting this web view is finished too.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            Log.d(TAG, "[openPhoneBinding] 成功启动手机号绑定页面");
            JSObject ret = new JSObject();
            // Resolves right after the launch request. Because of the task flags, the web layer
            // may be torn down before it handles this result.
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "[openPhoneBinding] 启动手机号绑定页面失败: " + e.getMessage(), e);
            call.reject("无法打开手机号绑定页面: " + e.getMessage());
        }
    }

    // ========== 应用控制相关（供前端调用） ==========

    /**
     * 退出应用
     */
    @PluginMethod
    public void exitApp(PluginCall call) {
        // Resolves first and ends the process 100 ms later through the main looper. This ordering
        // lets the success result be dispatched before the process stops.
        Log.d(TAG, "[exitApp] 开始退出应用");
        
        try {
            // 延迟100ms后直接退出进程，不跳转到其他Activity
            mainHandler.postDelayed(() -> {
                Log.d(TAG, "[exitApp] 执行System.exit(-1)");
                System.exit(-1);
            }, 100);
            
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "[exitApp] 退出应用失败: " + e.getMessage(), e);
            call.reject("退出应用失败: " + e.getMessage());
        }
    }

    // ========== 辅助方法 ==========

    /**
     * 获取语言设置（如 zh-CN），失败时返回 zh-CN
     */
    private String getLanguage() {
        // Uses the first locale of the app's configuration. en_US gives "en-US", a locale with an
        // empty country gives just the language, and any exception falls back to "zh-CN".
        try {
            Locale locale = getContext().getResources().getConfiguration().getLocales().get(0);
            String language = locale.getLanguage();
            String country = locale.getCountry();
            if (country != null && !country.isEmpty()) {
                return language + "-" + country;
            }
            return language;
        } catch (Exception e) {
            return "zh-CN";
        }
    }

    /**
     * 获取领域类型：telnumType为0时返回0，其余情况（含异常）返回1
     */
    private int getViewType() {
        // Only createOrder reads this value, turning 0 into areaCode "us" and 1 into "default". A
        // failed read counts as 1.
        try {
            int telnumType = SharedPreferencesManager.getInstance().getTelnumType();
            return telnumType == 0 ? 0 : 1;
        } catch (Exception e) {
            return 1;
        }
    }
}
