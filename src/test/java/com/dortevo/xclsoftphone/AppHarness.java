package com.dortevo.xclsoftphone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** Starts the replacement server and the app the way the launcher and the tests share. */
public final class AppHarness {
    public static final int HTTPS_PORT = 443;
    public static final int WSS_PORT = 8443;

    private AppHarness() {
    }

    public static StubServer startServer() throws Exception {
        return StubServer.start(Path.of("stubs/data"), Path.of("target/stub-cert/localhost.p12"),
                "changeit".toCharArray(), HTTPS_PORT, WSS_PORT);
    }

    /** Grants the start permissions, sets up the declared FirebaseInitProvider, launches MainActivity. */
    public static ActivityController<MainActivity> launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dortevo.xclsoftphone.firebaseinitprovider");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets real time and the main looper's clock run until the condition holds; false on timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
        return true;
    }
}
