/*
 * Keeps app state in one private SharedPreferences file through a process-wide instance that init
 * creates; getInstance returns null until init has run, and each later init replaces the instance.
 * Writes use apply, so the in-memory values change at once and reach disk in the background.
 * Missing keys read as defaults: false, an empty string, 0 for userId and -1 for telnumType.
 */
package com.syvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储管理
 * 隐私协议状态、备用设备ID与登录数据（token、userId、telnumType、phoneBinded）保存在 SharedPreferences 中，跨启动保留
 */
public class SharedPreferencesManager {
    private static final String PREFS_NAME = "app_prefs";
    private static final String KEY_PRIVACY_AGREED = "privacy_agreed";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_TELNUM_TYPE = "telnum_type";
    private static final String KEY_PHONE_BINDED = "phone_binded";
    private static final String KEY_FALLBACK_DEVICE_ID = "fallback_device_id";

    private static SharedPreferencesManager instance;
    private final SharedPreferences prefs;

    private SharedPreferencesManager(Context context) {
        // Using the application context keeps the instance from holding on to whichever activity
        // called init.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        instance = new SharedPreferencesManager(context);
    }

    public static SharedPreferencesManager getInstance() {
        return instance;
    }

    public boolean needShowPrivacyAgreement() {
        return !prefs.getBoolean(KEY_PRIVACY_AGREED, false);
    }

    public void savePrivacyAgreed(boolean agreed) {
        prefs.edit().putBoolean(KEY_PRIVACY_AGREED, agreed).apply();
    }

    /**
     * A token counts as valid only when it is non-empty; nothing here checks it with the server.
     */
    public boolean hasValidToken() {
        return !getUserToken().isEmpty();
    }

    public void saveUserToken(String token) {
        prefs.edit().putString(KEY_USER_TOKEN, token).apply();
    }

    public String getUserToken() {
        String token = prefs.getString(KEY_USER_TOKEN, "");
        // The null check guarantees a non-null result for callers such as hasValidToken.
        return token != null ? token : "";
    }

    public void saveUserId(int userId) {
        prefs.edit().putInt(KEY_USER_ID, userId).apply();
    }

    public int getUserId() {
        return prefs.getInt(KEY_USER_ID, 0);
    }

    public void saveTelnumType(int telnumType) {
        prefs.edit().putInt(KEY_TELNUM_TYPE, telnumType).apply();
    }

    public int getTelnumType() {
        // The -1 default lets callers tell a never-stored type apart from a stored 0 or 1.
        return prefs.getInt(KEY_TELNUM_TYPE, -1);
    }

    public void savePhoneBinded(boolean phoneBinded) {
        prefs.edit().putBoolean(KEY_PHONE_BINDED, phoneBinded).apply();
    }

    public boolean isPhoneBinded() {
        return prefs.getBoolean(KEY_PHONE_BINDED, false);
    }

    public String getFallbackDeviceId() {
        return prefs.getString(KEY_FALLBACK_DEVICE_ID, "");
    }

    public void saveFallbackDeviceId(String deviceId) {
        prefs.edit().putString(KEY_FALLBACK_DEVICE_ID, deviceId).apply();
    }

    /**
     * 清除登录数据（隐私协议状态与备用设备ID保留）
     */
    public void clearUserData() {
        prefs.edit().remove(KEY_USER_TOKEN).remove(KEY_USER_ID)
                .remove(KEY_TELNUM_TYPE).remove(KEY_PHONE_BINDED).apply();
    }

    /**
     * clear delegates to clearUserData, so it removes exactly the same keys.
     */
    public void clear() {
        clearUserData();
    }
}
