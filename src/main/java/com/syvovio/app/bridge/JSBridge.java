/*
 * Connects JavaScript in a WebView to native Android features. These include login data from
 * SharedPreferencesManager, payment order creation, picture picking, sharing, saving watermarked
 * images, location lookup, signature generation, and launching other activities. Each
 * JavaScript-facing method returns a JSON string right away. Slow work runs on a new thread or
 * through the activity result registry, then reports back by posting a call to
 * window.JSBridge.receiveNativeCallback onto the WebView. The Activity comes from the constructor,
 * but the WebView must be supplied through setWebView; until then, every asynchronous result is
 * only logged. callMethod dispatches by name to the same methods and forwards their return value
 * as a callback.
 */
package com.syvovio.app.bridge;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.syvovio.app.utils.SharedPreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript桥接类
 * 供WebView中的JS调用原生功能
 *
 * 原生回调方式:
 * webView.post(() -> webView.evaluateJavascript(
 *     "window.JSBridge.receiveNativeCallback('callbackId', {result}, null)", null));
 */
public class JSBridge {

    private static final String TAG = "JSBridge";
    /**
     * Serves as the Context for content resolvers, permission checks and starting activities.
     * launchOnce casts it to ComponentActivity, so picture picking needs an Activity of that type,
     * or the cast throws ClassCastException.
     */
    private Activity activity;
    /**
     * Stays null until setWebView is called. Every reply path checks it and skips notifying the
     * page when it is null.
     */
    private WebView webView;

    public JSBridge(Activity activity) {
        this.activity = activity;
    }

    /**
     * Background threads read this field only when they finish. So a WebView set after an
     * operation starts still receives that operation's callback.
     */
    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    // ==================== 登录数据同步 ====================

    @JavascriptInterface
    public String getLoginData() {
        // Returns a JSON object with token, userId, telnumType and timestamp, or null when the
        // user is not logged in or reading fails. JavaScript receives the null as a null value, so
        // both cases look the same to the page.
        Log.d(TAG, "[getLoginData] === 调用开始 ===");

        try {
            // 从内存中获取数据
            String token = SharedPreferencesManager.getInstance().getUserToken();
            // All three values are read separately from the same SharedPreferencesManager
            // singleton on the calling thread.
            int userId = SharedPreferencesManager.getInstance().getUserId();
            int telnumType = SharedPreferencesManager.getInstance().getTelnumType();

            Log.d(TAG, "[getLoginData] 检查内存数据:");
            // Only the token's length goes to the log, never its text; for example, a 32-character
            // token logs as 已提供(32字符).
            Log.d(TAG, "[getLoginData]   - token=" +
                (token != null && !token.isEmpty() ? "已提供(" + token.length() + "字符)" : "空"));
            Log.d(TAG, "[getLoginData]   - userId=" + userId);
            Log.d(TAG, "[getLoginData]   - telnumType=" + telnumType);

            // 检查是否已登录
            if (token == null || token.isEmpty() || userId <= 0) {
                // A userId of 0 or below counts as not logged in even when a token is present, and
                // so does a token that is null or empty.
                Log.w(TAG, "[getLoginData] ❌ 未登录或数据不完整,返回null");
                return null;
            }

            // 登录信息完整,返回JSON格式给前端
            JSONObject loginData = new JSONObject();
            loginData.put("token", token);
            loginData.put("userId", userId);
            loginData.put("telnumType", telnumType);
            // The timestamp is the time of this call in epoch milliseconds, not the time of login.
            loginData.put("timestamp", System.currentTimeMillis()); // 添加时间戳

            String jsonResult = loginData.toString();
            Log.d(TAG, "[getLoginData] ✅ 成功,已返回登录数据");
            return jsonResult;

        } catch (Exception e) {
            // Any failure while reading or building the JSON gives the same null as a missing
            // login.
            Log.e(TAG, "[getLoginData] ❌ 错误: " + e.getMessage(), e);
            return null;
        }
    }

    @JavascriptInterface
    public void clearLoginData() {
        // Delegates to SharedPreferencesManager.clear(); exactly which values are removed is
        // decided there. No reply is returned to JavaScript.
        Log.d(TAG, "[clearLoginData] 调用 - 清除内存登录数据");

        SharedPreferencesManager.getInstance().clear();

        Log.d(TAG, "[clearLoginData] 已清除token, userId, telnumType");
    }

    // ==================== 支付功能 ====================

