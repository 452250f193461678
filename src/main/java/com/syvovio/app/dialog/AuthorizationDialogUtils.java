/*
 * Builds and shows a styled dialog from a custom layout that cannot be cancelled by the user. Its
 * confirm and cancel buttons each dismiss it and then run the matching callback. An exception
 * while building or showing it runs onError instead. The face-upload variant passes an error
 * handler that runs onCancel, so a failure to show is handled like a decline.
 */
package com.syvovio.app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.syvovio.app.R;

/**
 * iOS风格授权弹窗工具类
 * 用于显示需要用户授权的弹窗
 */
public class AuthorizationDialogUtils {

    /**
     * 显示授权弹窗
     *
     * @param context 上下文
     * @param onConfirm 点击确认按钮的回调
     * @param onCancel 点击取消按钮的回调
     * @param onError 发生错误的回调
     */
    public static void showAuthorizationDialog(
            Context context,
            Runnable onConfirm,
            Runnable onCancel,
            Runnable onError) {
        // The try covers only building and showing the dialog; exceptions thrown later inside the
        // click callbacks are not caught here and never reach onError.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context, R.style.IOSDialogStyle);
            // With cancelling disabled, the back key and outside taps do not close the dialog, so
            // closing depends on the button listeners below.
            builder.setCancelable(false);

            // 加载自定义布局
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflating with a null parent means the root's layout params are not applied; the
            // builder places the view inside the dialog frame.
            View dialogView = inflater.inflate(R.layout.dialog_ios_authorization, null);
            builder.setView(dialogView);

            AlertDialog dialog = builder.create();

            // 设置确认按钮
            Button btnConfirm = dialogView.findViewById(R.id.btnConfirm);
            if (btnConfirm != null) {
                btnConfirm.setOnClickListener(v -> {
                    // Dismissal comes before the callback, so the dialog closes even when
                    // onConfirm is null or throws.
                    dialog.dismiss();
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                });
            }

            // 设置取消按钮
            Button btnCancel = dialogView.findViewById(R.id.btnCancel);
            if (btnCancel != null) {
                btnCancel.setOnClickListener(v -> {
                    dialog.dismiss();
                    if (onCancel != null) {
                        onCancel.run();
                    }
                });
            }

            dialog.show();
        } catch (Exception e) {
            if (onError != null) {
                onError.run();
            }
        }
    }

    /**
     * 显示人脸照片上传的授权弹窗
     *
     * @param context 上下文
     * @param onConfirm 点击确认按钮的回调
     * @param onCancel 点击取消按钮的回调
     */
    public static void showFaceUploadAuthorization(
            Context context,
            Runnable onConfirm,
            Runnable onCancel) {
        // If the dialog cannot be shown, no consent was given, so the upload is cancelled.
        showAuthorizationDialog(context, onConfirm, onCancel, () -> {
            // 如果发生错误，按取消处理
            if (onCancel != null) {
                onCancel.run();
            }
        });
    }
}
