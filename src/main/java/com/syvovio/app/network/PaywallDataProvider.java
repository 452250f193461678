/*
 * Keeps a process-wide cache of paywall goods fetched from a remote endpoint. refreshData sends a
 * GET with a bearer token and channel headers on a new thread. It reads the body only on HTTP 200
 * and passes the data object to parseAndCacheData when the JSON code is 0. Parsing builds
 * subscription goods per type, a default list from the first type that has goods, a points list
 * merged across all types, and button texts per type, then publishes them by replacing the fields.
 * Getters read whatever was last published and fall back to the default list or text when a type
 * is unknown.
 */
package com.syvovio.app.network;

import android.util.Log;

import com.syvovio.app.utils.SharedPreferencesManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 支付商品数据提供者
 * 单例模式，缓存商品数据，提供给支付弹窗使用
 */
public class PaywallDataProvider {
    private static final String TAG = "PaywallDataProvider";
    private static final String API_URL = "https://api.shop-backend.example/app-api/product/shopApp/category/payPopList";

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static PaywallDataProvider instance;

    // 仅商品数据
    // A refresh fills new collections and then swaps them in, so readers never see them change.
    private volatile List<GoodsItem> subscribeGoods = new ArrayList<>();
    /**
     * Filled from every type's pointsList in response order, not split by type.
     */
    private volatile List<GoodsItem> pointsGoods = new ArrayList<>();  // 积分商品列表
    /**
     * Keyed by each entry's type string; if a type repeats, the later entry's list replaces the
     * earlier one.
     */
    private volatile Map<String, List<GoodsItem>> subscribeGoodsByType = new HashMap<>(); // 按type缓存订阅商品
    /**
     * Written at the start of every parse, before the list check, so it updates even when the
     * goods stay unchanged; a response without feedbackUrl resets it to "".
     */
    private String feedbackUrl = "";  // 客服反馈链接
    private String subscribeBtnText = "订阅";  // 默认兜底
    /**
     * Holds only types whose subscribe text is non-empty; other types fall back to
     * subscribeBtnText.
     */
    private volatile Map<String, String> subscribeBtnTextByType = new HashMap<>(); // 按type缓存订阅按钮文案

    /**
     * synchronized makes the null check and the creation atomic, so concurrent first callers share
     * one instance.
     */
    public static synchronized PaywallDataProvider getInstance() {
        if (instance == null) {
            instance = new PaywallDataProvider();
        }
        return instance;
    }

    /**
     * 刷新商品数据
     */
    public void refreshData() {
        // Results still update the cache, but no caller is notified.
        refreshData(null);
    }

