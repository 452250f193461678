/*
 * Runs a screen where the user enters a mobile number, requests an SMS code and binds the number
 * after accepting the agreement. onCreate finds the views, turns two titles in the agreement label
 * into links and attaches listeners. The send and bind handlers check input, call PublicApiService
 * and handle its callbacks on the UI thread. The agreed field is the shared consent state: both
 * the agreement row and the checkbox toggle it, and it sets whether the bind button is enabled and
 * is checked again before binding. A successful send starts a 60-second resend lock; a successful
 * bind saves the flag in SharedPreferencesManager and replaces the task with MainActivity.
 */
package com.syvovio.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syvovio.app.network.PublicApiService;
import com.syvovio.app.utils.SharedPreferencesManager;
import com.syvovio.app.webview.PrivacyPolicyWebViewActivity;
import com.syvovio.app.webview.UserAgreementWebViewActivity;
import com.google.android.material.textfield.TextInputEditText;

/**
 * 手机号绑定界面
 */
public class QZPhoneBindingActivity extends AppCompatActivity {
    
    private static final String TAG = "PhoneBindingActivity";

    private TextInputEditText etPhoneNumber;
    private TextInputEditText etVerificationCode;
    private TextView tvSendCode;
    private CheckBox cbAgreement;
    private TextView tvAgreement;
    private Button btnBind;
    private View llAgreement;
    