    /**
     * 发起支付
     * @param paymentData JSON格式: { paymentMethod, goodsId, type }
     * @return 立即返回确认信息,真正的结果通过 receiveNativeCallback 返回
     */
    @JavascriptInterface
    public String requestPayment(String paymentData) {
        // Replies in two stages. The return value only confirms that the order thread started. The
        // final outcome is sent later under the fixed callback id 'payment_cb_0', whatever id the
        // caller used. A missing paymentMethod or goodsId makes getInt throw, and unparseable
        // input also throws. Both cases reach the outer catch and return a synchronous failure
        // with no later callback.
        Log.d(TAG, "[requestPayment] 调用: " + paymentData);

        try {
            // The check runs before parsing, because the device id lookup and the payment call
            // below both need the Activity.
            if (activity == null) {
                Log.e(TAG, "[requestPayment] activity为空");
                return "{\"success\":false,\"message\":\"Activity为空\"}";
            }

            JSONObject params = new JSONObject(paymentData);
            int paymentMethod = params.getInt("paymentMethod");
            int goodsId = params.getInt("goodsId");
            // type is optional and defaults to 0.
            int type = params.optInt("type", 0);

            Log.d(TAG, "[requestPayment] paymentMethod=" + paymentMethod +
                  ", goodsId=" + goodsId + ", type=" + type);

            // 支付管理器
            com.syvovio.app.payment.SecurePaymentManager paymentManager =
                com.syvovio.app.payment.SecurePaymentManager.getInstance();

            // 获取用户Token
            String token = SharedPreferencesManager.getInstance().getUserToken();

            // 应用CODE
            int appCode = 1026;

            // 获取Distinct ID (设备唯一标识)
            String distinctId = android.provider.Settings.Secure.getString(
                activity.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID
            );

            // The token and ANDROID_ID are read here on the calling thread, and the thread
            // captures them as effectively final values. A login change after this point does not
            // affect this order.
            Log.d(TAG, "[requestPayment] 开始创建订单, token长度:" +
                  (token != null ? token.length() : 0));

            // 在子线程中创建订单
            new Thread(() -> {
                // The network call runs on a new thread because the JavaScript interface call must
                // return right away. Every outcome inside this thread is reported to
                // 'payment_cb_0'.
                try {
                    // 1. 创建订单
                    String apiUrl = "https://api.service.example/app-api/order/app/createOrder";
                    java.net.URL url = new java.net.URL(apiUrl);
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    conn.setRequestProperty("Accept", "application/json");

                    // 添加Authorization头(如果有token)
                    if (token != null && !token.isEmpty()) {
                        // Without a token the order request is still sent, just without the
                        // Authorization header.
                        conn.setRequestProperty("Authorization", "Bearer " + token);
                    }

                    // 添加app请求头
                    conn.setRequestProperty("appCode", String.valueOf(appCode));
                    // These header values are fixed and sent with every order request.
                    conn.setRequestProperty("apkCode", "1003");
                    conn.setRequestProperty("channelCode", "default");
                    conn.setRequestProperty("areaCode", "default");
                    conn.setRequestProperty("language", "zh");

                    // setDoOutput(true) is required before getOutputStream can send a body. Both
                    // the connect timeout and the read timeout are 10 seconds.
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);

                    // 构建请求体
                    JSONObject orderRequest = new JSONObject();
                    orderRequest.put("payType", paymentMethod);
                    orderRequest.put("goodsId", goodsId);
                    // When ANDROID_ID is null, a new random UUID is sent instead, so each such
                    // call sends a different distinctId.
                    orderRequest.put("distinctId", distinctId != null ? distinctId : java.util.UUID.randomUUID().toString());
                    orderRequest.put("type", type);

                    // 发送请求
                    java.io.OutputStream os = conn.getOutputStream();
                    // The body is encoded as UTF-8 to match the charset declared in Content-Type.
                    os.write(orderRequest.toString().getBytes("UTF-8"));
                    os.flush();
                    os.close();

                    // Only status 200 exactly counts as success; any other status, including other
                    // 2xx codes, takes the HTTP error branch.
                    int responseCode = conn.getResponseCode();
                    if (responseCode == 200) {
                        java.io.BufferedReader reader = new java.io.BufferedReader(
                            new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"));
                        StringBuilder response = new StringBuilder();
                        String line;
                        // readLine drops line breaks, which the JSON parse below does not need.
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        reader.close();

                        // 解析响应
                        JSONObject orderResponse = new JSONObject(response.toString());
                        // A response without code gives -1, so only an explicit code of 0 counts
                        // as a created order.
                        int code = orderResponse.optInt("code", -1);

                        if (code == 0) {
                            // 订单创建成功
                            String orderData = orderResponse.optString("data", "");
                            // optString turns the data field into text, and an object value
                            // becomes its JSON text. That text goes unchanged to
                            // SecurePaymentManager.pay, together with the Activity and
                            // paymentMethod. Each of the three callbacks posts its result to
                            // 'payment_cb_0'.
                            Log.d(TAG, "[requestPayment] 订单创建成功, orderData长度:" + orderData.length());

                            // 2. 调用安全支付管理器发起支付
                            paymentManager.pay(
                                activity,
                                paymentMethod,
                                orderData,
                                new com.syvovio.app.payment.SecurePaymentManager.PaymentResultCallback() {
                                    @Override
                                    public void onSuccess(String outTradeNo, int paymentMethod) {
                                        Log.d(TAG, "[requestPayment] 支付成功: " + outTradeNo);

                                        // 通知前端支付成功
                                        if (webView != null) {
                                            // JSONObject.quote escapes outTradeNo into a quoted
                                            // string, so an id such as A1 becomes "orderId":"A1"
                                            // inside the JavaScript call.
                                            String jsCode = String.format(
                                                "window.JSBridge.receiveNativeCallback('payment_cb_0', " +
                                                "{\"success\":true,\"orderId\":%s,\"message\":\"支付成功\"}, null)",
                                                JSONObject.quote(outTradeNo)
                                            );
                                            // evaluateJavascript must run on the WebView's thread,
                                            // and the callback may arrive on another thread, so
                                            // the call is posted.
                                            webView.post(() -> webView.evaluateJavascript(jsCode, null));
                                        }
                                    }

                                    @Override
                                    public void onFailed(String outTradeNo, String errorMessage, int paymentMethod) {
                                        Log.e(TAG, "[requestPayment] 支付失败: " + errorMessage);

                                        // 通知前端支付失败
                                        if (webView != null) {
                                            // The error text is quoted so that any quotes or line
                                            // breaks in it cannot break the generated JavaScript.
                                            String jsCode = String.format(
                                                "window.JSBridge.receiveNativeCallback('payment_cb_0', " +
                                                "{\"success\":false,\"message\":%s}, null)",
                                                JSONObject.quote(errorMessage)
                                            );
                                            webView.post(() -> webView.evaluateJavascript(jsCode, null));
                                        }
                                    }

                                    @Override
                                    public void onCancel(int paymentMethod) {
                                        Log.d(TAG, "[requestPayment] 用户取消支付");

                                        // 通知前端用户取消
                                        if (webView != null) {
                                            // A cancel sends a fixed message and no order id.
                                            String jsCode =
                                                "window.JSBridge.receiveNativeCallback('payment_cb_0', " +
                                                "{\"success\":false,\"message\":\"用户取消支付\"}, null)";
                                            webView.post(() -> webView.evaluateJavascript(jsCode, null));
                                        }
                                    }
                                }
                            );

                        } else {
                            // 订单创建失败
                            String msg = orderResponse.optString("msg", "订单创建失败");
                            // Uses the server's msg field, with a fixed fallback text when msg is
                            // absent.
                            Log.e(TAG, "[requestPayment] 订单创建失败: " + msg);

                            if (webView != null) {
                                String jsCode = String.format(
                                    "window.JSBridge.receiveNativeCallback('payment_cb_0', " +
                                    "{\"success\":false,\"message\":%s}, null)",
                                    JSONObject.quote(msg)
                                );
                                webView.post(() -> webView.evaluateJavascript(jsCode, null));
                            }
                        }

                    } else {
                        Log.e(TAG, "[requestPayment] HTTP错误: " + responseCode);

                        if (webView != null) {
                            // The status code fills the %d slot; for example, a 500 produces the
                            // message HTTP错误: 500.
                            String jsCode = String.format(
                                "window.JSBridge.receiveNativeCallback('payment_cb_0', " +
                                "{\"success\":false,\"message\":\"HTTP错误: %d\"}, null)",
                                responseCode
                            );
                            webView.post(() -> webView.evaluateJavascript(jsCode, null));
                        }
                    }

                    // Reached after both the 200 branch and the error branch, but skipped when an
                    // exception is thrown.
                    conn.disconnect();

                } catch (Exception e) {
                    // Catches network, stream and JSON parse failures alike, and sends the
                    // exception message as the failure text.
                    Log.e(TAG, "[requestPayment] 创建订单异常: " + e.getMessage(), e);

                    if (webView != null) {
                        String jsCode = String.format(
                            "window.JSBridge.receiveNativeCallback('payment_cb_0', " +
                            "{\"success\":false,\"message\":%s}, null)",
                            JSONObject.quote(e.getMessage())
                        );
                        webView.post(() -> webView.evaluateJavascript(jsCode, null));
                    }
                }
            }).start();

            // 立即返回接收确认
            return "{\"success\":true,\"message\":\"支付处理中...\"}";

        } catch (Exception e) {
            // Only failures before the thread starts land here, such as invalid JSON or missing
            // fields. They are answered synchronously and never reach 'payment_cb_0'.
            Log.e(TAG, "[requestPayment] 错误: " + e.getMessage(), e);
            return "{\"success\":false,\"message\":" + JSONObject.quote(e.getMessage()) + "}";
        }
    }

