/*
 * Runs the launch screen: it holds back SDK setup and login until privacy agreement exists, then
 * picks the first page from stored and server login state. onCreate reads the agreement flag and
 * either shows a dialog, whose agree callback continues into showLogoAndWaitForLogin, or goes
 * there directly. With a stored token it requests user info; without one, or after that request
 * fails and stored user data is cleared, it runs silent login and saves its result to
 * SharedPreferencesManager before routing. Routes that navigate end in navigateToMain or
 * navigateToPhoneBinding, which share the isNavigating flag so only the first page start goes
 * through.
 */
package com.syvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syvovio.app.dialog.PrivacyAgreementDialog;
import com.syvovio.app.network.PaywallDataProvider;
import com.syvovio.app.network.PublicApiService;
import com.syvovio.app.utils.SharedPreferencesManager;
import com.umeng.commonsdk.UMConfigure;

/**
 * 启动页Activity
 * 功能流程：
 * 1. 检查隐私协议状态 - 如果未同意则弹出隐私窗口
 * 2. 同意隐私协议后初始化友盟SDK，显示Logo
 * 3. 本地Token有效 → 获取用户信息判断手机绑定状态；否则执行静默登录
 * 4. 登录回调中处理：
 *    - telnumType=0 → 调用userInfo接口检查是否已绑定手机号
 *    - telnumType!=0 → 跳转主页（跳转前预加载商品数据）
 *
 * 友盟合规:
 * - 隐私协议同意前不初始化友盟SDK
 * - 用户同意后再初始化友盟SDK
 */
