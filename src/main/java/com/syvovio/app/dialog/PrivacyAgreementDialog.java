/*
 * Shows a consent dialog that the back key and outside taps cannot close, so it closes through its
 * agree or reject buttons. The agree button starts disabled and half transparent and follows the
 * checkbox. On click it also checks the tracked checkbox state before calling onAgreed. Two
 * clickable spans in the consent line open the privacy policy and user agreement screens. Setup
 * errors are logged and shown as a toast instead of being thrown, so the dialog is still
 * constructed with whatever parts were wired up.
 */
package com.syvovio.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.app.R;
import com.syvovio.app.webview.PrivacyPolicyWebViewActivity;
import com.syvovio.app.webview.UserAgreementWebViewActivity;

/**
 * 隐私协议弹窗
 * 强制用户同意隐私政策才能使用APP
 */
public class PrivacyAgreementDialog extends Dialog {

    /**
     * May be null; then agreeing shows only the reminder toast and rejecting just dismisses.
     */
    private OnAgreementClickListener listener;
    /**
     * Mirrors the checkbox through its change listener and starts false, matching the initially
     * disabled agree button.
     */
    private boolean isCheckboxChecked = false;

    public interface OnAgreementClickListener {
        void onAgreed();
        void onRejected();
    }

    public PrivacyAgreementDialog(Context context, OnAgreementClickListener listener) {
        super(context, R.style.PrivacyDialogStyle);
        this.listener = listener;
        // Runs inside the constructor, so the content view and listeners are in place before any
        // show() call.
        init();
    }

    private void init() {
        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        try {
            // 设置内容视图
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_privacy_agreement, null);
            // This comes after requestWindowFeature because Android rejects window features
            // requested once content has been set.
            setContentView(view);

            // 设置不可取消（强制用户选择）
            setCancelable(false);
            setCanceledOnTouchOutside(false);

            // 设置窗口样式
            Window window = getWindow();
            if (window != null) {
                // A transparent window background lets the layout's own shape show instead of the
                // default dialog frame.
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }

            // 初始化视图
            initViews(view);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "初始化弹窗失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void initViews(View view) {
        // Each view lookup is null-checked, so a layout missing some of these ids still builds
        // with the remaining views wired up.
        try {
            CheckBox cbAgreement = view.findViewById(R.id.cbAgreement);
            Button btnAgree = view.findViewById(R.id.btnAgree);
            Button btnReject = view.findViewById(R.id.btnReject);
            TextView tvContent = view.findViewById(R.id.tvContent);
            TextView tvAgreementText = view.findViewById(R.id.tvAgreementText);

            // 加载协议内容
            String content = getContext().getString(R.string.privacy_agreement_content);
            if (tvContent != null) {
                tvContent.setText(content);
            }

            // 设置可点击的协议文本
            if (tvAgreementText != null) {
                String agreementText = "已阅读并同意《隐私政策》和《用户协议》";
                tvAgreementText.setText(agreementText);
                // LinkMovementMethod routes taps to ClickableSpan.onClick; without it the spans
                // would be drawn but not clickable.
                tvAgreementText.setMovementMethod(LinkMovementMethod.getInstance());

                // Span offsets index this string: 6 to 12 (end exclusive) covers 《隐私政策》 at indices
                // 6–11, and 13 to 19 covers 《用户协议》 at 13–18. Editing the text requires updating
                // these offsets.
                SpannableString spannableString = new SpannableString(agreementText);
                // 隐私政策可点击
                final int primaryColor = getContext().getResources().getColor(R.color.colorPrimary, null);
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(getContext(), PrivacyPolicyWebViewActivity.class);
                        getContext().startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(primaryColor);
                        ds.setUnderlineText(true);
                    }
                }, 6, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // 用户协议可点击
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(getContext(), UserAgreementWebViewActivity.class);
                        getContext().startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(primaryColor);
                        ds.setUnderlineText(true);
                    }
                }, 13, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Replaces the plain text set above with the spanned version.
                tvAgreementText.setText(spannableString);
            }

            // 勾选框监听
            if (cbAgreement != null) {
                // Enabled state and alpha are updated on every change, so unticking the box
                // disables the button again.
                cbAgreement.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    isCheckboxChecked = isChecked;
                    // 根据勾选状态启用/禁用"同意并使用"按钮
                    if (btnAgree != null) {
                        btnAgree.setEnabled(isChecked);
                        btnAgree.setAlpha(isChecked ? 1.0f : 0.5f);
                    }
                });
            }

            // 同意并使用按钮
            if (btnAgree != null) {
                // 初始状态禁用
                btnAgree.setEnabled(false);
                btnAgree.setAlpha(0.5f);

                // onAgreed runs before dismiss, so if it throws, the catch shows a toast and the
                // dialog stays open.
                btnAgree.setOnClickListener(v -> {
                    try {
                        if (isCheckboxChecked && listener != null) {
                            listener.onAgreed();
                            dismiss();
                        } else {
                            // Reached when the box is unticked or when no listener was supplied.
                            Toast.makeText(getContext(), "请先勾选同意", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), "同意操作失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // 拒绝不用按钮
            if (btnReject != null) {
                // Dismiss follows onRejected whether or not a listener is set; if onRejected
                // throws, dismiss is skipped and the error is only logged.
                btnReject.setOnClickListener(v -> {
                    try {
                        if (listener != null) {
                            listener.onRejected();
                        }
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "初始化视图失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