    // ==================== 图片相关 ====================

    @JavascriptInterface
    public String getPicture(String options) {
        // Launches the camera when sourceType is "camera" and the gallery otherwise, with
        // "gallery" as the default. quality defaults to 80 and is later passed to JPEG
        // compression. The picked image arrives later as base64 under the fixed callback id
        // 'picture_cb_0'. The return value only says which picker is opening.
        Log.d(TAG, "[getPicture] 调用: " + options);

        try {
            if (activity == null) {
                Log.e(TAG, "[getPicture] activity为空");
                return "{\"success\":false,\"message\":\"Activity为空\"}";
            }

            JSONObject params = new JSONObject(options);
            String sourceType = params.optString("sourceType", "gallery");
            int quality = params.optInt("quality", 80);
            // The match is exact; for example, "Camera" opens the gallery.
            boolean fromCamera = "camera".equals(sourceType);

            Log.d(TAG, "[getPicture] sourceType=" + sourceType + ", quality=" + quality);

            // 相册/相机的结果经Activity结果注册表返回, 再通过 receiveNativeCallback 通知前端
            activity.runOnUiThread(() -> {
                // JavaScript interface calls arrive on a thread other than the UI thread.
                // Registering and launching the picker are therefore posted to the UI thread.
                if (fromCamera) {
                    launchOnce(new androidx.activity.result.contract.ActivityResultContracts.TakePicturePreview(), null,
                        bitmap -> reportPicture(null, bitmap, quality));
                } else {
                    launchOnce(new androidx.activity.result.contract.ActivityResultContracts.GetContent(), "image/*",
                        uri -> reportPicture(uri, null, quality));
                }
            });

            // Returned before the picker is shown. success only means the launch was scheduled,
            // not that the user picked an image.
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("message", fromCamera ? "正在打开相机" : "正在打开相册");
            return result.toString();

        } catch (JSONException e) {
            // Only JSON parse errors are turned into a failure reply here.
            Log.e(TAG, "[getPicture] 参数错误: " + e.getMessage(), e);
            return "{\"success\":false,\"message\":" + JSONObject.quote("参数错误: " + e.getMessage()) + "}";
        }
    }

