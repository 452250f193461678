/*
 * Launches SplashActivity under Robolectric with native graphics while BackendStub serves the API.
 * It prints the visible texts of the activity and of any dialog it shows, then draws both into one
 * PNG with the dialog centered over the dimmed screen. The dialog has its own window, so it has to
 * be drawn separately from the activity's decor view.
 */
package com.syvovio.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import backend.BackendStub;

/**
 * The app's start on this machine (not a test: mvn test leaves it out, the README's start command
 * names it). Robolectric is the device; the backend stand-in answers the API hosts. It launches
 * SplashActivity as a first install does, prints the texts on screen and saves them as
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendStub.start();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View screen = splash.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();

        StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        if (dialog != null) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("=== On screen ===\n" + texts);

        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            // Covers the drawn screen with one fill color before the dialog is drawn. The
            // translate then centers the dialog: a 1000-wide screen and an 800-wide dialog give a
            // left offset of 100.
            canvas.drawColor(0x99000000);
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f,
                    (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // Relative path, so the target directory must exist under the working directory.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Saved target/start.png ===");
        BackendStub.stop();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass, such as a button, counts, and empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
