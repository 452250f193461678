/*
 * Handles the app's account requests: silent device login, user-info lookup, sending a phone
 * verification code and binding the number, all against one base URL. Each public call submits its
 * work to one shared single-thread executor, so requests run one at a time in the order they were
 * submitted. Each result is posted back to the main looper through a callback, and a null callback
 * is ignored. Every request goes through postJson or getJson, which add the same fixed headers
 * plus a Bearer token when SharedPreferencesManager holds one. Only silent login retries, and its
 * device ID comes from ANDROID_ID or a saved random fallback.
 */
package com.syvovio.app.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.syvovio.app.utils.SharedPreferencesManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Only reachable through getInstance, so the whole process shares one executor and one main-thread
 * Handler.
 */
public class PublicApiService {
    private static final String TAG = "PublicApiService";
    private static final String BASE_URL = "https://api.service.example/";
    /**
     * Used for both the connect timeout and the read timeout, so each of those phases may wait up
     * to 15000 ms.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Login retryCount runs from 0 to 3, so a login gets at most four attempts; the same cap
     * limits ANDROID_ID re-reads.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Slept on the executor thread itself, so every request queued behind a failing login waits at
     * least this long per retry.
     */
    private static final long RETRY_DELAY_MS = 1000;

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static PublicApiService instance;
    private final ExecutorService executor;
    private final Handler mainHandler;

