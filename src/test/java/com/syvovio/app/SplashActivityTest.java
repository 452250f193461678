/*
 * Robolectric tests for SplashActivity's first-launch privacy dialog. Agree stays disabled until
 * the checkbox is ticked, reject sends the user to the home screen and saves nothing, and agreeing
 * is stored so a second launch shows no dialog. ShadowDialog.getLatestDialog returns the dialog
 * the activity showed during setup.
 */
package com.syvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syvovio.app.utils.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstLaunchShowsPrivacyDialogWithAgreeDisabledUntilChecked() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        Button agree = dialog.findViewById(R.id.btnAgree);
        assertFalse(agree.isEnabled());
        ((CheckBox) dialog.findViewById(R.id.cbAgreement)).setChecked(true);
        assertTrue(agree.isEnabled());
    }

    @Test
    public void rejectGoesHomeAndSavesNothing() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnReject).performClick();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        // Rejecting starts a home-category intent and finishes the splash screen.
        assertTrue(next.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(controller.get().isFinishing());
        // The prompt is still pending, which shows the rejection was not stored.
        assertTrue(SharedPreferencesManager.getInstance().needShowPrivacyAgreement());
    }

    @Test
    public void agreeIsSavedSoTheNextLaunchShowsNoDialog() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.cbAgreement)).setChecked(true);
        dialog.findViewById(R.id.btnAgree).performClick();
        assertFalse(dialog.isShowing());
        // After agreeing, the dialog closes and the splash screen moves on to logging in.
        assertEquals("正在登录...", ((TextView) controller.get().findViewById(R.id.tvLoadingTip)).getText().toString());

        // Clears the recorded dialogs, so a null below means the second launch showed none, not
        // that the first dialog is found again.
        ShadowDialog.reset();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
