/*
 * Checks that the registration status, the text of the background service's notification and the
 * tint of the toolbar status icon agree while the stub server turns signalling off and on, first
 * in the foreground and then in the background. shows polls all three through status,
 * notificationText and statusTint until they match or ten seconds pass. In the background the app
 * stays unregistered after signalling returns, and reaches ready only once each registered
 * ConnectivityManager callback is told that a network is available.
 */
package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.BlendModeColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;

import com.dortevo.WebPhone;
import com.dortevo.WebPhone.RegistrationStatus;
import com.dortevo.xclsoftphone.service.ServiceStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import stubs.server.StubServer;

/** Job 7: registration through the registration service; restart after failed starts; re-register when the network returns. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    static String notificationText() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The service notification is read by id 1000, and its main text is compared with a string
        // resource.
        return shadowOf(nm).getNotification(1000).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static int statusTint(MainActivity a) {
        Drawable icon = ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.menu_item_status).getIcon();
        try {
            // The tint is read by reflection from the drawable's private mBlendModeColorFilter
            // field; if that field is absent the error is rethrown unchecked.
            Field f = icon.getClass().getDeclaredField("mBlendModeColorFilter");
            f.setAccessible(true);
            return ((BlendModeColorFilter) f.get(icon)).getColor();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the status, the notification text and (when shown) the toolbar icon's colour agree. */
    static void shows(MainActivity a, RegistrationStatus status, int text, Integer color) {
        // status.name() is the failure message, so a timeout shows which state was awaited; a null
        // colour skips the icon check for when the activity is stopped.
        assertTrue(status.name(), AppHarness.waitFor(() -> status() == status && notificationText().equals(a.getString(text))
                && (color == null || statusTint(a) == a.getColor(color)), 10000));
    }

    static RegistrationStatus status() {
        return WebPhone.getInstance().getRegistrationStatus();
    }

    @Test
    public void registersRestartsAndReregistersWhenNetworkReturns() throws Exception {
        StubServer server = AppHarness.startServer();
        ActivityController<MainActivity> c = AppHarness.launch();
        MainActivity a = c.get();
        AppHarness.login(a, "alice", "alice-pass");
        shows(a, RegistrationStatus.XCL_PHONE_READY, R.string.background_service_status_registered, R.color.green_500);

        server.signalling(false);
        shows(a, RegistrationStatus.UNREGISTERED, R.string.background_service_status_unregistered, R.color.red);
        // Signalling stays off for 2.5 seconds before it returns, and registration must then
        // recover on its own in the foreground.
        AppHarness.waitFor(() -> false, 2500);
        server.signalling(true);
        shows(a, RegistrationStatus.XCL_PHONE_READY, R.string.background_service_status_registered, R.color.green_500);

        c.pause().stop();
        assertTrue(AppHarness.waitFor(() -> !ServiceStateManager.find("ApplicationLifecycleObserver").isRunning(), 3000));
        server.signalling(false);
        shows(a, RegistrationStatus.UNREGISTERED, R.string.background_service_status_unregistered, null);
        server.signalling(true);
        AppHarness.waitFor(() -> false, 2000);
        // Two seconds after signalling returns, the backgrounded app is still unregistered.
        assertEquals(RegistrationStatus.UNREGISTERED, status());
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            // Calling onAvailable on every registered callback stands in for the network coming
            // back.
            cb.onAvailable(cm.getActiveNetwork());
        }
        shows(a, RegistrationStatus.XCL_PHONE_READY, R.string.background_service_status_registered, null);
    }
}