    private PublicApiService() {
        // With a single worker thread, a login, a user-info call and a bind request issued
        // together run strictly one after another.
        executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper so callbacks may touch UI directly.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Synchronized so that two threads calling at first use cannot create two executors.
     */
    public static synchronized PublicApiService getInstance() {
        if (instance == null) {
            instance = new PublicApiService();
        }
        return instance;
    }

    public interface SilentLoginCallback {
        void onSuccess(LoginResult result);
        void onError(String error);
    }

    /**
     * Only built when the body has code 0 and a data object, so success is true whenever it
     * reaches onSuccess; failures go through onError instead.
     */
    public static class LoginResult {
        public boolean success;
        public int userId;
        public String accessToken;
        public int telnumType;
        public boolean phoneBinded;
    }

    /**
     * Returns at once; the request runs on the executor, starting with retryCount 0.
     */
    public void silentLogin(Context context, SilentLoginCallback callback) {
        silentLoginWithRetry(context, callback, 0);
    }
    
    /**
     * 带重试的静默登录
     */
    private void silentLoginWithRetry(Context context, SilentLoginCallback callback, int retryCount) {
        // A retry calls this method again from the worker thread, which only queues a new task.
        // Because the executor has one thread, that task starts after the current one returns and
        // after any task already waiting.
        executor.execute(() -> {
            try {
                // 获取设备ID，带重试机制
                String distinctId = getDeviceIdWithRetry(context, retryCount);
                
                // 如果仍然为空，生成备用ID
                if (distinctId == null || distinctId.isEmpty()) {
                    // Keeps the udid non-empty, so the request is never sent without a device
                    // identifier.
                    distinctId = generateFallbackDeviceId();
                }
                
                Log.d(TAG, "静默登录请求 - distinctId=" + distinctId + ", retryCount=" + retryCount);

                JSONObject requestBody = new JSONObject();
                requestBody.put("udid", distinctId);
                // "model" is always sent as 0.
                requestBody.put("model", 0);

                // An HTTP status of 400 or above makes postJson throw, which lands in the catch
                // block below and is retried whatever the status was.
                String response = postJson(BASE_URL + "app-api/member/szkjApp/user/login", requestBody.toString());

                JSONObject jsonResponse = new JSONObject(response);
                // Yields -1 when "code" is missing or not numeric, and shouldRetry treats -1 as
                // retryable.
                int code = jsonResponse.optInt("code", -1);

                if (code == 0) {
                    Log.d(TAG, "[登录接口返回] code=0 成功");
                    
                    JSONObject data = jsonResponse.optJSONObject("data");
                    if (data != null) {
                        int userId = data.optInt("userId", 0);
                        String accessToken = data.optString("accessToken", "");
                        // Defaults to -1 when the field is absent, so a maintainer can tell "not
                        // sent" from a real value.
                        int telnumType = data.optInt("telnumType", -1);
                        int phoneBinded = data.optInt("phoneBinded", 0);

                        Log.d(TAG, "[登录接口返回] userId=" + userId);
                        Log.d(TAG, "[登录接口返回] telnumType=" + telnumType);
                        Log.d(TAG, "[登录接口返回] phoneBinded=" + phoneBinded);
                        // Only the token length is logged, not the token.
                        Log.d(TAG, "[登录接口返回] accessToken长度=" + (accessToken != null ? accessToken.length() : 0));

                        LoginResult result = new LoginResult();
                        result.success = true;
                        result.userId = userId;
                        result.accessToken = accessToken;
                        result.telnumType = telnumType;
                        // The server sends an int; only exactly 1 becomes true, so 0, 2 or a
                        // missing field all mean not bound.
                        result.phoneBinded = phoneBinded == 1;

                        sendSuccess(callback, result);
                    } else {
                        Log.e(TAG, "[登录接口返回] data为空，登录数据解析失败");
                        sendError(callback, "登录数据解析失败");
                    }
                } else {
                    // Falls back to the generic login-failed text when the server sends no msg.
                    String msg = jsonResponse.optString("msg", "登录失败");
                    Log.e(TAG, "[登录接口返回] code=" + code + ", msg=" + msg);
                    Log.e(TAG, "[登录接口返回] 原始响应: " + response);
                    
                    // 如果可以重试，且重试次数未达上限
                    if (shouldRetry(code) && retryCount < MAX_RETRY_COUNT) {
                        Log.w(TAG, "静默登录失败，准备重试: " + msg + " (重试 " + (retryCount + 1) + "/" + MAX_RETRY_COUNT + ")");
                        
                        // 延迟后重试
                        try {
                            Thread.sleep(RETRY_DELAY_MS);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag; the retry is still queued afterwards.
                            Thread.currentThread().interrupt();
                        }
                        
                        silentLoginWithRetry(context, callback, retryCount + 1);
                    } else {
                        sendError(callback, msg);
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "静默登录异常", e);
                
                // 如果可以重试
                if (retryCount < MAX_RETRY_COUNT) {
                    Log.w(TAG, "静默登录异常，准备重试 (重试 " + (retryCount + 1) + "/" + MAX_RETRY_COUNT + ")");
                    
                    // 延迟后重试
                    try {
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                    
                    silentLoginWithRetry(context, callback, retryCount + 1);
                } else {
                    sendError(callback, "网络异常: " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * 获取设备ID，带重试机制
     */
    private String getDeviceIdWithRetry(Context context, int retryCount) {
        // Re-reads the ID recursively until it is non-empty. Recursion depth is at most
        // MAX_RETRY_COUNT minus the starting count, and each extra read waits 100 ms first, up to
        // 300 ms in total when starting at 0.
        String deviceId = getDeviceId(context);
        
        // 如果设备ID有效，直接返回
        if (deviceId != null && !deviceId.isEmpty()) {
            return deviceId;
        }
        
        // 如果无效且还有重试机会，延迟后重试
        if (retryCount < MAX_RETRY_COUNT) {
            try {
                Thread.sleep(100); // 短暂延迟
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return getDeviceIdWithRetry(context, retryCount + 1);
        }
        
        // Can only be null or empty here, and the caller then substitutes the fallback ID.
        return deviceId;
    }
    
    /**
     * 生成备用设备ID
     */
    private String generateFallbackDeviceId() {
        // A random value is made once and saved, so a device without a usable AndroidID sends
        // the same udid on every attempt and every login.
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        String deviceId = prefs.getFallbackDeviceId();
        // An empty stored value means that no fallback has been saved yet.
        if (deviceId.isEmpty()) {
            // Yields "AUTO_" followed by a 36-character random UUID, 41 characters in all.
            deviceId = "AUTO_" + UUID.randomUUID().toString();
            prefs.saveFallbackDeviceId(deviceId);
        }
        return deviceId;
    }

    /**
     * Three cases resolve to the persisted fallback: a null context, an unusable ANDROID_ID, and
     * any exception while reading it.
     */
    private String getDeviceId(Context context) {
        try {
            if (context == null) {
                Log.e(TAG, "[getDeviceId] context 为空，无法获取设备ID");
                return generateFallbackDeviceId();
            }
            String androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
            );
            Log.d(TAG, "[getDeviceId] 原始 AndroidID: " + androidId);
            // Null, empty and this one fixed literal are all treated as unusable and replaced by
            // the fallback ID.
            if (androidId == null || androidId.isEmpty() || androidId.equals("9774d56d682e549c")) {
                androidId = generateFallbackDeviceId();
                Log.d(TAG, "[getDeviceId] AndroidID 无效，使用备用ID: " + androidId);
            }
            return androidId;
        } catch (Exception e) {
            Log.e(TAG, "[getDeviceId] 获取设备ID异常: " + e.getMessage(), e);
            return generateFallbackDeviceId();
        }
    }

    /**
     * Sends jsonBody as UTF-8 in a POST and returns the whole response body as one string; any
     * status of 400 or above becomes an IOException.
     */
    private String postJson(String urlString, String jsonBody) throws IOException {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        StringBuilder response = new StringBuilder();

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            // 添加必需的HTTP头
            connection.setRequestProperty("appCode", "1026");
            connection.setRequestProperty("apkCode", "1003");
            connection.setRequestProperty("channelCode", "default");
            connection.setRequestProperty("areaCode", "default");
            connection.setRequestProperty("language", Locale.getDefault().getLanguage());
            // 添加Authorization header（从SharedPreferences获取token）
            String userToken = SharedPreferencesManager.getInstance().getUserToken();
            if (userToken != null && !userToken.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + userToken);
                Log.d(TAG, "[HTTP HEADERS] 已添加Authorization header, token长度:" + userToken.length());
            } else {
                Log.w(TAG, "[HTTP HEADERS] userToken为空，无法添加Authorization header");
            }
            Log.d(TAG, "[HTTP HEADERS] appCode:1026, apkCode:1003, channelCode:default, areaCode:default, language:" + Locale.getDefault().getLanguage());
            // Needed before getOutputStream can be used to write the request body.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);

            Log.d(TAG, "[HTTP POST] URL: " + urlString);
            Log.d(TAG, "[HTTP REQUEST] Body长度: " + jsonBody.length());

            // Closing the stream here finishes the body before getResponseCode sends the request
            // and waits for the reply.
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = jsonBody.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            int responseCode = connection.getResponseCode();
            // For 400 and above the error stream is read, so the server's message ends up in the
            // IOException text.
            reader = new BufferedReader(
                new InputStreamReader(
                    responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream(),
                    StandardCharsets.UTF_8
                )
            );

            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line breaks, so a multi-line body is joined into one line, which
                // is harmless for JSON.
                response.append(line);
            }

            Log.d(TAG, "[HTTP RESPONSE] Code: " + responseCode + ", Body长度: " + response.length());

            if (responseCode >= 400) {
                // Thrown only after the body has been read, so callers see both the status and the
                // server text, e.g. "HTTP 502: ...".
                throw new IOException("HTTP " + responseCode + ": " + response.toString());
            }

            return response.toString();

        } finally {
            // Runs on both the success path and the exception path, closing the reader before the
            // connection is released.
            if (reader != null) {
                reader.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendSuccess(SilentLoginCallback callback, LoginResult result) {
        // The null check runs inside the posted task, on the main thread, so a null callback only
        // drops the result.
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onSuccess(result);
            }
        });
    }

    private void sendError(SilentLoginCallback callback, String error) {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onError(error);
            }
        });
    }

    // ==================== 获取用户信息接口 ====================

    public interface UserInfoCallback {
        void onSuccess(UserInfoResult result);
        void onError(String error);
    }

    public static class UserInfoResult {
        public boolean success;
        public int userId;
        public String tel;
        public String nickname;
        public String avatar;
    }

    /**
     * Makes a single attempt with no retry; every failure is reported once through onError.
     */
    public void getUserInfo(UserInfoCallback callback) {
        Log.d(TAG, "[获取用户信息] 开始调用API");

        executor.execute(() -> {
            try {
                String response = getJson(BASE_URL + "app-api/member/szkjApp/user/userInfo");

                JSONObject jsonResponse = new JSONObject(response);
                int code = jsonResponse.optInt("code", -1);
                String msg = jsonResponse.optString("msg", "");

                Log.d(TAG, "[获取用户信息] 响应 - code:" + code + ", msg:" + msg);
                Log.d(TAG, "[获取用户信息] 响应体: " + response);

                // Code 0 counts as success even without a data object; the fields then keep their
                // defaults of 0 and null.
                if (code == 0) {
                    Log.d(TAG, "[获取用户信息] 成功");
                    JSONObject data = jsonResponse.optJSONObject("data");

                    UserInfoResult result = new UserInfoResult();
                    result.success = true;

                    if (data != null) {
                        // The user id is read from "id" here, whereas the login reply uses
                        // "userId".
                        result.userId = data.optInt("id", 0);
                        result.tel = data.optString("tel", "");
                        result.nickname = data.optString("nickname", "");
                        result.avatar = data.optString("avatar", "");

                        Log.d(TAG, "[获取用户信息] userId:" + result.userId);
                        Log.d(TAG, "[获取用户信息] tel:" + (result.tel != null && !result.tel.isEmpty() ? "已绑定-" + result.tel : "未绑定"));
                        Log.d(TAG, "[获取用户信息] nickname:" + result.nickname);
                    }

                    sendUserInfoSuccess(callback, result);
                } else {
                    Log.e(TAG, "[获取用户信息] 失败 - code:" + code + ", msg:" + msg);
                    sendUserInfoError(callback, msg);
                }

            } catch (Exception e) {
                Log.e(TAG, "[获取用户信息] 异常", e);
                sendUserInfoError(callback, "网络异常: " + e.getMessage());
            }
        });
    }

    /**
     * Works like postJson but sends a GET with no body, so setDoOutput is not called; it also logs
     * the full response body.
     */
    private String getJson(String urlString) throws IOException {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        StringBuilder response = new StringBuilder();

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            // 添加必需的HTTP头
            connection.setRequestProperty("appCode", "1026");
            connection.setRequestProperty("apkCode", "1003");
            connection.setRequestProperty("channelCode", "default");
            connection.setRequestProperty("areaCode", "default");
            connection.setRequestProperty("language", Locale.getDefault().getLanguage());
            // 添加Authorization header（从SharedPreferences获取token）
            String userToken = SharedPreferencesManager.getInstance().getUserToken();
            Log.d(TAG, "[HTTP GET] 获取到的userToken: " + (userToken != null ? "长度=" + userToken.length() : "null"));
            if (userToken != null && !userToken.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + userToken);
                Log.d(TAG, "[HTTP GET] 已添加Authorization header, token长度:" + userToken.length());
            } else {
                Log.w(TAG, "[HTTP GET] userToken为空，无法添加Authorization header");
            }
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);

            Log.d(TAG, "[HTTP GET] URL: " + urlString);

            int responseCode = connection.getResponseCode();
            reader = new BufferedReader(
                new InputStreamReader(
                    responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream(),
                    StandardCharsets.UTF_8
                )
            );

            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }

            // Unlike postJson, this logs the whole body rather than only its length.
            Log.d(TAG, "[HTTP RESPONSE] Code: " + responseCode + ", Body: " + response.toString());

            if (responseCode >= 400) {
                throw new IOException("HTTP " + responseCode + ": " + response.toString());
            }

            return response.toString();

        } finally {
            if (reader != null) {
                reader.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendUserInfoSuccess(UserInfoCallback callback, UserInfoResult result) {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onSuccess(result);
            }
        });
    }

    private void sendUserInfoError(UserInfoCallback callback, String error) {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onError(error);
            }
        });
    }

    // ==================== 手机号绑定接口 ====================

    /**
     * 发送验证码回调
     */
    public interface SendCodeCallback {
        void onSuccess();
        void onError(String error);
    }

    /**
     * 绑定手机号回调
     */
    public interface BindPhoneCallback {
        void onSuccess(boolean bindSuccess);
        void onError(String error);
    }

    /**
     * 发送验证码
     *
     * @param phoneNumber 手机号
     * @param callback 回调
     */
    public void sendVerificationCode(String phoneNumber, SendCodeCallback callback) {
        // Posts to the same endpoint as bindPhoneNumber; type 1 asks for a code and type 2 submits
        // one.
        Log.d(TAG, "[发送验证码] 开始调用API");
        Log.d(TAG, "[发送验证码] 请求参数 - phoneNumber:" + phoneNumber);

        executor.execute(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("type", 1);
                requestBody.put("tel", phoneNumber);

                Log.d(TAG, "[发送验证码] 请求体: " + requestBody.toString());

                String response = postJson(BASE_URL + "app-api/member/szkjApp/user/userTel", requestBody.toString());
                JSONObject jsonResponse = new JSONObject(response);
                int code = jsonResponse.optInt("code", -1);
                String msg = jsonResponse.optString("msg", "");

                Log.d(TAG, "[发送验证码] 响应 - code:" + code + ", msg:" + msg);
                Log.d(TAG, "[发送验证码] 响应体: " + response);

                if (code == 0) {
                    Log.d(TAG, "[发送验证码] 成功");
                    sendCodeSuccess(callback);
                } else {
                    Log.e(TAG, "[发送验证码] 失败 - code:" + code + ", msg:" + msg);
                    sendCodeError(callback, msg);
                }

            } catch (Exception e) {
                Log.e(TAG, "[发送验证码] 异常", e);
                sendCodeError(callback, "网络异常: " + e.getMessage());
            }
        });
    }

    /**
     * 绑定手机号
     *
     * @param phoneNumber 手机号
     * @param verificationCode 验证码
     * @param callback 回调
     */
    public void bindPhoneNumber(String phoneNumber, String verificationCode, BindPhoneCallback callback) {
        Log.d(TAG, "[绑定手机号] 开始调用API");
        Log.d(TAG, "[绑定手机号] 请求参数 - phoneNumber:" + phoneNumber);

        executor.execute(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                // Type 2 sends the code entered by the user together with the number.
                requestBody.put("type", 2);
                requestBody.put("tel", phoneNumber);
                requestBody.put("code", verificationCode);

                String response = postJson(BASE_URL + "app-api/member/szkjApp/user/userTel", requestBody.toString());
                JSONObject jsonResponse = new JSONObject(response);
                int code = jsonResponse.optInt("code", -1);
                String msg = jsonResponse.optString("msg", "");

                Log.d(TAG, "[绑定手机号] 响应 - code:" + code + ", msg:" + msg);
                Log.d(TAG, "[绑定手机号] 响应体: " + response);

                if (code == 0) {
                    Log.d(TAG, "[绑定手机号] 成功");
                    // onSuccess always receives true; any failure goes through onError instead.
                    sendBindSuccess(callback, true);
                } else {
                    String displayMsg = msg;
                    // The check ignores case. Example: "Invalid verification code" contains
                    // "invalid" and is shown as the verification-code-error text, while "Phone
                    // already bound" is passed through unchanged. The raw msg is still logged.
                    if (msg.toLowerCase().contains("code") || msg.toLowerCase().contains("invalid")) {
                        displayMsg = "验证码错误";
                    }
                    Log.e(TAG, "[绑定手机号] 失败 - code:" + code + ", msg:" + msg + ", 显示:" + displayMsg);
                    sendBindError(callback, displayMsg);
                }

            } catch (Exception e) {
                Log.e(TAG, "[绑定手机号] 异常", e);
                sendBindError(callback, "网络异常: " + e.getMessage());
            }
        });
    }

    private void sendCodeSuccess(SendCodeCallback callback) {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onSuccess();
            }
        });
    }

    private void sendCodeError(SendCodeCallback callback, String error) {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onError(error);
            }
        });
    }

    private void sendBindSuccess(BindPhoneCallback callback, boolean bindSuccess) {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onSuccess(bindSuccess);
            }
        });
    }

    private void sendBindError(BindPhoneCallback callback, String error) {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onError(error);
            }
        });
    }
    
    /**
     * 判断错误码是否应该重试
     * @param code 错误码
     * @return 是否应该重试
     */
    private boolean shouldRetry(int code) {
        // Only applies to the "code" field in the body: -1 (missing or non-numeric) and 500, 502,
        // 503 and 504 are retried, while codes such as 400 or 501 are not. HTTP status failures
        // take the exception path instead.
        return code == -1 || code == 500 || code == 502 || code == 503 || code == 504;
    }
}