public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";

    // UI组件
    private ImageView ivLogo;
    private TextView tvAppName;
    private ProgressBar loadingProgress;
    private TextView tvLoadingTip;
    private View loadingContainer;

    // 跳转标志，防止重复跳转
    private boolean isNavigating = false;
    
    // 登录回调是否已接收
    private boolean isLoginCallbackReceived = false;

    // 登录流程状态
    private LoginFlowState currentState = LoginFlowState.INIT;

    /**
     * 登录流程状态枚举
     */
    private enum LoginFlowState {
        /**
         * The flow moves from INIT to SHOWING_PRIVACY_DIALOG when the dialog is needed, to
         * LOGGING_IN when silent login starts, and ends in LOGIN_SUCCESS or LOGIN_FAILED; the
         * token path stays in INIT unless its user-info request fails and silent login begins.
         */
        INIT,           // 初始化
        SHOWING_PRIVACY_DIALOG,  // 显示隐私协议弹窗
        LOGGING_IN,     // 登录中
        LOGIN_SUCCESS,  // 登录成功
        LOGIN_FAILED    // 登录失败
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置全屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 初始化 SharedPreferencesManager
        SharedPreferencesManager.init(this);

        // 检查是否需要显示隐私协议
        SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance();
        // SharedPreferencesManager.init is called just above, before getInstance is used;
        // checkPrivacyAgreement reads this same flag again to choose between the dialog and the
        // logo path.
        boolean needShowPrivacyAgreement = prefsManager.needShowPrivacyAgreement();

        // 如果已经同意过隐私协议，立即初始化友盟SDK
        // 如果尚未同意，等待用户操作后再初始化
        if (!needShowPrivacyAgreement) {
            // SDK setup runs this early only when agreement already exists; otherwise it waits
            // until showLogoAndWaitForLogin runs from the dialog's agree callback.
            initUmengSDK();
        }

        // 加载布局
        setContentView(R.layout.activity_splash);

        // 初始化视图
        initViews();

        // 检查隐私协议同意状态
        checkPrivacyAgreement();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // Logo和应用名称
        ivLogo = findViewById(R.id.ivLogo);
        tvAppName = findViewById(R.id.tvAppName);
        
        // 加载进度条
        loadingProgress = findViewById(R.id.loadingProgress);
        tvLoadingTip = findViewById(R.id.tvLoadingTip);
        
        // 加载容器
        loadingContainer = findViewById(R.id.loadingContainer);
    }

    /**
     * 检查隐私协议同意状态
     * 流程：
     * 1. 如果未同意隐私协议 → 显示隐私协议弹窗
     * 2. 已同意 → 显示Logo并开始登录流程
     */
    private void checkPrivacyAgreement() {
        // The state is reset before the branch; only the dialog branch changes it here, and the
        // logo branch leaves it at INIT until silent login starts.
        currentState = LoginFlowState.INIT;

        SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance();
        boolean needShowPrivacyAgreement = prefsManager.needShowPrivacyAgreement();

        Log.d(TAG, "[启动流程] 检查隐私协议状态: needShowPrivacyAgreement=" + needShowPrivacyAgreement);
        Log.d(TAG, "[启动流程] privacy_agreed状态=" + !needShowPrivacyAgreement);

        if (needShowPrivacyAgreement) {
            currentState = LoginFlowState.SHOWING_PRIVACY_DIALOG;
            Log.d(TAG, "[启动流程] 显示隐私协议弹窗");
            showPrivacyAgreementDialog();
        } else {
            Log.d(TAG, "[启动流程] 隐私协议已同意，开始静默登录");
            showLogoAndWaitForLogin();
        }
    }

    /**
     * 显示Logo并等待登录结果
     * 此时隐私协议已同意，执行SDK初始化和登录
     */
    private void showLogoAndWaitForLogin() {
        // Runs through runOnUiThread because this is also reached from the dialog's onAgreed. On
        // the main thread it runs at once, so SDK setup and the start of login happen before the
        // method returns.
        runOnUiThread(() -> {
            Log.d(TAG, "[启动流程] 显示Logo并等待登录...");

            // Each view is null-checked because findViewById returns null when an id is absent
            // from the inflated layout, so a layout without one of these views still proceeds to
            // SDK setup and login.
            if (ivLogo != null) {
                ivLogo.setVisibility(View.VISIBLE);
            }
            if (tvAppName != null) {
                tvAppName.setVisibility(View.VISIBLE);
            }
            if (loadingContainer != null) {
                loadingContainer.setVisibility(View.VISIBLE);
            }
            if (loadingProgress != null) {
                loadingProgress.setVisibility(View.VISIBLE);
            }
            if (tvLoadingTip != null) {
                tvLoadingTip.setVisibility(View.VISIBLE);
                tvLoadingTip.setText("正在初始化...");
            }

            // 初始化第三方SDK
            initThirdPartySDKs();

            // 检查本地Token状态
            boolean hasToken = SharedPreferencesManager.getInstance().hasValidToken();
            // hasValidToken picks the branch: true goes to the user-info request, whose failure
            // clears stored user data and falls back to silent login; false goes straight to
            // silent login.
            if (hasToken) {
                // 有Token，跳过静默登录，直接获取用户信息判断手机绑定状态
                Log.d(TAG, "[启动流程] 本地Token有效，跳过静默登录，直接获取用户信息");
                updateLoadingTip("检查账号信息...");
                fetchUserInfoAndNavigate();
            } else {
                // 无Token，执行静默登录流程
                Log.d(TAG, "[启动流程] 本地Token无效/不存在，执行静默登录");
                performSilentLogin();
            }
        });
    }

    /**
     * 初始化第三方SDK
     * 包括：友盟统计SDK
     */
    private void initThirdPartySDKs() {
        Log.d(TAG, "初始化第三方SDK...");

        // 初始化友盟统计SDK
        initUmengSDK();

        Log.d(TAG, "第三方SDK初始化完成");
    }

    /**
     * 初始化友盟统计SDK
     */
    private void initUmengSDK() {
        // Any exception from UMConfigure is logged and swallowed, so a failed SDK setup never
        // stops the privacy handling or the login that follow it.
        try {
            String appKey = "YOUR_UMENG_APP_KEY";
            String channel = "umeng";

            // 友盟合规: 先调用preInit，再调用init
            UMConfigure.preInit(this, appKey, channel);
            Log.d(TAG, "[友盟合规] preInit调用成功");

            // 5个参数版本：this, appKey, channel, deviceType, pushSecret
            UMConfigure.init(this, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, "");

            // 关闭SDK日志输出
            UMConfigure.setLogEnabled(false);

            Log.d(TAG, "[友盟合规] init调用成功");
        } catch (Exception e) {
            Log.e(TAG, "[友盟] 初始化失败: " + e.getMessage(), e);
        }
    }

    /**
     * 执行静默登录
     */
    private void performSilentLogin() {
        Log.d(TAG, "开始执行静默登录...");
        // This is reached both from the no-token branch and from the token path after its
        // user-info request fails.
        currentState = LoginFlowState.LOGGING_IN;
        
        // 更新UI为登录中状态
        updateLoadingTip("正在登录...");

        // Loading-tip changes inside these callbacks go through updateLoadingTip, which posts to
        // the UI thread, so those updates do not depend on which thread delivers the callback.
        PublicApiService.getInstance().silentLogin(this, new PublicApiService.SilentLoginCallback() {
            @Override
            public void onSuccess(PublicApiService.LoginResult result) {
                Log.d(TAG, "[登录回调] 静默登录成功");
                Log.d(TAG, "[登录回调] userId=" + result.userId);
                Log.d(TAG, "[登录回调] telnumType=" + result.telnumType);
                Log.d(TAG, "[登录回调] phoneBinded=" + result.phoneBinded);
                Log.d(TAG, "[登录回调] accessToken长度=" + (result.accessToken != null ? result.accessToken.length() : 0));
                Log.d(TAG, "[登录回调] accessToken值=" + (result.accessToken != null ? "***" : "null"));

                // 标记登录回调已接收
                isLoginCallbackReceived = true;

                // 保存Token和用户信息
                SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance();
                // All four values are stored before any routing, so every branch below, including
                // the user-info check, runs after the store holds this login's token, id and
                // flags.
                prefsManager.saveUserToken(result.accessToken);
                prefsManager.saveUserId(result.userId);
                prefsManager.saveTelnumType(result.telnumType);
                prefsManager.savePhoneBinded(result.phoneBinded);

                // 验证保存结果
                Log.d(TAG, "[登录回调] 验证保存 - getUserToken长度=" + prefsManager.getUserToken().length());
                Log.d(TAG, "[登录回调] 验证保存 - getUserId=" + prefsManager.getUserId());
                Log.d(TAG, "[登录回调] 验证保存 - getTelnumType=" + prefsManager.getTelnumType());

                currentState = LoginFlowState.LOGIN_SUCCESS;
                
                // 关键判断逻辑：根据telnumType决定跳转
                // telnumType=0 → 需要调用userInfo接口检查是否已绑定
                // 其他 → 跳转主页
                Log.d(TAG, "[登录回调] telnumType=" + result.telnumType + ", 开始判断跳转...");
                // Example: telnumType 0 always leads to the server-side check, whatever
                // phoneBinded says; telnumType 2 goes to handleLoginResult, where the first
                // condition is false, so goods data is preloaded and the main page opens.
                if (result.telnumType == 0) {
                    // telnumType=0时，调用userInfo接口判断是否已绑定手机号
                    Log.d(TAG, "[登录回调] telnumType=0，需要检查手机号是否已绑定，调用userInfo接口");
                    updateLoadingTip("检查账号信息...");
                    checkUserPhoneBinding();
                } else {
                    // 无需绑定手机号，直接跳主页
                    Log.d(TAG, "[登录回调] telnumType!=0，无需绑定手机号，跳转主页");
                    handleLoginResult(result.telnumType, result.phoneBinded);
                }
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "[登录回调] 静默登录失败: " + error);

                // 标记登录回调已接收（失败也算）
                isLoginCallbackReceived = true;

                // No navigation happens on failure: the screen stays on the error tip, and the
                // delayed task after 3000 ms only writes a log line.
                currentState = LoginFlowState.LOGIN_FAILED;
                
                // 登录失败，不跳转任何页面，只显示提示
                updateLoadingTip("登录失败: " + error);
                
                // 3秒后输出提示日志
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Log.e(TAG, "[登录回调] 静默登录失败，请重新启动App尝试");
                }, 3000);
            }
        });
    }

    /**
     * 更新加载提示文本
     * @param tip 提示文本
     */
    private void updateLoadingTip(String tip) {
        // runOnUiThread applies the text at once on the main thread and queues it from any other
        // thread, so callers need not know which thread they are on.
        runOnUiThread(() -> {
            if (tvLoadingTip != null) {
                tvLoadingTip.setText(tip);
            }
        });
    }

    /**
     * 处理登录结果
     * @param telnumType 手机号类型
     * @param isPhoneBinded 是否已绑定手机号
     */
    private void handleLoginResult(int telnumType, boolean isPhoneBinded) {
        // Example: (0, false) opens the binding page; (0, true) or any non-zero telnumType
        // preloads goods data and opens the main page. The preload callbacks only log, so their
        // result never changes the route.
        Log.d(TAG, "[登录结果] 处理登录结果: telnumType=" + telnumType + ", phoneBinded=" + isPhoneBinded);

        // 根据telnumType和isPhoneBinded决定跳转
        if (telnumType == 0 && !isPhoneBinded) {
            // 需要绑定手机号 - 跳转手机号绑定页
            Log.d(TAG, "[登录结果] telnumType=0，需要绑定手机号，跳转手机号绑定页");
            navigateToPhoneBinding();
        } else {
            // 无需绑定或已绑定 - 跳转主页
            Log.d(TAG, "[登录结果] 无需绑定手机号，跳转主页 (telnumType=" + telnumType + ", phoneBinded=" + isPhoneBinded + ")");
            preloadPayGoodsData();
            navigateToMain();
        }
    }

    /**
     * 获取用户信息并跳转
     * 当Token有效时调用，通过userInfo接口判断手机绑定状态
     */
    private void fetchUserInfoAndNavigate() {
        Log.d(TAG, "[Token有效流程] 开始获取用户信息...");

        PublicApiService.getInstance().getUserInfo(new PublicApiService.UserInfoCallback() {
            @Override
            public void onSuccess(PublicApiService.UserInfoResult result) {
                Log.d(TAG, "[Token有效流程] 获取用户信息成功");
                Log.d(TAG, "[Token有效流程] tel: " + (result.tel == null || result.tel.isEmpty() ? "未绑定" : result.tel));
                Log.d(TAG, "[Token有效流程] nickname: " + result.nickname);

                // 获取本地存储的telnumType
                int telnumType = SharedPreferencesManager.getInstance().getTelnumType();
                Log.d(TAG, "[Token有效流程] telnumType=" + telnumType);

                // 判断是否需要绑定手机号
                boolean hasPhoneBound = result.tel != null && !result.tel.isEmpty();

                // Example: stored telnumType 0 with empty tel opens the binding page; telnumType 0
                // with tel set opens main and stores phoneBinded true, and telnumType 1 with no
                // tel also opens main but stores phoneBinded false.
                if (telnumType == 0 && !hasPhoneBound) {
                    // telnumType=0且未绑定手机号，跳转绑定页
                    Log.d(TAG, "[Token有效流程] telnumType=0且未绑定手机号，跳转手机号绑定页");
                    navigateToPhoneBinding();
                } else {
                    // 已绑定或无需强制绑定，跳转主页
                    Log.d(TAG, "[Token有效流程] 已绑定手机号或非强制绑定，跳转主页");
                    SharedPreferencesManager.getInstance().savePhoneBinded(hasPhoneBound);
                    navigateToMain();
                }
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "[Token有效流程] 获取用户信息失败: " + error);
                Log.d(TAG, "[Token有效流程] Token可能已失效，清除Token并重新登录");

                // Token可能已失效，清除Token重新登录
                SharedPreferencesManager.getInstance().clearUserData();
                performSilentLogin();
            }
        });
    }

    /**
     * 检查用户手机号绑定状态
     * 当telnumType=0时调用，通过userInfo接口判断是否已绑定手机号
     * 
     * 流程：
     * 1. telnumType=0 → 调用userInfo接口
     * 2. userInfo返回tel字段
     * 3. 如果tel为空 → 跳转手机号绑定页
     * 4. 如果tel不为空 → 跳转主页
     */
    private void checkUserPhoneBinding() {
        Log.d(TAG, "[手机绑定检查] 开始检查手机号绑定状态...");
        Log.d(TAG, "[手机绑定检查] 当前phoneBinded=" + SharedPreferencesManager.getInstance().isPhoneBinded());

        // 检查当前Token状态
        String currentToken = SharedPreferencesManager.getInstance().getUserToken();
        Log.d(TAG, "[手机绑定检查] 调用API前 - currentToken: " + (currentToken != null ? "长度=" + currentToken.length() : "null"));

        PublicApiService.getInstance().getUserInfo(new PublicApiService.UserInfoCallback() {
            @Override
            public void onSuccess(PublicApiService.UserInfoResult result) {
                Log.d(TAG, "[手机绑定检查] 获取用户信息成功");
                Log.d(TAG, "[手机绑定检查] userId=" + result.userId);
                Log.d(TAG, "[手机绑定检查] tel: " + (result.tel == null || result.tel.isEmpty() ? "未绑定" : result.tel));
                Log.d(TAG, "[手机绑定检查] nickname: " + result.nickname);
                Log.d(TAG, "[手机绑定检查] 当前token: " + (SharedPreferencesManager.getInstance().getUserToken() != null ? "***" : "null"));

                // 判断手机号是否已绑定
                boolean hasPhoneBound = result.tel != null && !result.tel.isEmpty();
                Log.d(TAG, "[手机绑定检查] hasPhoneBound=" + hasPhoneBound + ", 准备跳转...");

                // telnumType is already known to be 0 on this path, so only tel decides the route,
                // and only the bound case writes phoneBinded to the store.
                if (hasPhoneBound) {
                    // 已绑定手机号，跳转主页
                    Log.d(TAG, "[手机绑定检查] 用户已绑定手机号，跳转主页");
                    SharedPreferencesManager.getInstance().savePhoneBinded(true);
                    navigateToMain();
                } else {
                    // 未绑定手机号，跳转手机号绑定页
                    Log.d(TAG, "[手机绑定检查] 用户未绑定手机号，跳转手机号绑定页");
                    navigateToPhoneBinding();
                }
            }

            @Override
            public void onError(String error) {
                // A failed user-info request is treated as unbound and routes to the binding page,
                // not to main.
                Log.e(TAG, "[手机绑定检查] 获取用户信息失败: " + error);
                Log.d(TAG, "[手机绑定检查] 获取用户信息失败，跳转手机号绑定页");
                
                // 获取用户信息失败，跳转手机号绑定页
                navigateToPhoneBinding();
            }
        });
    }

    /**
     * 显示隐私协议弹窗
     *
     * 流程：
     * 1. 显示隐私协议弹窗
     * 2. 用户同意 → 保存状态 + 显示Logo（其中初始化SDK并登录）
     * 3. 用户拒绝 → 回到系统桌面并关闭页面
     */
    private void showPrivacyAgreementDialog() {
        try {
            // 隐藏Logo等UI元素
            if (ivLogo != null) {
                // Logo and name become INVISIBLE, keeping their layout space, while the loading
                // container is GONE; showLogoAndWaitForLogin makes all of them visible again after
                // agreement.
                ivLogo.setVisibility(View.INVISIBLE);
            }
            if (tvAppName != null) {
                tvAppName.setVisibility(View.INVISIBLE);
            }
            if (loadingContainer != null) {
                loadingContainer.setVisibility(View.GONE);
            }

            PrivacyAgreementDialog dialog = new PrivacyAgreementDialog(this,
                new PrivacyAgreementDialog.OnAgreementClickListener() {
                    @Override
                    public void onAgreed() {
                        Log.d(TAG, "[隐私协议] 用户同意隐私协议");
                        // Agreement is persisted before showLogoAndWaitForLogin, so the saved flag
                        // is already set when SDK setup runs inside it.
                        SharedPreferencesManager.getInstance().savePrivacyAgreed(true);
                        Log.d(TAG, "[隐私协议] 同意后开始静默登录");
                        showLogoAndWaitForLogin();
                    }

                    @Override
                    public void onRejected() {
                        Log.d(TAG, "[隐私协议] 用户拒绝隐私协议");
                        // The home intent needs FLAG_ACTIVITY_NEW_TASK to bring up the launcher,
                        // and finish then closes this activity; neither SDK setup nor login has
                        // started on this path.
                        Toast.makeText(SplashActivity.this, "需要同意隐私政策才能使用本应用", Toast.LENGTH_SHORT).show();

                        // 跳转到系统桌面
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                }
            );

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            // If the dialog cannot be built or shown, the user has not agreed: neither the SDK nor
            // login starts, and the splash closes. needShowPrivacyAgreement stays true for the
            // next launch.
            Toast.makeText(this, "初始化失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * 跳转到主页
     */
    private void navigateToMain() {
        // 防止重复跳转
        if (isNavigating) {
            Log.d(TAG, "[跳转] 正在跳转中，忽略重复调用");
            return;
        }
        // navigateToMain and navigateToPhoneBinding share one flag, so whichever runs first wins.
        // Only a failed start of the binding page resets it, to fall back to this page.
        isNavigating = true;

        Log.d(TAG, "[跳转] 正在跳转到主页...");

        try {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK starts the page in a fresh task and removes this activity's
            // task, so Back from the main page does not return to the splash.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();

            // 使用淡入淡出过渡动画
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            Log.d(TAG, "[跳转] 已跳转至主页");
        } catch (Exception e) {
            // If starting the main page throws, a toast shows and the splash closes anyway;
            // isNavigating stays true, so no other route can run afterwards.
            Log.e(TAG, "[跳转] 跳转主页失败", e);
            Toast.makeText(this, "启动失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * 跳转到手机号绑定页面
     */
    private void navigateToPhoneBinding() {
        // 防止重复跳转
        if (isNavigating) {
            Log.d(TAG, "[跳转] 正在跳转中，忽略重复调用");
            return;
        }
        isNavigating = true;

        Log.d(TAG, "[跳转] 正在跳转到手机号绑定页...");

        try {
            Intent intent = new Intent(SplashActivity.this, QZPhoneBindingActivity.class);
            // Uses the same task flags as navigateToMain, so the binding page also replaces the
            // splash's task and Back does not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();

            // 使用淡入淡出过渡动画
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            Log.d(TAG, "[跳转] 已跳转至手机号绑定页");
        } catch (Exception e) {
            // The flag must be cleared first because navigateToMain returns early while it is
            // true; without the reset the fallback would do nothing.
            Log.e(TAG, "[跳转] 跳转手机号绑定页失败", e);
            Toast.makeText(this, "启动失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
            // 跳转失败，回退到主页
            isNavigating = false;
            navigateToMain();
        }
    }

    /**
     * 预加载商品数据
     * 在跳转主页前调用
     */
    private void preloadPayGoodsData() {
        Log.d(TAG, "[preloadPayGoodsData] 开始预加载商品数据...");
        
        // Exceptions thrown by the provider and errors it reports are only logged, so
        // navigateToMain still runs after this method returns.
        try {
            // 调用PaywallDataProvider预加载数据
            PaywallDataProvider.getInstance().refreshData(new PaywallDataProvider.RefreshCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "[preloadPayGoodsData] 商品数据预加载成功");
                }
                
                @Override
                public void onError(String error) {
                    Log.w(TAG, "[preloadPayGoodsData] 商品数据预加载失败: " + error);
                    // 失败不影响主流程
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "[preloadPayGoodsData] 预加载异常: " + e.getMessage(), e);
            // 异常不影响主流程
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the fullscreen flag that onCreate added to this activity's window.
        super.onDestroy();
        // 取消全屏标志
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
