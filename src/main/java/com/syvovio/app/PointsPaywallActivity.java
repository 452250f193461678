/*
 * Shows a grid of points packs, lets the user pick a pack and one of two pay types, and buys the
 * pack in two stages. createOrder posts an order on a worker thread and, when the reply succeeds,
 * hands the returned data string to callPaymentSDK, which passes it to SecurePaymentManager. UI
 * work from worker threads goes back to the main thread through mainHandler. The activity and its
 * inner adapter each keep their own selected pack; a grid tap updates the adapter's copy first and
 * then, through OnGoodsSelectedListener, the activity's copy. Each card's price, bonus and usage
 * counts are derived from the pack's name, description, giftPoints, unit and price fields.
 */
package com.syvovio.app;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvovio.app.network.PaywallDataProvider;
import com.syvovio.app.payment.SecurePaymentManager;
import com.syvovio.app.utils.SharedPreferencesManager;
import com.syvovio.app.webview.MembershipServiceWebViewActivity;
import com.syvovio.app.webview.PrivacyPolicyWebViewActivity;
import com.syvovio.app.webview.UserAgreementWebViewActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 积分付费页Activity
 * Points purchase page. It shows points packs in a three-column grid, creates an order on a
 * worker thread and hands the returned data to SecurePaymentManager.
 */
public class PointsPaywallActivity extends AppCompatActivity {
    private static final String TAG = "PointsPaywallActivity";

    /**
     * Order creation endpoint: createOrder posts payType, goodsId, distinctId and type here and
     * expects a JSON reply whose code is 0 on success and whose data field is handed to the
     * payment step.
     */
    private static final String CREATE_ORDER_API = "https://api.payments.example/app-api/order/app/createOrder";
    /**
     * Used only by verifyPayment, which posts the order id here and treats a reply code of 0 as a
     * confirmed payment.
     */
    private static final String VERIFY_PAYMENT_API = "https://api.payments.example/app-api/payment/verify";

    // 支付方式
    private static final int PAY_ALIPAY = 1;
    /**
     * These values are sent as the payType field of the order request and as the pay type argument
     * of SecurePaymentManager.pay, so changing them changes what both receive.
     */
    private static final int PAY_WECHAT = 0;

    // UI组件
    private ImageButton btnClose;
    /**
     * Set up as a three-column grid in initViews and given a PointsGoodsAdapter by each successful
     * loadPointsData call.
     */
    private RecyclerView pointsGrid;
    private LinearLayout paymentMethodsLayout;
    private LinearLayout btnWechatPay;
    private LinearLayout btnAlipayPay;
    /**
     * Enabled whenever a pack gets selected. Its text comes from the provider's configured text
     * for type getpoint, with a fallback when that text is empty.
     */
    private AppCompatButton btnBuy;
    private TextView btnUserAgreement;
    private TextView btnPrivacyPolicy;
    private TextView btnMembershipService;
    private ProgressBar progressBar;
    private TextView errorText;
    private LinearLayout loadingLayout;
    private LinearLayout errorLayout;
    private Button btnRetry;

    // 数据
    private List<PaywallDataProvider.GoodsItem> pointsList;
    /**
     * The activity's record of the chosen pack, read by the buy handler and createOrder. It keeps
     * its value across retries, so loadPointsData keeps it instead of selecting the first pack
     * again.
     */
    private PaywallDataProvider.GoodsItem selectedGoods;
    /**
     * Starts as PAY_WECHAT and is reset to it in initViews and on each successful load, so a retry
     * drops any earlier pay type choice.
     */
    private int selectedPayType = PAY_WECHAT;