    /**
     * Consent is kept in this field rather than read from the CheckBox; it starts false and flips
     * on every tap of the row or the box.
     */
    private boolean agreed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_binding);

        // initViews must run first, because the next two calls use the fields it fills, and
        // setupAgreementLinks uses tvAgreement without a null check.
        initViews();
        setupAgreementLinks();
        setupClickListeners();
    }

    private void initViews() {
        etPhoneNumber = findViewById(R.id.etPhoneNumber);
        etVerificationCode = findViewById(R.id.etVerificationCode);
        tvSendCode = findViewById(R.id.tvSendCode);
        cbAgreement = findViewById(R.id.cbAgreement);
        tvAgreement = findViewById(R.id.tvAgreement);
        btnBind = findViewById(R.id.btnBind);
        llAgreement = findViewById(R.id.llAgreement);
    }

    private void setupAgreementLinks() {
        // The link ranges come from indexOf on this exact text: 《隐私政策》 covers 7 to 13 and 《用户协议》
        // covers 14 to 20. If the sentence is edited, both titles must still appear word for word.
        String agreementText = "我已阅读并同意《隐私政策》和《用户协议》";
        SpannableString spannableString = new SpannableString(agreementText);

        String privacyPolicy = "《隐私政策》";
        int privacyStart = agreementText.indexOf(privacyPolicy);
        int privacyEnd = privacyStart + privacyPolicy.length();

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(QZPhoneBindingActivity.this, PrivacyPolicyWebViewActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Overriding updateDrawState replaces the default link style with purple text and
                // no underline.
                ds.setColor(Color.parseColor("#8B5CF6"));
                ds.setUnderlineText(false);
            }
        }, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String userAgreement = "《用户协议》";
        int agreementStart = agreementText.indexOf(userAgreement);
        int agreementEnd = agreementStart + userAgreement.length();

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(QZPhoneBindingActivity.this, UserAgreementWebViewActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#8B5CF6"));
                ds.setUnderlineText(false);
            }
        }, agreementStart, agreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvAgreement.setText(spannableString);
        // Without LinkMovementMethod the ClickableSpans never get taps; the transparent highlight
        // hides the colour shown while a link is pressed.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        tvAgreement.setHighlightColor(Color.TRANSPARENT);
    }

    private void setupClickListeners() {
        // 点击整个协议布局时切换勾选状态
        if (llAgreement != null) {
            llAgreement.setOnClickListener(v -> {
                // Toggles the shared flag instead of reading a view, so the row and the checkbox
                // always agree.
                agreed = !agreed;
                updateAgreementUI(agreed);
            });
        }

        // CheckBox点击事件
        if (cbAgreement != null) {
            // A CheckBox flips its own checked state before this listener runs; updateAgreementUI
            // then calls setChecked with the flag, so the box ends up matching agreed.
            cbAgreement.setOnClickListener(v -> {
                agreed = !agreed;
                updateAgreementUI(agreed);
            });
        }
        
        if (tvSendCode != null) {
            tvSendCode.setOnClickListener(v -> sendVerificationCode());
        }
        
        if (btnBind != null) {
            btnBind.setOnClickListener(v -> bindPhoneNumber());
        }
    }

    /**
     * 更新协议UI状态（勾选框和按钮）
     */
    private void updateAgreementUI(boolean agreed) {
        if (cbAgreement != null) {
            cbAgreement.setChecked(agreed);
        }

        // 按钮灰度效果
        if (btnBind != null) {
            // When not agreed the button is disabled at half opacity; once agreed it is enabled at
            // full opacity.
            btnBind.setAlpha(agreed ? 1.0f : 0.5f);
            btnBind.setEnabled(agreed);
        }
    }
    
    /**
     * 发送验证码
     */
    private void sendVerificationCode() {
        // A missing view or a null Editable gives an empty string, which the empty check below
        // reports.
        String phoneNumber = etPhoneNumber != null && etPhoneNumber.getText() != null ? 
                etPhoneNumber.getText().toString().trim() : "";
        
        Log.d(TAG, "[发送验证码] 点击发送验证码按钮");
        Log.d(TAG, "[发送验证码] 输入的手机号: " + phoneNumber);
        
        // 校验：手机号是否为空
        if (TextUtils.isEmpty(phoneNumber)) {
            Log.d(TAG, "[发送验证码] 校验失败: 手机号为空");
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 校验：手机号格式是否正确
        if (!isValidPhoneNumber(phoneNumber)) {
            Log.d(TAG, "[发送验证码] 校验失败: 手机号格式不正确");
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        
        Log.d(TAG, "[发送验证码] 校验通过，准备调用API");
        
        // 发送验证码
        PublicApiService.getInstance().sendVerificationCode(phoneNumber, new PublicApiService.SendCodeCallback() {
            @Override
            public void onSuccess() {
                // runOnUiThread keeps the Toast and the timer on the main thread, whichever thread
                // the service calls back on. The countdown starts only after the server confirms,
                // so a failed send leaves the button usable.
                runOnUiThread(() -> {
                    Toast.makeText(QZPhoneBindingActivity.this, "验证码发送成功", Toast.LENGTH_SHORT).show();
                    // 开始倒计时
                    startCountDown();
                });
            }
            
            @Override
            public void onError(String errorMessage) {
                runOnUiThread(() -> {
                    // The server's message is added to the toast, and the phone field is left as
                    // it was so the user can retry.
                    Toast.makeText(QZPhoneBindingActivity.this, "验证码发送失败: " + errorMessage, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
    
    /**
     * 绑定手机号
     */
    private void bindPhoneNumber() {
        String phoneNumber = etPhoneNumber != null && etPhoneNumber.getText() != null ? 
                etPhoneNumber.getText().toString().trim() : "";
        String verificationCode = etVerificationCode != null && etVerificationCode.getText() != null ? 
                etVerificationCode.getText().toString().trim() : "";
        
        Log.d(TAG, "[绑定手机号] 点击绑定按钮");
        Log.d(TAG, "[绑定手机号] 输入的手机号: " + phoneNumber);
        // Logs only whether a code was typed and masks its value as ***.
        Log.d(TAG, "[绑定手机号] 输入的验证码: " + (TextUtils.isEmpty(verificationCode) ? "" : "***"));
        Log.d(TAG, "[绑定手机号] 协议已勾选: " + agreed);
        
        // 校验：手机号是否为空或格式是否正确
        if (!isValidPhoneNumber(phoneNumber)) {
            Log.d(TAG, "[绑定手机号] 校验失败: 手机号格式不正确");
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 校验验证码是否为空
        if (TextUtils.isEmpty(verificationCode)) {
            Log.d(TAG, "[绑定手机号] 校验失败: 验证码为空");
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 校验：是否已阅读协议
        if (!agreed) {
            Log.d(TAG, "[绑定手机号] 校验失败: 未勾选协议");
            Toast.makeText(this, "请先同意用户协议和隐私政策", Toast.LENGTH_SHORT).show();
            return;
        }
        
        Log.d(TAG, "[绑定手机号] 校验通过，准备调用API");
        
        // 绑定手机号
        PublicApiService.getInstance().bindPhoneNumber(phoneNumber, verificationCode, new PublicApiService.BindPhoneCallback() {
            @Override
            public void onSuccess(boolean bindSuccess) {
                runOnUiThread(() -> {
                    // 保存绑定状态
                    SharedPreferencesManager.getInstance().savePhoneBinded(true);
                    
                    Toast.makeText(QZPhoneBindingActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
                    
                    // 进入首页
                    gotoMainActivity();
                });
            }
            
            @Override
            public void onError(String errorMessage) {
                runOnUiThread(() -> {
                    Toast.makeText(QZPhoneBindingActivity.this, "绑定失败: " + errorMessage, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * 校验手机号格式
     */
    private boolean isValidPhoneNumber(String phoneNumber) {
        // 手机号格式：11位数字，以1开头
        String regex = "^1[3-9]\\d{9}$";
        // Matches the whole string: 11 digits, the first being 1 and the second 3 to 9. For
        // example 13812345678 passes, while 12812345678, a 10-digit number or one with inner
        // spaces fails.
        return phoneNumber.matches(regex);
    }

    /**
     * 开始倒计时
     */
    private void startCountDown() {
        if (tvSendCode == null) return;
        
        // Disabled so no further codes can be requested while the timer runs.
        tvSendCode.setEnabled(false);
        
        // Runs for 60000 ms with 1000 ms ticks. The label shows whole seconds by integer division,
        // so 45800 ms left shows 45s后重发.
        new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvSendCode.setText((millisUntilFinished / 1000) + "s后重发");
            }
            
            @Override
            public void onFinish() {
                // Re-enables the button and restores its first label once the minute is over.
                tvSendCode.setEnabled(true);
                tvSendCode.setText("发送验证码");
            }
        }.start();
    }
    
    /**
     * 跳转到首页
     */
    private void gotoMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back from
        // MainActivity cannot return here; finish() also ends this instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
