/*
 * Appends a fixed app name, company name and support email as query parameters to legal-document
 * URLs. The three public build methods all delegate to buildUrlWithParams. That method takes the
 * values from getAppInfo, UTF-8 form-encodes each one with encode, and joins them with "?" or "&"
 * depending on whether the base URL already has a query.
 */
package com.syvovio.app.webview;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 原生WebView模块的URL构建工具类
 * 为法律协议模块（隐私政策、用户协议、会员服务协议）提供参数注入
 */
public class UrlBuilder {

    /**
     * 构建隐私政策URL
     */
    public static String buildPrivacyUrl(Context context, String baseUrl) {
        return buildUrlWithParams(context, baseUrl);
    }

    /**
     * 构建用户协议URL
     */
    public static String buildAgreementUrl(Context context, String baseUrl) {
        return buildUrlWithParams(context, baseUrl);
    }

    /**
     * 构建会员服务协议URL
     */
    public static String buildMembershipServiceUrl(Context context, String baseUrl) {
        return buildUrlWithParams(context, baseUrl);
    }

    /**
     * 在baseUrl基础上追加参数
     */
    public static String buildUrlWithParams(Context context, String baseUrl) {
        // A null or empty base URL is returned unchanged, so callers can get null back.
        if (TextUtils.isEmpty(baseUrl)) return baseUrl;

        // Every value goes through encode, so Chinese characters become UTF-8 percent escapes and
        // spaces become "+".
        AppInfo info = getAppInfo(context);

        // URL编码中文参数
        String encodedAppName = encode(info.appName);
        String encodedCompanyName = encode(info.companyName);
        String encodedAppEmail = encode(info.appEmail);

        StringBuilder sb = new StringBuilder(baseUrl);
        if (baseUrl.contains("?")) {
            sb.append("&");
        } else {
            sb.append("?");
        }
        sb.append("appname=").append(encodedAppName);
        sb.append("&companyname=").append(encodedCompanyName);
        sb.append("&appemail=").append(encodedAppEmail);

        return sb.toString();
    }

    /**
     * 获取应用信息
     */
    private static AppInfo getAppInfo(Context context) {
        // 使用当前应用的固定信息
        String appName = "每日穿衣搭配助手";
        String companyName = "Example Co.";
        String appEmail = "support@clothes-help.example";

        // Each call builds a new holder with the same constant values.
        return new AppInfo(appName, companyName, appEmail);
    }

    /**
     * 应用信息内部类
     */
    private static class AppInfo {
        String appName;
        String companyName;
        String appEmail;

        AppInfo(String appName, String companyName, String appEmail) {
            this.appName = appName;
            this.companyName = companyName;
            this.appEmail = appEmail;
        }
    }

    /**
     * URL编码工具方法
     */
    private static String encode(String value) {
        // A null or empty value becomes "", which leaves the key present with no value. If UTF-8
        // were unsupported, the raw value would be returned.
        if (TextUtils.isEmpty(value)) return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