    /**
     * 刷新商品数据
     * @param callback 刷新完成回调，用于通知调用方数据已更新
     */
    public void refreshData(RefreshCallback callback) {
        // Each call starts a new background thread for the request and parsing. Both callbacks are
        // invoked on that thread, so any UI work must be posted to the main thread. Overlapping
        // calls each replace the cached lists, and the last to finish wins.
        new Thread(() -> {
            // Network, IO and JSON syntax errors all land in the single catch below, which reports
            // them through onError.
            try {
                Log.d(TAG, "[refreshData] ========== 开始调用支付商品接口 ==========");

                String token = SharedPreferencesManager.getInstance().getUserToken();
                Log.d(TAG, "[refreshData] 当前token: " + (token.isEmpty() ? "空" : "已设置"));
                Log.d(TAG, "[refreshData] 请求URL: " + API_URL);

                URL url = new URL(API_URL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json");
                // Sent even when the token is empty, as "Bearer " with nothing after it.
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("tenant-id", "1");
                // 渠道编码请求头
                connection.setRequestProperty("appCode", "1026");
                connection.setRequestProperty("apkCode", "1003");
                connection.setRequestProperty("channelCode", "default");
                connection.setRequestProperty("areaCode", "default");
                // The device's current language is read on each request, so a locale change
                // affects the next refresh.
                connection.setRequestProperty("language", Locale.getDefault().getLanguage());

                Log.d(TAG, "[refreshData] 正在发送请求...");
                Log.d(TAG, "[refreshData] 请求头: appCode=1026, apkCode=1003, channelCode=default, areaCode=default, language=" +
                      Locale.getDefault().getLanguage());

                // getResponseCode performs the request, so every header must be set before this
                // call.
                int responseCode = connection.getResponseCode();
                Log.d(TAG, "[refreshData] 响应码: " + responseCode);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The body is read as UTF-8 only for 200; any other status goes straight to
                    // onError.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            connection.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops line breaks, which in JSON are only whitespace between
                    // tokens.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    Log.d(TAG, "[refreshData] 接口响应: " + response.toString());

                    // 解析JSON
                    JSONObject jsonObject = new JSONObject(response.toString());
                    // A missing code becomes -1 and takes the error branch; only an explicit 0
                    // counts as success.
                    int code = jsonObject.optInt("code", -1);
                    if (code == 0) {
                        // 成功
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            // Parse errors are logged inside parseAndCacheData and not rethrown,
                            // so onSuccess still fires after a failed or skipped parse, which
                            // leaves the goods cached before.
                            parseAndCacheData(data);
                            // Recorded for every code-0 response with data, even when parsing
                            // returned early.
                            lastRefreshTime = System.currentTimeMillis();

                            // 调用成功回调
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        } else {
                            Log.e(TAG, "[refreshData] data字段为空");
                            if (callback != null) callback.onError("data字段为空");
                        }
                    } else {
                        // 接口返回错误
                        String msg = jsonObject.optString("msg", "未知错误");
                        Log.e(TAG, "[refreshData] 接口返回错误: code=" + code + ", msg=" + msg);
                        if (callback != null) callback.onError("接口返回错误: " + msg);
                    }
                } else {
                    Log.e(TAG, "[refreshData] HTTP错误: " + responseCode);
                    if (callback != null) callback.onError("HTTP错误: " + responseCode);
                }

                connection.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "[refreshData] 异常: " + e.getMessage(), e);
                if (callback != null) callback.onError("异常: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Wall-clock milliseconds of the last code-0 response carrying data; 0 until then.
     */
    private long lastRefreshTime = 0;

    /**
     * 解析并缓存数据
     */
    private void parseAndCacheData(JSONObject data) {
        // If an exception occurs partway, for example a list element that is not an object, the
        // swap is skipped and the four collections keep their old contents. feedbackUrl and
        // subscribeBtnText may already hold new values.
        try {
            Log.d(TAG, "[parseAndCacheData] ========== 开始解析商品数据 ==========");
            Log.d(TAG, "[parseAndCacheData] 完整JSON: " + data.toString());

            // 解析客服链接
            feedbackUrl = data.optString("feedbackUrl", "");
            Log.d(TAG, "[parseAndCacheData] feedbackUrl=" + feedbackUrl);

            JSONArray list = data.optJSONArray("list");
            if (list == null || list.length() == 0) {
                Log.w(TAG, "[parseAndCacheData] list数组为空或为空数组,无法解析商品");
                return;
            }
            Log.d(TAG, "[parseAndCacheData] list数组长度: " + list.length());

            // 新建数据（避免重复解析），解析完成后整体替换
            List<GoodsItem> subscribeGoods = new ArrayList<>();
            // These locals shadow the fields; only the this. assignments at the end publish them.
            List<GoodsItem> pointsGoods = new ArrayList<>();
            Map<String, List<GoodsItem>> subscribeGoodsByType = new HashMap<>();
            Map<String, String> subscribeBtnTextByType = new HashMap<>();

            // 逐项打印原始数据
            for (int i = 0; i < list.length(); i++) {
                // This pass only logs; getJSONObject throws here on a non-object entry before
                // anything is parsed.
                JSONObject type = list.getJSONObject(i);
                Log.d(TAG, "[parseAndCacheData] list[" + i + "] 原始JSON: " + type.toString());
            }

            // Example: entries A with an empty list, B with two goods and no subscribe text, and C
            // with one good and subscribe "S". This gives default goods from B, button text "订阅",
            // per-type goods for B and C, and per-type text only for C. So
            // getSubscribeBtnTextByType("B") falls back to "订阅".
            for (int i = 0; i < list.length(); i++) {
                JSONObject type = list.getJSONObject(i);
                // An entry without a type is stored under the key "".
                String typeStr = type.optString("type", "");
                Log.d(TAG, "[parseAndCacheData] 处理type=" + typeStr);

                // 解析当前type的订阅按钮文案并缓存
                String subBtnText = type.optString("subscribe", "");
                if (!subBtnText.isEmpty()) {
                    subscribeBtnTextByType.put(typeStr, subBtnText);
                    Log.d(TAG, "[parseAndCacheData]   subscribe按钮文案[" + typeStr + "]: " + subBtnText);
                }

                // 解析订阅商品列表
                JSONArray subscribeList = type.optJSONArray("list");
                // A type with an absent or empty list adds nothing to the per-type map, so lookups
                // for it return the default goods.
                if (subscribeList != null && subscribeList.length() > 0) {
                    // 按type缓存
                    List<GoodsItem> typeGoods = new ArrayList<>();
                    Log.d(TAG, "[parseAndCacheData]   找到订阅商品列表[type=" + typeStr + "],数量: " + subscribeList.length());
                    for (int j = 0; j < subscribeList.length(); j++) {
                        JSONObject itemObj = subscribeList.getJSONObject(j);
                        GoodsItem item = parseGoodsItem(itemObj);
                        typeGoods.add(item);
                        Log.d(TAG, "[parseAndCacheData]     - 商品" + (j + 1) + ": " + item.name);
                    }
                    subscribeGoodsByType.put(typeStr, typeGoods);

                    // 第一个模块的商品同时填充到subscribeGoods
                    if (subscribeGoods.isEmpty()) {
                        // The per-type list and the default list are separate lists holding the
                        // same GoodsItem objects.
                        subscribeGoods.addAll(typeGoods);
                        // 第一个模块的订阅按钮文案
                        if (!subBtnText.isEmpty()) {
                            // Assigned directly rather than swapped, and only for the first type
                            // with goods; later types never change it.
                            subscribeBtnText = subBtnText;
                        } else {
                            subscribeBtnText = "订阅";
                        }
                    }
                }

                // 解析积分商品列表
                JSONArray pointsList = type.optJSONArray("pointsList");
                if (pointsList != null && pointsList.length() > 0) {
                    Log.d(TAG, "[parseAndCacheData]   找到积分商品列表,数量: " + pointsList.length());
                    for (int j = 0; j < pointsList.length(); j++) {
                        JSONObject itemObj = pointsList.getJSONObject(j);
                        GoodsItem item = parseGoodsItem(itemObj);
                        pointsGoods.add(item);
                        Log.d(TAG, "[parseAndCacheData]     - 商品" + (j + 1) + ": " + item.name);
                    }
                }
            }
            // Each assignment publishes a complete collection; the four are replaced one after
            // another.
            this.subscribeGoods = subscribeGoods;
            this.pointsGoods = pointsGoods;
            this.subscribeGoodsByType = subscribeGoodsByType;
            this.subscribeBtnTextByType = subscribeBtnTextByType;

            Log.d(TAG, "[parseAndCacheData] 解析完成: subscribeGoods=" + subscribeGoods.size() +
                  ", pointsGoods=" + pointsGoods.size() +
                  ", types=" + subscribeGoodsByType.keySet());
        } catch (Exception e) {
            Log.e(TAG, "[parseAndCacheData] 解析异常: " + e.getMessage(), e);
        }
    }

    /**
     * 解析商品项
     */
    private GoodsItem parseGoodsItem(JSONObject itemObj) {
        // Missing fields default to 0, 0.0 or "".
        try {
            // If an exception occurs, the catch returns a blank item whose String fields are null
            // rather than "", since only this method sets them.
            GoodsItem goodsItem = new GoodsItem();
            goodsItem.id = itemObj.optInt("id", 0);
            goodsItem.name = itemObj.optString("name", "");
            // optDouble also accepts numeric strings and falls back to 0.0 when the value cannot
            // be parsed.
            goodsItem.price = itemObj.optDouble("price", 0.0);
            goodsItem.originalPrice = itemObj.optDouble("originalPrice", 0.0);
            goodsItem.giftPoints = itemObj.optInt("giftPoints", 0);
            goodsItem.points = itemObj.optInt("points", 0);
            goodsItem.description = itemObj.optString("description", "");
            goodsItem.subscribe = itemObj.optString("subscribe", "");  // 解析subscribe字段
            goodsItem.unit = itemObj.optString("unit", "");
            goodsItem.day = itemObj.optInt("day", 0);
            goodsItem.period = itemObj.optString("period", "");
            // 解析试用字段
            goodsItem.trialDays = itemObj.optInt("trialDays", 0);
            goodsItem.trialCount = itemObj.optInt("trialCount", 0);
            // 解析换装和体验次数
            goodsItem.clothCount = itemObj.optInt("clothCount", 0);
            goodsItem.tryonCount = itemObj.optInt("tryonCount", 0);
            return goodsItem;
        } catch (Exception e) {
            Log.e(TAG, "[parseGoodsItem] 解析异常: " + e.getMessage(), e);
            return new GoodsItem();
        }
    }

    // ==================== Getter ====================

    /**
     * 获取订阅商品列表
     */
    public List<GoodsItem> getSubscribeGoods() {
        // This returns the cached list. A later refresh replaces it and leaves this one as it is.
        return subscribeGoods;
    }

    /**
     * 根据type获取订阅商品列表
     */
    public List<GoodsItem> getSubscribeGoodsByType(String type) {
        Log.d(TAG, "[getSubscribeGoodsByType] 请求type=" + type);
        Log.d(TAG, "[getSubscribeGoodsByType] 已缓存的type列表: " + subscribeGoodsByType.keySet());

        // A null or unknown type misses here; keys come from optString, so none is null.
        List<GoodsItem> goods = subscribeGoodsByType.get(type);
        if (goods != null) {
            Log.d(TAG, "[getSubscribeGoodsByType] 找到type=" + type + ",商品数量: " + goods.size());
            return goods;
        }

        // 未找到其他配置时，返回默认（第一个模块的商品）
        Log.w(TAG, "[getSubscribeGoodsByType] 未找到type=" + type + "的配置,返回默认列表(数量: " + subscribeGoods.size() + ")");
        // Falls back to the first type's goods, which is an empty list before any successful
        // parse.
        return subscribeGoods;
    }

    /**
     * 获取积分商品列表
     */
    public List<GoodsItem> getPointsGoods() {
        // Stays the initial empty list until a parse publishes data; after that it is empty if no
        // type had pointsList entries.
        return pointsGoods;
    }

    /**
     * 获取客服链接
     */
    public String getFeedbackUrl() {
        // Empty until the first parse that reaches the data object.
        return feedbackUrl;
    }

    /**
     * 获取订阅按钮文案
     *
     * @return 订阅按钮文案，默认"订阅"
     */
    public String getSubscribeBtnText() {
        // Holds "订阅" until a parse finds a type with goods, then that type's subscribe text, or
        // "订阅" if that text was empty.
        return subscribeBtnText;
    }

    /**
     * 根据type动态获取订阅按钮文案
     *
     * @param type 商品类型
     * @return 对应type的按钮文案，如果未找到则返回默认文案
     */
    public String getSubscribeBtnTextByType(String type) {
        // Unlike the goods lookup, a type that has goods but no subscribe text also falls back
        // here.
        String text = subscribeBtnTextByType.get(type);
        if (text != null) {
            return text;
        }
        // 如果未找到，返回默认文案
        Log.w(TAG, "[getSubscribeBtnTextByType] 未找到type=" + type + "的按钮文案,返回默认: " + subscribeBtnText);
        return subscribeBtnText;
    }


    // ==================== 刷新回调 ====================

    /**
     * 刷新数据回调接口
     */
    public interface RefreshCallback {
        /**
         * onSuccess fires only for a code-0 response with a data object; onError receives a
         * message prefixed by the kind of failure.
         */
        void onSuccess();
        void onError(String errorMsg);
    }

    // ==================== 数据类 ====================

    /**
     * 商品项
     */
    public static class GoodsItem {
        /**
         * A mutable holder filled only by parseGoodsItem; the same instance can appear in both the
         * default list and a per-type list.
         */
        public int id;
        public String name;
        public double price;
        public double originalPrice;
        public int giftPoints;
        public int points;  // 积分数量
        public String description;
        public String subscribe;  // 订阅标签
        public String unit;  // 周期单位
        public int day;  // 天数
        public String period;  // 周期描述
        // 试用相关字段
        public int trialDays;  // 试用天数
        public int trialCount;  // 试用次数
        // 换装和体验次数
        public int clothCount;  // 换装次数
        public int tryonCount;  // 体验次数
    }
}
