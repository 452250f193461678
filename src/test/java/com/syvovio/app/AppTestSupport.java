/*
 * Shared Robolectric helpers: they set the telnumType the backend gives new accounts, log in
 * through the real PublicApiService, replay an Alipay return, and wait for asynchronous work.
 * Waiting always idles the main looper, because callbacks posted to the main thread run only when
 * Robolectric's paused looper is idled.
 */
package com.syvovio.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.content.Intent;

import com.syvovio.app.network.PublicApiService;
import com.syvovio.app.payment.AlipayEntryActivity;
import com.syvovio.app.utils.SharedPreferencesManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import backend.BackendStub;

/** Starts the backend stand-in and waits for the app's background work, running the main looper. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static void startBackend(int telnumType) throws Exception {
        // Set first, so accounts created after start get this telnumType.
        BackendStub.newAccountTelnumType = telnumType;
        BackendStub.start();
    }

    /** Logs a new account in through PublicApiService and stores its token and userId, as the splash does. */
    public static void login() {
        // init runs first because the callback writes through getInstance, which is null until
        // then.
        SharedPreferencesManager.init(RuntimeEnvironment.getApplication());
        AtomicBoolean done = new AtomicBoolean();
        PublicApiService.getInstance().silentLogin(RuntimeEnvironment.getApplication(),
                new PublicApiService.SilentLoginCallback() {
                    @Override
                    public void onSuccess(PublicApiService.LoginResult result) {
                        SharedPreferencesManager.getInstance().saveUserToken(result.accessToken);
                        SharedPreferencesManager.getInstance().saveUserId(result.userId);
                        SharedPreferencesManager.getInstance().saveTelnumType(result.telnumType);
                        done.set(true);
                    }

                    @Override
                    public void onError(String error) {
                        fail(error);
                    }
                });
        // The callback can only run once the main looper is idled, which waitUntil does.
        waitUntil(done::get);
    }

    /**
     * Plays the Alipay app returning to this app: AlipayEntryActivity starts with the given intent
     * and broadcasts the result, which is handed to the registered receivers at once, as the
     * system would deliver it, ahead of anything else queued on the main thread.
     */
    public static AlipayEntryActivity alipayReturns(Intent intent) {
        AlipayEntryActivity entry = Robolectric.buildActivity(AlipayEntryActivity.class, intent).create().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The last broadcast sent is taken as the one AlipayEntryActivity has just sent.
        Intent result = app.getBroadcastIntents().get(app.getBroadcastIntents().size() - 1);
        for (ShadowApplication.Wrapper receiver : app.getRegisteredReceivers()) {
            // Only receivers whose filter has the result's action get it, called directly instead
            // of through the looper.
            if (receiver.intentFilter.hasAction(result.getAction())) {
                receiver.broadcastReceiver.onReceive(receiver.context, result);
            }
        }
        return entry;
    }

    public static void waitUntil(BooleanSupplier condition) {
        // Gives up after 20 seconds, polling every 20 ms.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling each round runs the callbacks posted since the last check, which may be what
            // makes the condition true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle flushes whatever the step that met the condition queued behind it, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
