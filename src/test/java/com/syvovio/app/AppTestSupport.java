package com.syvovio.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import backend.BackendStub;

/** Starts the backend stand-in and waits for the app's background work, running the main looper. */
final class AppTestSupport {

    private AppTestSupport() {
    }

    static void startBackend(int telnumType) throws Exception {
        BackendStub.newAccountTelnumType = telnumType;
        BackendStub.start();
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