    // Handler用于主线程操作
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ==================== 积分商品展示配置（用于估算可识别/可试穿件数）====================
    // 规则：10积分可识别1件；20积分可试穿1次
    private static final int POINTS_PER_CLOTH = 10;
    /**
     * With these rates, a pack worth 350 points in total shows 350 / 10 = 35 recognitions and 350
     * / 20 = 17 try-ons, because integer division drops the remainder.
     */
    private static final int POINTS_PER_TRYON = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_points_paywall);
        Log.d(TAG, "[onCreate] 积分付费页已打开");

        // The order matters: loadPointsData and setupListeners both use the views that initViews
        // looks up, so initViews has to run first.
        initViews();
        loadPointsData();
        setupListeners();
    }

    private void initViews() {
        btnClose = findViewById(R.id.btnClose);
        pointsGrid = findViewById(R.id.pointsGrid);
        paymentMethodsLayout = findViewById(R.id.paymentMethodsLayout);
        btnWechatPay = findViewById(R.id.btnWechatPay);
        btnAlipayPay = findViewById(R.id.btnAlipayPay);
        btnBuy = findViewById(R.id.btnBuy);
        btnUserAgreement = findViewById(R.id.btnUserAgreement);
        btnPrivacyPolicy = findViewById(R.id.btnPrivacyPolicy);
        btnMembershipService = findViewById(R.id.btnMembershipService);
        progressBar = findViewById(R.id.progressBar);
        errorText = findViewById(R.id.errorText);
        loadingLayout = findViewById(R.id.loadingLayout);
        errorLayout = findViewById(R.id.errorLayout);
        btnRetry = findViewById(R.id.btnRetry);

        // 初始化RecyclerView
        pointsGrid.setLayoutManager(new GridLayoutManager(this, 3));
        // Turns off nested scrolling so the grid does not scroll together with a scrolling parent.
        pointsGrid.setNestedScrollingEnabled(false);

        // 默认选中微信支付
        selectedPayType = PAY_WECHAT;
        // Gives the two pay buttons their first active and inactive backgrounds before any tap.
        updatePaymentButtons();
    }

    /**
     * Reads the packs synchronously from the PaywallDataProvider singleton, so the loading layout
     * is shown and hidden within this one call. It also serves as the retry handler, so it can run
     * more than once.
     */
    private void loadPointsData() {
        showLoading(true);

        // 从PaywallDataProvider获取积分商品数据
        PaywallDataProvider provider = PaywallDataProvider.getInstance();
        pointsList = provider.getPointsGoods();

        // An empty or missing list shows the error layout and returns early. In that case no
        // adapter is set and the pay buttons stay as they were.
        if (pointsList == null || pointsList.isEmpty()) {
            showError("暂无可用积分商品,请稍后重试");
            return;
        }

        Log.d(TAG, "[loadPointsData] 积分商品数量: " + pointsList.size());

        // 初始化积分网格
        PointsGoodsAdapter pointsAdapter = new PointsGoodsAdapter(pointsList, goods -> {
            // Runs on every tap in the grid: it copies the tapped pack into the activity's
            // selection, enables the buy button and refreshes its text. Each load builds a fresh
            // adapter with this callback.
            selectedGoods = goods;
            btnBuy.setEnabled(true);
            updateBuyButtonText();
            Log.d(TAG, "[loadPointsData] 选中积分商品: " + goods.name);
        });
        pointsGrid.setAdapter(pointsAdapter);
        pointsGrid.setVisibility(View.VISIBLE);

        // 如果没有选中的商品,默认选中第一个
        if (!pointsList.isEmpty() && selectedGoods == null) {
            // On the first successful load, the first pack becomes selected in both the activity
            // and the adapter, so the buy button works without a tap.
            selectedGoods = pointsList.get(0);
            btnBuy.setEnabled(true);
            updateBuyButtonText();
            pointsAdapter.setSelectedGoods(selectedGoods);
            Log.d(TAG, "[loadPointsData] 首次加载,默认选中第一个积分商品: " + selectedGoods.name);
        } else if (selectedGoods != null) {
            // 如果已经有选中的商品,更新按钮文案
            Log.d(TAG, "[loadPointsData] 保持之前选中的积分商品: " + selectedGoods.name);
            // On a retry the earlier pack stays chosen, but the new adapter is not told about it
            // here.
            updateBuyButtonText();
        }

        // 显示支付方式按钮
        paymentMethodsLayout.setVisibility(View.VISIBLE);
        selectedPayType = PAY_WECHAT;
        updatePaymentButtons();

        // 更新购买按钮样式
        btnBuy.setBackground(null);
        btnBuy.setBackgroundResource(R.drawable.buy_button_yellow_bg);
        // 按钮文案(未配置时使用默认文案)
        String pointsBtnText = PaywallDataProvider.getInstance().getSubscribeBtnTextByType("getpoint");
        // This text overwrites the one updateBuyButtonText set above. Right after a load the
        // fallback is therefore 购买, while a later grid tap switches the fallback to 立即购买.
        btnBuy.setText(pointsBtnText.isEmpty() ? "购买" : pointsBtnText);
        Log.d(TAG, "[loadPointsData] 购买按钮文案: " + btnBuy.getText());

        // Reached only on success; the empty-list branch relies on showError to hide the loading
        // layout instead.
        showLoading(false);
    }

    private void setupListeners() {
        btnClose.setOnClickListener(v -> finish());

        btnWechatPay.setOnClickListener(v -> {
            selectedPayType = PAY_WECHAT;
            updatePaymentButtons();
        });

        btnAlipayPay.setOnClickListener(v -> {
            selectedPayType = PAY_ALIPAY;
            updatePaymentButtons();
        });

        // The null check still matters even though loading preselects a pack, because a failed
        // first load leaves selectedGoods null.
        btnBuy.setOnClickListener(v -> {
            if (selectedGoods == null) {
                Toast.makeText(this, "请选择积分包", Toast.LENGTH_SHORT).show();
                return;
            }
            createOrder();
        });

        // Retry reruns the whole load, which builds a new adapter and keeps the current
        // selectedGoods.
        btnRetry.setOnClickListener(v -> loadPointsData());

        // 用户协议
        btnUserAgreement.setOnClickListener(v -> {
            Intent intent = new Intent(PointsPaywallActivity.this, UserAgreementWebViewActivity.class);
            startActivity(intent);
        });

        // 隐私政策
        btnPrivacyPolicy.setOnClickListener(v -> {
            Intent intent = new Intent(PointsPaywallActivity.this, PrivacyPolicyWebViewActivity.class);
            startActivity(intent);
        });

        // 会员服务及权益
        btnMembershipService.setOnClickListener(v -> {
            Intent intent = new Intent(PointsPaywallActivity.this, MembershipServiceWebViewActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Exactly one of the two buttons gets the active background, since selectedPayType is only
     * ever set to one of the two constants. The null checks skip a button that findViewById did
     * not find.
     */
    private void updatePaymentButtons() {
        if (btnWechatPay != null) {
            boolean isWechatSelected = (selectedPayType == PAY_WECHAT);
            btnWechatPay.setBackgroundResource(
                    isWechatSelected ? R.drawable.payment_btn_bg_active : R.drawable.payment_btn_bg
            );
        }
        if (btnAlipayPay != null) {
            boolean isAlipaySelected = (selectedPayType == PAY_ALIPAY);
            btnAlipayPay.setBackgroundResource(
                    isAlipaySelected ? R.drawable.payment_btn_bg_active : R.drawable.payment_btn_bg
            );
        }
    }

    /**
     * Does nothing until a pack is selected; when the configured text is empty it falls back to
     * 立即购买.
     */
    private void updateBuyButtonText() {
        if (selectedGoods != null && btnBuy != null) {
            // 购买按钮文案(未配置时使用默认文案)
            String pointsBtnText = PaywallDataProvider.getInstance().getSubscribeBtnTextByType("getpoint");
            btnBuy.setText(pointsBtnText.isEmpty() ? "立即购买" : pointsBtnText);
        }
    }

    /**
     * Both showing and hiding the loading layout also hide the error layout, so a retry clears an
     * earlier error.
     */
    private void showLoading(boolean show) {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The message is only set when both the error layout and its text view exist. The loading
     * layout is hidden either way.
     */
    private void showError(String message) {
        if (errorLayout != null) {
            if (errorText != null) {
                errorText.setText(message);
            }
            errorLayout.setVisibility(View.VISIBLE);
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    // ==================== 积分展示辅助方法 ====================

    private int pointsPackValue(PaywallDataProvider.GoodsItem goods) {
        // Uses the first run of digits in the pack name as its point value. For example, a name of
        // 300积分 gives 300, and a name with no digits, or a null name, gives 0.
        String name = goods.name != null ? goods.name : "";

        Matcher matcher = Pattern.compile("\\d+").matcher(name);
        if (matcher.find()) {
            int value = Integer.parseInt(matcher.group());
            return Math.max(0, value);
        }
        return 0;
    }

    private int pointsBonus(PaywallDataProvider.GoodsItem goods) {
        // 1. 优先使用giftPoints字段
        int giftPoints = (goods.giftPoints > 0) ? goods.giftPoints : 0;

        // A positive giftPoints field takes priority; zero or a negative value falls through to
        // parsing the description.
        if (giftPoints > 0) {
            return giftPoints;
        }

        // 2. 从描述中解析赠送积分数量
        String desc = goods.description != null ? goods.description : "";
        // The description is parsed only if it contains 赠. In that case the first run of digits
        // anywhere in it is used, so 赠50积分 gives 50.
        if (desc.contains("赠")) {
            Matcher matcher = Pattern.compile("\\d+").matcher(desc);
            if (matcher.find()) {
                int value = Integer.parseInt(matcher.group());
                return Math.max(0, value);
            }
        }
        return 0;
    }

    private int pointsClothCount(PaywallDataProvider.GoodsItem goods) {
        // Total points are the name value plus the bonus. For example, a name of 300积分 with
        // giftPoints 50 gives 350, and 350 / 10 = 35 items.
        int totalPoints = pointsPackValue(goods) + pointsBonus(goods);
        return totalPoints / POINTS_PER_CLOTH;
    }

    private int pointsTryOnCount(PaywallDataProvider.GoodsItem goods) {
        int totalPoints = pointsPackValue(goods) + pointsBonus(goods);
        // Uses the same total divided by 20, so 350 points gives 17 try-ons and the leftover 10
        // points are dropped.
        return totalPoints / POINTS_PER_TRYON;
    }

    private String getCurrencySymbol(PaywallDataProvider.GoodsItem goods) {
        // The unit is trimmed and searched for a currency sign. Half-width and full-width yen both
        // map to ¥, and an empty or unrecognised unit also yields ¥.
        String unit = goods.unit != null ? goods.unit.trim() : "";

        if (unit.contains("¥") || unit.contains("￥")) {
            return "¥";
        } else if (unit.contains("$")) {
            return "$";
        } else if (unit.contains("€")) {
            return "€";
        } else {
            return "¥";
        }
    }

    private String formatPrice(double price) {
        // NaN and infinite prices are shown as --.
        if (!Double.isFinite(price)) {
            return "--";
        }

        // Values of 1000 or more are treated as hundredths and divided by 100, so 1999 shows as
        // 19.99, while 999 stays 999 and 9.9 stays 9.9.
        double normalizedPrice = price >= 1000 ? price / 100.0 : price;

        // 判断是否为整数
        long longValue = (long) normalizedPrice;
        // Whole values print without decimals, so 2000 becomes 20.0 and then 20. Other values use
        // two decimals in the default locale, so 12.5 shows as 12.50; the .00 removal only affects
        // values such as 19.999 that round to 20.00.
        if (normalizedPrice == longValue) {
            return String.valueOf(longValue);
        } else {
            // 保留两位小数
            return String.format(Locale.getDefault(), "%.2f", normalizedPrice).replace(".00", "");
        }
    }

    /**
     * 创建订单
     */
    private void createOrder() {
        // Returns quietly when nothing is selected; in that case the buy handler has already shown
        // a toast.
        if (selectedGoods == null) return;

        // The loading layout stays visible until the worker thread posts one of its outcomes, and
        // each outcome hides it on the main thread.
        showLoading(true);

        Log.d(TAG, "[createOrder] 开始创建订单: " + selectedGoods.name);

        // The request runs on a new thread because Android does not allow network calls on the
        // main thread; every UI step inside is posted back through mainHandler.
        new Thread(() -> {
            try {
                URL url = new URL(CREATE_ORDER_API);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");

                // 添加认证Token
                SharedPreferencesManager spManager = SharedPreferencesManager.getInstance();
                String token = spManager.getUserToken();
                // The Authorization header is added only when a non-empty token is stored;
                // otherwise the order request goes out without it.
                if (token != null && !token.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                }

                // 添加请求头
                conn.setRequestProperty("appCode", "1026");
                // These headers are fixed strings, plus the language code of the default locale,
                // for example zh.
                conn.setRequestProperty("apkCode", "1003");
                conn.setRequestProperty("channelCode", "default");
                conn.setRequestProperty("areaCode", "default");
                conn.setRequestProperty("language", Locale.getDefault().getLanguage());

                // setDoOutput has to be set before getOutputStream so the JSON body can be
                // written. Both timeouts are 10 seconds.
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // 获取distinctId
                String distinctId = Settings.Secure.getString(
                        getContentResolver(),
                        Settings.Secure.ANDROID_ID
                );
                // When ANDROID_ID is unavailable, a random UUID is used instead, and it differs on
                // every order.
                if (distinctId == null) {
                    distinctId = UUID.randomUUID().toString();
                }

                // 创建请求JSON
                JSONObject jsonBody = new JSONObject();
                // selectedPayType and selectedGoods are read here on the worker thread, so the
                // body carries the values held at the moment the thread reaches this line.
                jsonBody.put("payType", selectedPayType);
                jsonBody.put("goodsId", selectedGoods.id);
                jsonBody.put("distinctId", distinctId);
                jsonBody.put("type", 1);

                Log.d(TAG, "[createOrder] 请求体: " + jsonBody.toString());

                // 发送请求
                OutputStream os = conn.getOutputStream();
                byte[] input = jsonBody.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
                os.flush();
                os.close();

                // getResponseCode sends the request and waits for the status. Only a 200 reply is
                // read as a body; any other status leads to the network error toast.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // 读取响应
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    // Lines are joined without separators, which leaves JSON content intact
                    // because line breaks in JSON are only whitespace.
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine);
                    }
                    br.close();

                    // 解析响应
                    JSONObject responseJson = new JSONObject(response.toString());
                    // A reply without a code reads as -1 and is treated as a failure.
                    int code = responseJson.optInt("code", -1);

                    if (code == 0) {
                        // 创建订单成功
                        final String orderData = responseJson.optString("data", "");

                        // optString returns the data value as text, so a nested JSON object
                        // arrives as its JSON string, and callPaymentSDK parses it again.
                        Log.d(TAG, "[createOrder] 订单创建成功, orderData长度:" + orderData.length());

                        // Hides the loading layout first and then starts payment on the main
                        // thread, passing this activity to SecurePaymentManager.pay.
                        mainHandler.post(() -> {
                            showLoading(false);
                            // 调用支付SDK
                            callPaymentSDK(orderData);
                        });
                    } else {
                        // Shows the server's msg to the user, falling back to 订单创建失败 when it is
                        // absent.
                        final String msg = responseJson.optString("msg", "订单创建失败");
                        Log.e(TAG, "[createOrder] 订单创建失败: " + msg);

                        mainHandler.post(() -> {
                            showLoading(false);
                            Toast.makeText(PointsPaywallActivity.this, "订单创建失败: " + msg, Toast.LENGTH_LONG).show();
                        });
                    }
                } else {
                    Log.e(TAG, "[createOrder] HTTP错误: " + responseCode);

                    mainHandler.post(() -> {
                        showLoading(false);
                        Toast.makeText(PointsPaywallActivity.this, "网络错误: " + responseCode, Toast.LENGTH_LONG).show();
                    });
                }

                conn.disconnect();

            } catch (Exception e) {
                // Catches a bad URL, I/O errors, timeouts and unparsable JSON; the exception
                // message is included in the toast.
                Log.e(TAG, "[createOrder] 异常: " + e.getMessage(), e);
                mainHandler.post(() -> {
                    showLoading(false);
                    Toast.makeText(PointsPaywallActivity.this, "订单创建异常: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * 调用支付SDK
     */
    private void callPaymentSDK(String orderData) {
        try {
            // orderData has to parse as a JSON object. The orderId read here is only logged; the
            // whole string goes to the payment manager unchanged.
            JSONObject orderObj = new JSONObject(orderData);
            String orderId = orderObj.optString("orderId", "");

            Log.d(TAG, "[callPaymentSDK] 调用支付SDK, orderId: " + orderId);

            // 使用SecurePaymentManager调用支付SDK
            SecurePaymentManager paymentManager = SecurePaymentManager.getInstance();

            // The result arrives through one of three callback methods. onFailed and onCancel wrap
            // their toasts in runOnUiThread, so they work on whichever thread the manager calls
            // them.
            paymentManager.pay(this, selectedPayType, orderData,
                    new SecurePaymentManager.PaymentResultCallback() {
                        @Override
                        public void onSuccess(String orderId, int payType) {
                            // On success the page waits 1000 ms, logs a refresh and shows a toast,
                            // then waits another 500 ms before notifying the WebView and closing.
                            // It therefore closes about 1.5 seconds after this callback.
                            Log.d(TAG, "[callPaymentSDK] 支付成功: " + orderId);

                            // 先延迟刷新用户信息，再通知WAP
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                Log.d(TAG, "[callPaymentSDK] 延迟刷新用户信息...");
                                refreshUserInfo();
                                Toast.makeText(PointsPaywallActivity.this, "积分已到账!", Toast.LENGTH_SHORT).show();

                                // 再延迟通知WAP刷新
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    // This block already runs on the main looper, so runOnUiThread
                                    // runs the script call right away, before the finish call that
                                    // follows.
                                    runOnUiThread(() -> {
                                        try {
                                            // MainActivity's static WebView may be null; in that
                                            // case only a warning is logged and the page still
                                            // closes.
                                            WebView webView = MainActivity.getWebViewInstance();
                                            if (webView != null) {
                                                // The script calls window.__onPaywallClosed only if
                                                // the page defines it, so a page without that hook
                                                // simply ignores the call.
                                                String js = "if(window.__onPaywallClosed){window.__onPaywallClosed();}";
                                                webView.evaluateJavascript(js, null);
                                                Log.d(TAG, "[callPaymentSDK] 已通知WAP刷新数据");
                                            } else {
                                                Log.w(TAG, "[callPaymentSDK] webView为空,无法通知WAP");
                                            }
                                        } catch (Exception e) {
                                            Log.e(TAG, "[callPaymentSDK] 通知WAP失败", e);
                                        }
                                    });

                                    // 关闭积分付费页
                                    finish();
                                }, 500);  // WAP刷新延迟0.5秒
                            }, 1000);  // 用户信息刷新延迟1秒
                        }

                        @Override
                        public void onFailed(String orderId, String message, int payType) {
                            Log.e(TAG, "[callPaymentSDK] 支付失败: " + orderId + " - " + message);
                            runOnUiThread(() -> {
                                Toast.makeText(PointsPaywallActivity.this, "支付失败: " + message, Toast.LENGTH_LONG).show();
                            });
                        }

                        @Override
                        public void onCancel(int payType) {
                            Log.d(TAG, "[callPaymentSDK] 支付取消");
                            runOnUiThread(() -> {
                                Toast.makeText(PointsPaywallActivity.this, "支付已取消", Toast.LENGTH_SHORT).show();
                            });
                        }
                    });

        } catch (Exception e) {
            Log.e(TAG, "[callPaymentSDK] 异常: " + e.getMessage(), e);
            // If orderData fails to parse or pay throws, the failure is shown in the error layout
            // rather than in a toast.
            showError("支付调用失败");
        }
    }

    /**
     * 支付成功后校验
     */
    private void verifyPayment(String orderId) {
        // Posts the order id to VERIFY_PAYMENT_API on a worker thread. A reply code of 0 leads to
        // the success dialog; any other outcome shows a toast.
        showLoading(true);

        Log.d(TAG, "[verifyPayment] ========== 开始校验支付 ==========");
        Log.d(TAG, "[verifyPayment] 请求参数: orderId=" + orderId);
        Log.d(TAG, "[verifyPayment] 请求URL: " + VERIFY_PAYMENT_API);

        new Thread(() -> {
            try {
                URL url = new URL(VERIFY_PAYMENT_API);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");

                // 添加认证Token
                SharedPreferencesManager spManager = SharedPreferencesManager.getInstance();
                String token = spManager.getUserToken();
                // Logs only whether a token exists, never its value.
                Log.d(TAG, "[verifyPayment] 当前token: " + (token == null || token.isEmpty() ? "空" : "已设置"));
                if (token != null && !token.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                }

                // 添加请求头
                conn.setRequestProperty("appCode", "1026");
                conn.setRequestProperty("apkCode", "1003");
                conn.setRequestProperty("channelCode", "default");
                conn.setRequestProperty("areaCode", "default");
                conn.setRequestProperty("language", Locale.getDefault().getLanguage());

                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // 创建请求JSON
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("orderId", orderId);

                Log.d(TAG, "[verifyPayment] 请求体: " + jsonBody.toString());

                // 发送请求
                OutputStream os = conn.getOutputStream();
                byte[] input = jsonBody.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                Log.d(TAG, "[verifyPayment] 响应码: " + responseCode);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // 读取响应
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine);
                    }
                    br.close();

                    Log.d(TAG, "[verifyPayment] 接口响应: " + response.toString());

                    // 解析响应
                    JSONObject responseJson = new JSONObject(response.toString());
                    int code = responseJson.optInt("code", -1);
                    // success is computed on the worker thread and captured as a final value for
                    // the block posted below.
                    boolean success = (code == 0);

                    Log.d(TAG, "[verifyPayment] 校验结果: " + success);

                    // responseJson is captured by the lambda, so msg is read later on the main
                    // thread.
                    mainHandler.post(() -> {
                        showLoading(false);
                        if (success) {
                            // 支付确认成功
                            refreshUserInfo();
                            // On this path the page closes from the success dialog, once the user
                            // taps its confirm button.
                            showPaymentSuccessDialog();
                        } else {
                            // 支付确认失败
                            String msg = responseJson.optString("msg", "支付校验失败");
                            Toast.makeText(PointsPaywallActivity.this, "支付校验失败: " + msg, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // 读取错误响应
                    Log.e(TAG, "[verifyPayment] HTTP错误: " + responseCode);

                    // For a non-200 status, the body is read from the error stream and only
                    // logged; the toast text depends on the status alone.
                    BufferedReader errorReader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8));
                    StringBuilder errorResponse = new StringBuilder();
                    String errorLine;
                    while ((errorLine = errorReader.readLine()) != null) {
                        errorResponse.append(errorLine);
                    }
                    errorReader.close();

                    Log.e(TAG, "[verifyPayment] 错误响应: " + errorResponse.toString());

                    mainHandler.post(() -> {
                        showLoading(false);
                        String errorMsg = "网络错误: " + responseCode;
                        // 404 and 500 get fixed explanatory texts; any other status shows 网络错误
                        // followed by its code.
                        if (responseCode == 404) {
                            errorMsg = "服务器接口不存在(404),请检查后端是否部署了payment/verify接口";
                        } else if (responseCode == 500) {
                            errorMsg = "服务器内部错误(500),请稍后重试";
                        }
                        Toast.makeText(PointsPaywallActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    });
                }

                conn.disconnect();

            } catch (Exception e) {
                Log.e(TAG, "[verifyPayment] 异常: " + e.getMessage(), e);
                mainHandler.post(() -> {
                    showLoading(false);
                    Toast.makeText(PointsPaywallActivity.this, "校验异常: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * 刷新用户信息（当前仅记录日志）
     */
    private void refreshUserInfo() {
        // Only writes a log line. Both the payment success callback and verifyPayment call it.
        Log.d(TAG, "[refreshUserInfo] 刷新用户信息");
    }

    /**
     * 显示支付成功弹窗
     */
    private void showPaymentSuccessDialog() {
        Dialog successDialog = new Dialog(this);
        // The no-title feature has to be requested before setContentView, otherwise the dialog
        // window rejects the request.
        successDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        successDialog.setContentView(R.layout.dialog_payment_success);
        // The transparent window background means only the layout's own background is drawn,
        // without the default dialog frame.
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        successDialog.getWindow().setGravity(Gravity.CENTER);

        Window window = successDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Width is set to 85% of the screen width, so a 1080 px wide screen gives 918 px. The
            // height keeps its existing attributes value.
            params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            window.setAttributes(params);
        }

        // Not cancelable, so back presses and outside taps leave it open. btnConfirm is the only
        // way out, and it also finishes the activity.
        successDialog.setCancelable(false);

        Button btnConfirm = successDialog.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(v -> {
            successDialog.dismiss();
            finish();
        });

        successDialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    // ==================== 内部类 ====================

    /**
     * 积分商品选中监听器
     */
    interface OnGoodsSelectedListener {
        /**
         * Called with the tapped pack after the adapter has updated its own selection and asked
         * for the affected cards to redraw.
         */
        void onSelected(PaywallDataProvider.GoodsItem goods);
    }

    /**
     * 积分商品Adapter
     */
    private class PointsGoodsAdapter extends RecyclerView.Adapter<PointsGoodsAdapter.ViewHolder> {
        /**
         * The same list instance as the activity's pointsList; it is passed in, not copied.
         */
        private final List<PaywallDataProvider.GoodsItem> goodsList;
        /**
         * The adapter's own selection, separate from the activity's field of the same name. The
         * card highlight is drawn from this field.
         */
        private PaywallDataProvider.GoodsItem selectedGoods;
        private OnGoodsSelectedListener listener;

        public PointsGoodsAdapter(List<PaywallDataProvider.GoodsItem> goodsList, OnGoodsSelectedListener listener) {
            this.goodsList = goodsList;
            this.listener = listener;
        }

        public void setSelectedGoods(PaywallDataProvider.GoodsItem goods) {
            this.selectedGoods = goods;
            // notifyDataSetChanged rebinds every card, because both the old and the new selection
            // may need a new background.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with attachToRoot set to false, because RecyclerView attaches item views
            // itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_points_goods, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            PaywallDataProvider.GoodsItem goods = goodsList.get(position);

            // 基础信息
            holder.tvPointsName.setText(goods.name);

            // 安全格式化价格
            String currencySymbol = getCurrencySymbol(goods);
            String priceValue = formatPrice(goods.price);

            holder.tvPointsCurrency.setText(currencySymbol);
            holder.tvPointsAmount.setText(priceValue);

            // 赠送积分
            int bonusPoints = pointsBonus(goods);
            // The bonus comes from pointsBonus, so a pack with no positive giftPoints and no
            // number after a 赠 in its description hides the bonus label.
            if (bonusPoints > 0) {
                holder.tvPointsBonus.setText("赠" + bonusPoints);
                holder.tvPointsBonus.setVisibility(View.VISIBLE);
            } else {
                holder.tvPointsBonus.setVisibility(View.GONE);
            }

            // 积分可用件数提示
            int clothCount = pointsClothCount(goods);
            int tryOnCount = pointsTryOnCount(goods);
            holder.tvClothCount.setText("识别" + clothCount + "件");
            holder.tvTryOnCount.setText("试穿" + tryOnCount + "次");

            // 点击事件
            holder.itemView.setOnClickListener(v -> {
                // The click listener is replaced on every bind and captures this bind's pack and
                // position.
                PaywallDataProvider.GoodsItem previousSelected = selectedGoods;
                selectedGoods = goods;

                // Only the previous and the new positions are redrawn, not the whole list. indexOf
                // matches with equals, and a previous pack that is no longer in the list is
                // skipped.
                if (previousSelected != null) {
                    int prevPos = goodsList.indexOf(previousSelected);
                    if (prevPos >= 0) {
                        notifyItemChanged(prevPos);
                    }
                }
                notifyItemChanged(position);

                if (listener != null) {
                    listener.onSelected(goods);
                }
                Log.d(TAG, "[PointsGoodsAdapter] 点击选中商品: " + goods.name);
            });

            // 设置选中状态
            boolean isSelected = (goods == selectedGoods);
            // Selection is compared by reference, so the highlight appears only for the exact
            // object instance held in goodsList.
            if (isSelected) {
                holder.itemView.setBackgroundResource(R.drawable.points_card_bg_active);
            } else {
                holder.itemView.setBackgroundResource(R.drawable.points_card_bg);
            }
        }

        @Override
        public int getItemCount() {
            return goodsList.size();
        }

        /**
         * Holds the six text views of one card so binding does not look them up again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvPointsName;
            TextView tvPointsCurrency;
            TextView tvPointsAmount;
            TextView tvPointsBonus;
            TextView tvClothCount;
            TextView tvTryOnCount;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvPointsName = itemView.findViewById(R.id.tvPointsName);
                tvPointsCurrency = itemView.findViewById(R.id.tvPointsCurrency);
                tvPointsAmount = itemView.findViewById(R.id.tvPointsAmount);
                tvPointsBonus = itemView.findViewById(R.id.tvPointsBonus);
                tvClothCount = itemView.findViewById(R.id.tvClothCount);
                tvTryOnCount = itemView.findViewById(R.id.tvTryOnCount);
            }
        }
    }
}