    /**
     * 启动一次系统页面(相册/相机), 结果返回后注销
     */
    private <I, O> void launchOnce(androidx.activity.result.contract.ActivityResultContract<I, O> contract, I input,
                                   androidx.activity.result.ActivityResultCallback<O> callback) {
        // register with an explicit key is not tied to a lifecycle, so the launcher has to be
        // unregistered by hand, which the result callback does. The nanoTime suffix gives each
        // call its own key, so overlapping requests do not replace each other. The AtomicReference
        // lets the callback reach a launcher that does not exist yet when the callback is created.
        // It is set before launch, so it is always filled by the time a result arrives.
        androidx.activity.result.ActivityResultRegistry registry =
            ((androidx.activity.ComponentActivity) activity).getActivityResultRegistry();
        java.util.concurrent.atomic.AtomicReference<androidx.activity.result.ActivityResultLauncher<I>> launcher =
            new java.util.concurrent.atomic.AtomicReference<>();
        launcher.set(registry.register("getPicture_" + System.nanoTime(), contract, result -> {
            // Unregistering happens before the result is handed on, so the registration is
            // released even if the callback throws.
            launcher.get().unregister();
            callback.onActivityResult(result);
        }));
        launcher.get().launch(input);
    }

    /**
     * 将选中的图片按 quality 压缩为JPEG并以base64通知前端
     */
    private void reportPicture(android.net.Uri uri, android.graphics.Bitmap photo, int quality) {
        // Runs on a new thread because decoding, JPEG compression and base64 encoding can be slow.
        // A gallery pick supplies a uri and a camera shot supplies a bitmap. On cancel, GetContent
        // gives a null uri and TakePicturePreview gives a null bitmap. Both cases end in the 未选择图片
        // failure.
        new Thread(() -> {
            String result;
            try {
                android.graphics.Bitmap bitmap = photo;
                if (uri != null) {
                    // try-with-resources closes the stream even if decoding throws. An unreadable
                    // uri throws, and the catch below reports it.
                    try (java.io.InputStream input = activity.getContentResolver().openInputStream(uri)) {
                        bitmap = BitmapFactory.decodeStream(input);
                    }
                }
                if (bitmap == null) {
                    result = "{\"success\":false,\"message\":\"未选择图片\"}";
                } else {
                    java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
                    // Bitmap.compress rejects quality values outside 0 to 100 by throwing, which
                    // becomes the 读取图片失败 reply below.
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, jpeg);
                    JSONObject json = new JSONObject();
                    json.put("success", true);
                    json.put("format", "jpeg");
                    // NO_WRAP keeps the base64 free of line breaks, so it stays a single JSON
                    // string value.
                    json.put("base64", android.util.Base64.encodeToString(jpeg.toByteArray(), android.util.Base64.NO_WRAP));
                    result = json.toString();
                }
            } catch (Exception e) {
                Log.e(TAG, "[getPicture] 读取图片失败: " + e.getMessage(), e);
                result = "{\"success\":false,\"message\":" + JSONObject.quote("读取图片失败: " + e.getMessage()) + "}";
            }
            // result is always JSON text here, because notifyJsCallback inserts it unquoted as the
            // data argument.
            notifyJsCallback("picture_cb_0", result);
        }).start();
    }

    // ==================== 分享功能 ====================

    @JavascriptInterface
    public String share(String shareData) {
        // Opens the system share chooser with plain text. A non-empty imageUrl is appended on a
        // new line; for example, text hi and imageUrl u send "hi" and "u" on two lines. title is
        // used as the chooser's heading, with a default when it is absent. The call starts the
        // chooser directly on the calling thread.
        Log.d(TAG, "[share] 调用");

        try {
            JSONObject params = new JSONObject(shareData);
            String title = params.optString("title", "分享");
            String text = params.optString("text", "");
            String imageUrl = params.optString("imageUrl", "");

            Log.d(TAG, "[share] title=" + title);

            // 系统分享面板: 文本后附图片链接
            android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(android.content.Intent.EXTRA_TEXT, imageUrl.isEmpty() ? text : text + "\n" + imageUrl);
            activity.startActivity(android.content.Intent.createChooser(send, title));

            // success means the chooser was shown, not that the user shared anything.
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("message", "已打开分享");
            return result.toString();

        } catch (JSONException e) {
            Log.e(TAG, "[share] 参数错误: " + e.getMessage(), e);
            // JSONObject.put declares JSONException, so building the error reply needs its own
            // try. The fixed literal is the last fallback.
            try {
                JSONObject result = new JSONObject();
                result.put("success", false);
                result.put("message", "参数错误: " + e.getMessage());
                return result.toString();
            } catch (JSONException ex) {
                return "{\"success\":false,\"message\":\"参数错误\"}";
            }
        }
    }

    // ==================== 保存图片(带水印) ====================

    @JavascriptInterface
    public String saveImageWithWatermark(String paramsJson, String callbackId) {
        // Downloads imageUrl, draws the watermark text on it, and stores it through MediaStore,
        // all on a new thread. The outcome is sent under the caller's callbackId. The return value
        // only confirms the start, or reports an early failure such as a missing URL, a pending
        // permission request or bad JSON.
        Log.d(TAG, "[saveImageWithWatermark] 调用: " + paramsJson);

        try {
            if (activity == null) {
                Log.e(TAG, "[saveImageWithWatermark] activity为空");
                return "{\"success\":false,\"message\":\"Activity为空\"}";
            }

            JSONObject params = new JSONObject(paramsJson);
            String url = params.optString("imageUrl", "");
            // When watermarkText is absent, the fixed default text AI生成 is drawn.
            String watermark = params.optString("watermarkText", "AI生成");

            if (url.isEmpty()) {
                Log.e(TAG, "[saveImageWithWatermark] imageUrl为空");
                return "{\"success\":false,\"message\":\"图片URL不能为空\"}";
            }

            // 检查存储权限
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Only below Android 10 does writing to shared storage need
                // WRITE_EXTERNAL_STORAGE. When the permission is missing, it is requested with
                // request code 1002 and the save is abandoned. JavaScript has to call again after
                // the user grants it, because nothing here waits for the answer.
                if (androidx.core.content.ContextCompat.checkSelfPermission(
                        activity,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != android.content.pm.PackageManager.PERMISSION_GRANTED) {

                    Log.w(TAG, "[saveImageWithWatermark] 存储权限未授予,请求权限");
                    androidx.core.app.ActivityCompat.requestPermissions(
                        activity,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1002
                    );

                    // The failure goes out both as a callback and as the return value. When the
                    // call came through callMethod, callbackId therefore receives it twice.
                    if (webView != null) {
                        String jsCode = String.format(
                            "window.JSBridge.receiveNativeCallback(%s, " +
                            "{\"success\":false,\"message\":\"正在请求存储权限,请允许后重试\"}, null)",
                            JSONObject.quote(callbackId)
                        );
                        webView.post(() -> webView.evaluateJavascript(jsCode, null));
                    }

                    return "{\"success\":false,\"message\":\"请求权限中...\"}";
                }
            }

            // 在子线程中下载和处理图片
            new Thread(() -> {
                try {
                    // Connect timeout is 15 seconds and read timeout is 30 seconds; only HTTP 200
                    // continues to decoding.
                    Log.d(TAG, "[saveImageWithWatermark] 开始下载图片: " + url);

                    // 下载图片
                    java.net.URL imageUrl = new java.net.URL(url);
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) imageUrl.openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    conn.connect();

                    // A second getResponseCode call returns the stored status without making a new
                    // request.
                    if (conn.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) {
                        String errorMsg = "图片下载失败: HTTP " + conn.getResponseCode();
                        Log.e(TAG, "[saveImageWithWatermark] " + errorMsg);

                        if (webView != null) {
                            String jsCode = String.format(
                                "window.JSBridge.receiveNativeCallback(%s, " +
                                "{\"success\":false,\"message\":%s}, null)",
                                JSONObject.quote(callbackId), JSONObject.quote(errorMsg)
                            );
                            webView.post(() -> webView.evaluateJavascript(jsCode, null));
                        }
                        return;
                    }

                    // 读取图片数据
                    java.io.InputStream input = conn.getInputStream();
                    // decodeStream returns null for data that is not a decodable image, which the
                    // next check reports.
                    android.graphics.Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    conn.disconnect();

                    if (bitmap == null) {
                        Log.e(TAG, "[saveImageWithWatermark] 图片解码失败");

                        if (webView != null) {
                            String errorMsg = "图片解码失败";
                            String jsCode = String.format(
                                "window.JSBridge.receiveNativeCallback(%s, " +
                                "{\"success\":false,\"message\":%s}, null)",
                                JSONObject.quote(callbackId), JSONObject.quote(errorMsg)
                            );
                            webView.post(() -> webView.evaluateJavascript(jsCode, null));
                        }
                        return;
                    }

                    // 添加水印
                    android.graphics.Bitmap watermarkedBitmap = addWatermark(bitmap, watermark);

                    // 保存到相册
                    String path = saveBitmapToGallery(watermarkedBitmap);
                    // saveBitmapToGallery signals failure with an empty string. Throwing here
                    // reuses the catch below to report it.
                    if (path.isEmpty()) {
                        throw new java.io.IOException("保存到相册失败");
                    }

                    // 通知前端成功
                    if (webView != null) {
                        // path is the new MediaStore content URI as a string.
                        String jsCode = String.format(
                            "window.JSBridge.receiveNativeCallback(%s, " +
                            "{\"success\":true,\"message\":\"保存成功\",\"path\":%s}, null)",
                            JSONObject.quote(callbackId), JSONObject.quote(path)
                        );
                        webView.post(() -> webView.evaluateJavascript(jsCode, null));
                    }

                    Log.d(TAG, "[saveImageWithWatermark] 成功: " + path);

                } catch (Exception e) {
                    Log.e(TAG, "[saveImageWithWatermark] 错误: " + e.getMessage(), e);

                    if (webView != null) {
                        String jsCode = String.format(
                            "window.JSBridge.receiveNativeCallback(%s, " +
                            "{\"success\":false,\"message\":%s}, null)",
                            JSONObject.quote(callbackId), JSONObject.quote(e.getMessage())
                        );
                        webView.post(() -> webView.evaluateJavascript(jsCode, null));
                    }
                }
            }).start();

            // 立即返回接收确认
            return "{\"success\":true,\"message\":\"保存中...\"}";

        } catch (Exception e) {
            Log.e(TAG, "[saveImageWithWatermark] 错误: " + e.getMessage(), e);
            return "{\"success\":false,\"message\":" + JSONObject.quote(e.getMessage()) + "}";
        }
    }

    /**
     * 添加水印到图片
     */
    private android.graphics.Bitmap addWatermark(android.graphics.Bitmap original, String watermarkText) {
        // Copying to a mutable ARGB_8888 bitmap leaves the downloaded bitmap untouched and gives
        // Canvas a bitmap it can draw on. The text is white at alpha 180 of 255 and 40 pixels
        // high.
        android.graphics.Bitmap watermarked = original.copy(
            android.graphics.Bitmap.Config.ARGB_8888, true);

        android.graphics.Canvas canvas = new android.graphics.Canvas(watermarked);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(40);
        paint.setAlpha(180);
        paint.setAntiAlias(true);

        // 绘制水印文字(右下角)
        canvas.drawText(watermarkText,
            watermarked.getWidth() - 200,
            watermarked.getHeight() - 30,
            paint);

        return watermarked;
    }

    /**
     * 保存Bitmap到相册
     */
    private String saveBitmapToGallery(android.graphics.Bitmap bitmap) {
        // Inserts a MediaStore image row named with the current epoch milliseconds, then writes
        // the bitmap into it as JPEG at quality 90. Returns the row's URI as a string, or an empty
        // string when the insert yields null or anything throws.
        try {
            String fileName = "AI_Clothes_" + System.currentTimeMillis() + ".jpg";

            android.content.ContentValues values = new android.content.ContentValues();
            values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            // RELATIVE_PATH is a column from Android 10 on; earlier versions save to the default folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/AI_Clothes");
            }

            // insert returns null when the row cannot be created, which leads to the empty-string
            // result.
            android.content.ContentResolver resolver = activity.getContentResolver();
            android.net.Uri uri = resolver.insert(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (uri != null) {
                java.io.OutputStream os = resolver.openOutputStream(uri);
                if (os != null) {
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, os);
                    os.close();
                }
                return uri.toString();
            }

            return "";

        } catch (Exception e) {
            Log.e(TAG, "[saveBitmapToGallery] 错误: " + e.getMessage(), e);
            return "";
        }
    }

    // ==================== 定位功能 ====================

    @JavascriptInterface
    public String getLocation() {
        // Needs only one of fine or coarse location permission. When both are missing, it requests
        // both with request code 1001 on the UI thread and returns a failure marked
        // permissionRequested. JavaScript must call again after the user answers. Every reply
        // carries latitude and longitude, set to 0.0 on failure.
        Log.d(TAG, "[getLocation] 调用");

        try {
            if (activity == null) {
                Log.e(TAG, "[getLocation] activity为空");
                return "{\"success\":false,\"message\":\"Activity为空\",\"latitude\":0.0,\"longitude\":0.0}";
            }

            // 检查定位权限
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED &&
                androidx.core.content.ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {

                Log.w(TAG, "[getLocation] 定位权限未授予,请求权限");

                // 请求定位权限
                activity.runOnUiThread(() -> {
                    Log.d(TAG, "[getLocation] 请求定位权限...");
                    androidx.core.app.ActivityCompat.requestPermissions(
                        activity,
                        new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        1001
                    );
                });

                // Returned without waiting for the permission dialog's result.
                return "{\"success\":false,\"message\":\"正在请求定位权限\",\"latitude\":0.0,\"longitude\":0.0,\"permissionRequested\":true}";
            }

            // 获取位置
            Log.d(TAG, "[getLocation] 已有权限,开始获取位置");
            return fetchLocation();

        } catch (Exception e) {
            Log.e(TAG, "[getLocation] 错误: " + e.getMessage(), e);
            return "{\"success\":false,\"message\":" + JSONObject.quote("定位异常: " + e.getMessage()) + ",\"latitude\":0.0,\"longitude\":0.0}";
        }
    }

    /**
     * 供内部调用的定位方法
     * 直接返回定位结果,不经过权限检查
     * @return 定位结果JSON字符串
     */
    public String fetchLocationInternal() {
        // Does what getLocation does, minus the permission check and request. Without the
        // @JavascriptInterface annotation, only native code can call it. Without location
        // permission, getLastKnownLocation throws SecurityException, and fetchLocation reports
        // that as a 定位失败 reply.
        Log.d(TAG, "[fetchLocationInternal] 开始获取位置");

        try {
            if (activity == null) {
                Log.e(TAG, "[fetchLocationInternal] activity为空");
                return "{\"success\":false,\"message\":\"Activity为空\",\"latitude\":0.0,\"longitude\":0.0}";
            }

            return fetchLocation();

        } catch (Exception e) {
            Log.e(TAG, "[fetchLocationInternal] 错误: " + e.getMessage(), e);
            return "{\"success\":false,\"message\":" + JSONObject.quote("定位异常: " + e.getMessage()) + ",\"latitude\":0.0,\"longitude\":0.0}";
        }
    }

    /**
     * 实际获取位置信息的方法
     * @return 定位结果JSON字符串
     */
    private String fetchLocation() {
        // Reads only the last cached fix and never asks for a fresh one. GPS is tried first and
        // the network provider second. When neither has a cached fix, the result is the 无法获取位置
        // failure with zero coordinates.
        try {
            android.location.LocationManager locationManager =
                (android.location.LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);

            // 尝试从GPS获取
            android.location.Location location = locationManager.getLastKnownLocation(
                android.location.LocationManager.GPS_PROVIDER);

            // 如果GPS不可用,尝试从网络获取
            if (location == null) {
                location = locationManager.getLastKnownLocation(
                    android.location.LocationManager.NETWORK_PROVIDER);
            }

            if (location != null) {
                JSONObject result = new JSONObject();
                result.put("success", true);
                // Latitude and longitude are stored as JSON numbers in decimal degrees.
                result.put("latitude", location.getLatitude());
                result.put("longitude", location.getLongitude());
                result.put("message", "定位成功");
                Log.d(TAG, "[getLocation] 成功: lat=" + location.getLatitude() +
                      ", lng=" + location.getLongitude());
                return result.toString();
            } else {
                Log.w(TAG, "[getLocation] 无法获取位置");
                return "{\"success\":false,\"message\":\"无法获取位置\",\"latitude\":0.0,\"longitude\":0.0}";
            }

        } catch (Exception e) {
            Log.e(TAG, "[getLocation] 获取位置异常: " + e.getMessage(), e);
            return "{\"success\":false,\"message\":" + JSONObject.quote("定位失败: " + e.getMessage()) + ",\"latitude\":0.0,\"longitude\":0.0}";
        }
    }

    // ==================== 回调机制 ====================

    private void notifyJsCallback(String callbackId, String data) {
        // callbackId is quoted, but data is inserted as-is, so it must be valid JSON text. For
        // example, callbackId x with data {"success":false} produces
        // window.JSBridge.receiveNativeCallback("x", {"success":false}, null). Nothing is sent
        // while webView is null.
        if (webView != null) {
            String jsCode = String.format(
                "window.JSBridge.receiveNativeCallback(%s, %s, null)",
                JSONObject.quote(callbackId), data
            );
            webView.post(() -> webView.evaluateJavascript(jsCode, null));
        }
    }

    // ==================== 通用方法调用 ====================

    @JavascriptInterface
    public void callMethod(String method, String params, String callbackId) {
        // Runs the named method and sends its return value to callbackId as the second argument,
        // with null as the error. openCustomerService, openPaywall and exitApp return nothing, so
        // they reply with the preset {"success":true}. An unknown name replies with a failure
        // object. A thrown exception instead sends null data and the exception message as the
        // third argument.
        Log.d(TAG, "[callMethod] 调用: method=" + method + ", callbackId=" + callbackId);

        try {
            String result = "{\"success\":true}";

            // A null method makes the string switch throw NullPointerException, which is reported
            // through the catch below.
            switch (method) {
                case "getPicture":
                    // The immediate reply goes to callbackId, but the picked image itself arrives
                    // later under 'picture_cb_0'.
                    result = getPicture(params);
                    break;
                case "share":
                    result = share(params);
                    break;
                case "saveImageWithWatermark":
                    result = saveImageWithWatermark(params, callbackId);
                    // Once saving has started, its thread answers callbackId with the outcome.
                    if (new JSONObject(result).optBoolean("success")) {
                        return;
                    }
                    // An early failure, such as an empty URL or a pending permission request,
                    // falls through and is also sent below.
                    break;
                case "getLocation":
                    result = getLocation();
                    break;
                case "requestPayment":
                    // callbackId only gets the 支付处理中 acknowledgement; the payment outcome arrives
                    // later under 'payment_cb_0'.
                    result = requestPayment(params);
                    break;
                case "openCustomerService":
                    openCustomerService(params);
                    break;
                case "openPaywall":
                    openPaywall(params);
                    break;
                case "exitApp":
                    // The callback below is still posted after finishAndRemoveTask has been
                    // called.
                    exitApp();
                    break;
                default:
                    Log.w(TAG, "[callMethod] 未知方法: " + method);
                    result = "{\"success\":false,\"message\":" + JSONObject.quote("Unknown method: " + method) + "}";
                    break;
            }

            // 通知JS回调
            if (webView != null) {
                // result is inserted unquoted, so every branch must leave valid JSON text in it.
                String jsCode = "window.JSBridge.receiveNativeCallback(" +
                    JSONObject.quote(callbackId) + ", " + result + ", null)";
                webView.post(() -> webView.evaluateJavascript(jsCode, null));
            } else {
                Log.w(TAG, "[callMethod] webView为空,无法回调");
            }

        } catch (Exception e) {
            Log.e(TAG, "[callMethod] 错误: " + e.getMessage(), e);

            // 通知错误
            if (webView != null) {
                String errorMsg = e.getMessage();
                // On failure, the data argument is null and the quoted message goes in the third
                // argument.
                String jsCode = "window.JSBridge.receiveNativeCallback(" +
                    JSONObject.quote(callbackId) + ", null, " + JSONObject.quote(errorMsg) + ")";
                webView.post(() -> webView.evaluateJavascript(jsCode, null));
            }
        }
    }

    // ==================== WAP签名生成 ====================

    @JavascriptInterface
    public String generateWapSignature() {
        // Returns JSON with sig, token, userId, ts and nonce, or null when the user is not logged
        // in or any step throws. sig comes from SignatureGenerator.generate using only the token
        // and userId. ts and nonce are produced after it and are not passed to generate here.
        Log.d(TAG, "[generateWapSignature] 调用");

        try {
            // 从内存获取登录数据
            String token = SharedPreferencesManager.getInstance().getUserToken();
            int userId = SharedPreferencesManager.getInstance().getUserId();

            // 检查是否已登录
            if (token == null || token.isEmpty() || userId <= 0) {
                Log.w(TAG, "[generateWapSignature] 未登录");
                return null;
            }

            // 使用签名生成器生成签名
            String sig = com.syvovio.app.security.SignatureGenerator.generate(token, userId);

            // 生成时间戳和随机数
            long ts = System.currentTimeMillis();
            String nonce = com.syvovio.app.security.SignatureGenerator.generateNonce();

            // 构建返回JSON
            JSONObject resultJson = new JSONObject();
            resultJson.put("sig", sig);
            resultJson.put("token", token);
            resultJson.put("userId", userId);
            resultJson.put("ts", ts);
            resultJson.put("nonce", nonce);

            Log.d(TAG, "[generateWapSignature] 成功: userId=" + userId);
            return resultJson.toString();

        } catch (Exception e) {
            Log.e(TAG, "[generateWapSignature] 错误: " + e.getMessage(), e);
            return null;
        }
    }

    // ==================== 应用控制 ====================

    @JavascriptInterface
    public void exitApp() {
        // finishAndRemoveTask ends the Activity and removes its task from the recent apps list.
        // Without an Activity, the call is only logged.
        Log.d(TAG, "[exitApp] 调用 - 账号注销,退出应用");
        if (activity != null) {
            activity.finishAndRemoveTask();
            Log.d(TAG, "[exitApp] 已成功退出应用");
        } else {
            Log.w(TAG, "[exitApp] activity为空,无法退出");
        }
    }

    // ==================== 打开客服页面 ====================

    @JavascriptInterface
    public void openCustomerService(String params) {
        // Opens CustomerServiceWebViewActivity and copies only the non-empty fields into intent
        // extras. optString turns a numeric userId such as 5 into the text "5", so every extra is
        // a string. Failures, including bad JSON, are only logged, and nothing is returned to
        // JavaScript.
        Log.d(TAG, "[openCustomerService] 调用: " + params);

        try {
            if (activity == null) {
                Log.e(TAG, "[openCustomerService] activity为空");
                return;
            }

            JSONObject paramsObj = new JSONObject(params);
            String pageType = paramsObj.optString("pageType", "");
            String token = paramsObj.optString("token", "");
            String userId = paramsObj.optString("userId", "");
            String feedbackUrl = paramsObj.optString("feedbackUrl", "");

            Log.d(TAG, "[openCustomerService] pageType=" + pageType + ", userId=" + userId);

            // 启动客服WebView页面
            android.content.Intent intent = new android.content.Intent(activity,
                com.syvovio.app.webview.CustomerServiceWebViewActivity.class);
            if (!pageType.isEmpty()) {
                intent.putExtra("pageType", pageType);
            }
            if (!token.isEmpty()) {
                intent.putExtra("token", token);
            }
            if (!userId.isEmpty()) {
                intent.putExtra("userId", userId);
            }
            if (!feedbackUrl.isEmpty()) {
                intent.putExtra("feedbackUrl", feedbackUrl);
            }
            activity.startActivity(intent);

            Log.d(TAG, "[openCustomerService] 成功启动客服WebView页面");

        } catch (Exception e) {
            Log.e(TAG, "[openCustomerService] 错误: " + e.getMessage(), e);
        }
    }

    @JavascriptInterface
    public void openPaywall(String params) {
        // Starts PointsPaywallActivity with no extras when paywallType is exactly "getpoint". Any
        // other value, including the default "me", starts SubscribePaywallActivity with
        // paywallType passed as an extra. Failures are only logged and nothing is returned.
        Log.d(TAG, "========== [openPaywall] 原生方法调用开始 ==========");
        Log.d(TAG, "[openPaywall] 参数: " + params);

        try {
            if (activity == null) {
                Log.e(TAG, "[openPaywall] ❌ activity为空,无法启动");
                return;
            }

            JSONObject paramsObj = new JSONObject(params);
            String paywallType = paramsObj.optString("paywallType", "me");

            Log.d(TAG, "[openPaywall] ⚡️ paywallType=" + paywallType);

            // 判断打开哪个Activity
            android.content.Intent intent;
            if ("getpoint".equals(paywallType)) {
                // 打开积分商店
                Log.d(TAG, "[openPaywall] 准备启动PointsPaywallActivity...");
                intent = new android.content.Intent(activity, com.syvovio.app.PointsPaywallActivity.class);
            } else {
                // 打开订阅付费墙
                Log.d(TAG, "[openPaywall] 准备启动SubscribePaywallActivity...");
                intent = new android.content.Intent(activity, com.syvovio.app.SubscribePaywallActivity.class);
                // 传递paywallType参数
                intent.putExtra("paywallType", paywallType);
                Log.d(TAG, "[openPaywall] 传递paywallType=" + paywallType);
            }

            activity.startActivity(intent);

            Log.d(TAG, "[openPaywall] ✅ Activity启动成功");
            Log.d(TAG, "========== [openPaywall] 调用结束 ==========");

        } catch (Exception e) {
            Log.e(TAG, "[openPaywall] ❌ 错误: " + e.getMessage(), e);
        }
    }
}
