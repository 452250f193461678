/*
 * Robolectric tests for QZPhoneBindingActivity, each on a fresh screen over a logged-in session
 * and the backend from startBackend. type and click drive fields and buttons by view id. Results
 * are read from the latest toast, the codes BackendStub issued, the next started activity and the
 * stored preferences. Validation toasts appear right on the click, while sending a code and
 * binding wait for the backend's answer.
 */
package com.syvovio.app;

import static com.syvovio.app.AppTestSupport.startBackend;
import static com.syvovio.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.syvovio.app.network.PublicApiService;
import com.syvovio.app.utils.SharedPreferencesManager;
import com.syvovio.app.webview.PrivacyPolicyWebViewActivity;
import com.syvovio.app.webview.UserAgreementWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class PhoneBindingTest {

    private QZPhoneBindingActivity activity;

    @Before
    public void setUp() throws Exception {
        startBackend(0);
        AppTestSupport.login();
        activity = Robolectric.buildActivity(QZPhoneBindingActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void sendCodeChecksThePhoneThenCountsDown() {
        // An empty number is checked first and the format second. 12345678901 has eleven digits
        // yet is rejected while 13912345678 passes, so the check covers more than length.
        click(R.id.tvSendCode);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        type(R.id.etPhoneNumber, "12345678901");
        click(R.id.tvSendCode);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        type(R.id.etPhoneNumber, "13912345678");
        click(R.id.tvSendCode);
        waitUntil(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // BackendStub records the code it issued for each number, which shows that a code was
        // really sent.
        assertNotNull(BackendStub.codeFor("13912345678"));
        TextView sendCode = activity.findViewById(R.id.tvSendCode);
        // The button stays disabled during the countdown.
        assertFalse(sendCode.isEnabled());
        // After 30 seconds of looper time the countdown is still running. After 31 more, 61 in
        // all, the original label is back, so the countdown lasts longer than 30 seconds and at
        // most 61.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(sendCode.getText().toString().endsWith("s后重发"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(sendCode.isEnabled());
        assertEquals("发送验证码", sendCode.getText().toString());
    }

    @Test
    public void bindChecksEachFieldThenBindsWithTheIssuedCode() {
        // Each click stops at the first failing check: phone number, then code, then agreement.
        type(R.id.etPhoneNumber, "1381234");
        click(R.id.btnBind);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(R.id.etPhoneNumber, "13712345678");
        click(R.id.btnBind);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        type(R.id.etVerificationCode, "000000");
        click(R.id.btnBind);
        assertEquals("请先同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast());

        // Ticks the agreement through its row, then has a real code issued for the number.
        click(R.id.llAgreement);
        click(R.id.tvSendCode);
        waitUntil(() -> BackendStub.codeFor("13712345678") != null);
        String code = BackendStub.codeFor("13712345678");
        // Picks a six-digit code that cannot equal the issued one, so the backend must reject it.
        type(R.id.etVerificationCode, code.equals("000000") ? "111111" : "000000");
        click(R.id.btnBind);
        waitUntil(() -> "绑定失败: 验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        type(R.id.etVerificationCode, code);
        click(R.id.btnBind);
        waitUntil(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity opens in a new task that clears the old one, so Back does not lead back to
        // binding.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(SharedPreferencesManager.getInstance().isPhoneBinded());

        // Reads the user back from the backend to show the number was bound there, not only
        // flagged locally. onError does nothing, so a failed call leaves tel null and the wait
        // never sees it set.
        AtomicReference<String> tel = new AtomicReference<>();
        PublicApiService.getInstance().getUserInfo(new PublicApiService.UserInfoCallback() {
            @Override
            public void onSuccess(PublicApiService.UserInfoResult result) {
                tel.set(result.tel);
            }

            @Override
            public void onError(String error) {
            }
        });
        waitUntil(() -> tel.get() != null);
        assertEquals("13712345678", tel.get());
    }

    @Test
    public void agreementRowAndBoxToggleTheBindButtonAndTheLinksOpenTheirPages() {
        CheckBox box = activity.findViewById(R.id.cbAgreement);
        Button bind = activity.findViewById(R.id.btnBind);
        // The row and the checkbox each toggle the box. The bind button is enabled at full alpha
        // only while the box is ticked, and disabled at alpha 0.5 otherwise.
        click(R.id.llAgreement);
        assertTrue(box.isChecked());
        assertTrue(bind.isEnabled());
        assertEquals(1.0f, bind.getAlpha(), 0f);
        box.performClick();
        assertFalse(box.isChecked());
        assertFalse(bind.isEnabled());
        assertEquals(0.5f, bind.getAlpha(), 0f);

        TextView agreement = activity.findViewById(R.id.tvAgreement);
        // The agreement text holds two clickable spans: the first opens the privacy policy and the
        // second the user agreement.
        ClickableSpan[] links = ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(agreement);
        assertEquals(PrivacyPolicyWebViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        links[1].onClick(agreement);
        assertEquals(UserAgreementWebViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
