/*
 * Drives SplashActivity against the backend to check where a launch leads: which activity it
 * starts, what login data it stores, and how it handles a saved token, a rejected token or an
 * unreachable server. Each test sets the backend's telnumType, agrees to the privacy dialog when
 * none is stored, then waits for the splash to finish.
 */
package com.syvovio.app;

import static com.syvovio.app.AppTestSupport.startBackend;
import static com.syvovio.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.syvovio.app.network.PaywallDataProvider;
import com.syvovio.app.network.PublicApiService;
import com.syvovio.app.utils.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    private SplashActivity agreeOnFirstLaunch() {
        // setup runs the activity up to resume, where a first launch shows the privacy dialog that
        // the following lines answer.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.cbAgreement)).setChecked(true);
        dialog.findViewById(R.id.btnAgree).performClick();
        return splash;
    }

    private Intent waitForNavigation(SplashActivity splash) {
        // The splash finishes once it has started its next page, so the started intent is read
        // only after that.
        waitUntil(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }

    private SharedPreferencesManager prefs() {
        return SharedPreferencesManager.getInstance();
    }

    @Test
    public void silentLoginStoresTheAccountAndOpensMainWhenNoBindingIsAsked() throws Exception {
        // telnumType 1 for new accounts leads straight to MainActivity with the phone left
        // unbound.
        startBackend(1);
        Intent next = waitForNavigation(agreeOnFirstLaunch());

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(prefs().getUserToken().isEmpty());
        assertTrue(prefs().getUserId() > 0);
        assertEquals(1, prefs().getTelnumType());
        assertFalse(prefs().isPhoneBinded());
        // the paywall goods were preloaded on the way
        waitUntil(() -> !PaywallDataProvider.getInstance().getSubscribeGoodsByType("me").isEmpty());
        // a later login on this device, which has no AndroidID, finds the same account
        int userId = prefs().getUserId();
        AppTestSupport.login();
        assertEquals(userId, prefs().getUserId());
    }

    @Test
    public void telnumTypeZeroAsksUserInfoAndOpensPhoneBindingWhileUnbound() throws Exception {
        // With telnumType 0 and no bound phone the splash sends the user to phone binding.
        startBackend(0);
        Intent next = waitForNavigation(agreeOnFirstLaunch());

        assertEquals(QZPhoneBindingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, prefs().getTelnumType());
    }

    @Test
    public void telnumTypeZeroWithABoundTelOpensMain() throws Exception {
        startBackend(0);
        // A unique ANDROID_ID per run gives this test its own account, so a phone bound here does
        // not carry into other tests.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-bound-" + System.nanoTime());
        AppTestSupport.login();
        AtomicBoolean bound = new AtomicBoolean();
        PublicApiService api = PublicApiService.getInstance();
        // Both onError bodies are empty, so a failure shows up only as waitUntil timing out.
        api.sendVerificationCode("13800138000", new PublicApiService.SendCodeCallback() {
            @Override
            public void onSuccess() {
                api.bindPhoneNumber("13800138000", BackendStub.codeFor("13800138000"),
                        new PublicApiService.BindPhoneCallback() {
                            @Override
                            public void onSuccess(boolean ok) {
                                bound.set(true);
                            }

                            @Override
                            public void onError(String error) {
                            }
                        });
            }

            @Override
            public void onError(String error) {
            }
        });
        waitUntil(bound::get);
        // Dropping only the login data keeps the device, so the next launch logs in again to the
        // same account, which now reports a bound phone.
        prefs().clearUserData();

        Intent next = waitForNavigation(agreeOnFirstLaunch());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(prefs().isPhoneBinded());
    }

    @Test
    public void laterLaunchWithATokenAsksUserInfoWithoutDialogOrLogin() throws Exception {
        startBackend(0);
        waitForNavigation(agreeOnFirstLaunch());
        String token = prefs().getUserToken();
        ShadowDialog.reset();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No dialog appears on this launch because the agreement from the first one is still
        // stored.
        assertNull(ShadowDialog.getLatestDialog());
        Intent next = waitForNavigation(splash);
        // Still ends at phone binding, since the account's telnumType is 0 and nothing was bound.
        assertEquals(QZPhoneBindingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(token, prefs().getUserToken());
    }

    @Test
    public void aRejectedTokenIsClearedAndLoginRunsAgain() throws Exception {
        startBackend(1);
        // init is needed before the direct writes below because no splash has created the instance
        // yet.
        SharedPreferencesManager.init(RuntimeEnvironment.getApplication());
        // Storing the agreement skips the dialog, so this launch goes straight to checking the
        // saved token.
        prefs().savePrivacyAgreed(true);
        prefs().saveUserToken("expired-token");
        prefs().saveUserId(7);

        Intent next = waitForNavigation(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The backend rejects the saved token, so the splash clears it and a fresh login stores a
        // new token and userId.
        assertNotEquals("expired-token", prefs().getUserToken());
        assertNotEquals(7, prefs().getUserId());
    }

    @Test
    public void loginFailureShowsTheErrorAndStays() throws Exception {
        BackendStub.stop();
        try {
            SplashActivity splash = agreeOnFirstLaunch();
            TextView tip = splash.findViewById(R.id.tvLoadingTip);
            // The loading tip shows the failure prefix followed by the error, and the splash stays
            // open.
            waitUntil(() -> tip.getText().toString().startsWith("登录失败: "));
            assertFalse(splash.isFinishing());
            assertTrue(prefs().getUserToken().isEmpty());
        } finally {
            // Restarted in finally so later tests find the backend running even when an assertion
            // fails.
            BackendStub.start();
        }
    }
}
