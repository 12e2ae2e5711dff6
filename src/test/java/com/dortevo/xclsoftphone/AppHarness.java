package com.dortevo.xclsoftphone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.startup.InitializationProvider;

import com.dortevo.WebPhone;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** Starts the replacement server and the app the way the launcher and the tests share. */
public final class AppHarness {
    public static final int HTTPS_PORT = 443;
    public static final int WSS_PORT = 8443;

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private AppHarness() {
    }

    public static StubServer startServer() throws Exception {
        return StubServer.start(Path.of("stubs/data"), Path.of("target/stub-cert/localhost.p12"),
                "changeit".toCharArray(), HTTPS_PORT, WSS_PORT);
    }

    /** Grants the start permissions, sets up the declared FirebaseInitProvider and androidx.startup's
     * InitializationProvider (ProcessLifecycleOwner), lets MediaPlayer play any sound, launches MainActivity. */
    public static ActivityController<MainActivity> launch() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dortevo.xclsoftphone.firebaseinitprovider");
        Robolectric.setupContentProvider(InitializationProvider.class, "com.dortevo.xclsoftphone.androidx-startup");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Logs in through the login screen and waits until the web phone is registered and ready. */
    public static void login(MainActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.domain_edittext)).setText("localhost");
        ((EditText) activity.findViewById(R.id.userid_edittext)).setText(user);
        ((EditText) activity.findViewById(R.id.password_edittext)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        if (!waitFor(() -> WebPhone.getInstance().getRegistrationStatus() == WebPhone.RegistrationStatus.XCL_PHONE_READY, 20000)) {
            throw new AssertionError("not registered: " + WebPhone.getInstance().getRegistrationStatus());
        }
    }

    /** Does the system's part for services the app started: one instance a class (per test's application), each intent delivered. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null || shadowOf(c.get()).isStoppedBySelf() || c.get().getApplication() != RuntimeEnvironment.getApplication()) {
                try {
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, c);
            }
            c.withIntent(i).startCommand(0, 1);
            if (shadowOf(c.get()).isStoppedBySelf()) {
                c.destroy();
            }
        }
    }

    /** The running instance of a service class the app started, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> c = services.get(type.getName());
        return c == null ? null : (T) c.get();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets real time and the main looper's clock run, and started services run, until the condition
     * holds; false on timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        runServices();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            runServices();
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
