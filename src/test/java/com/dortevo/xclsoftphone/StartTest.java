package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.dortevo.VCPAuthenticator;
import com.dortevo.WebPhone;
import com.dortevo.xclsoftphone.data.LoginPreference;
import com.dortevo.xclsoftphone.util.AppNavigator;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Job 1: app start asks its permissions; with a saved session it reaches the main screen and its tabs. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /** The session an earlier run left: domain as LoginFragment saves it, tokens as the app's authenticator stores them. */
    static void saveSession(String user, String password) throws Exception {
        // The domain is stored before login is called, and the test server is already listening on
        // localhost by then.
        LoginPreference.setDomain("localhost");
        // A count of one that only onLoginSuccess releases, so every other outcome leaves it at
        // one.
        CountDownLatch done = new CountDownLatch(1);
        VCPAuthenticator.getInstance().login(user, password, new VCPAuthenticator.LoginCompleteCallBack() {
            // Two-factor, bad credentials, bad domain and security-code outcomes do nothing here,
            // so any of them shows up as the 10-second timeout below rather than as an immediate
            // failure.
            public void onTwoFactorNeed(String loginToken) {
            }

            public void onInvalidCredentials(String error) {
            }

            public void onInvalidDomain() {
            }

            public void onSecurityCodeNeed() {
            }

            public void onLoginSuccess() {
                done.countDown();
            }
        });
        // await returns false if success has not arrived within 10 seconds, which fails the
        // assertion.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Polled by AppHarness.waitFor; true only once WebPhone reports XCL_PHONE_READY.
     */
    static boolean ready() {
        return WebPhone.getInstance().getRegistrationStatus() == WebPhone.RegistrationStatus.XCL_PHONE_READY;
    }

    @Test
    public void audioDeniedBeforeShowsItsRationaleAndAsksAgain() {
        // The Firebase init provider is registered under its authority before the activity is
        // built.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dortevo.xclsoftphone.firebaseinitprovider");
        // Makes shouldShowRequestPermissionRationale return true for RECORD_AUDIO, the case of a
        // user who refused it once.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bar is added after the activity is set up, so its view is polled for up to 5 seconds
        // before its text is read.
        assertTrue(AppHarness.waitFor(() -> a.findViewById(SessionTest.BAR) != null, 5000));
        assertEquals(a.getString(R.string.record_audio_permission), ((TextView) a.findViewById(SessionTest.BAR)).getText().toString());
        // Clicking the Material snackbar's action must issue a new request holding only
        // RECORD_AUDIO.
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void permissionsAskedAndLoginShownWithoutThem() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dortevo.xclsoftphone.firebaseinitprovider");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a rationale both permissions go out in one request; assertArrayEquals also
        // checks their order.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertTrue(AppHarness.waitFor(AppNavigator::isLoginFragmentOnlyActive, 5000));
    }

    @Test
    public void savedSessionReachesMainWithItsTabs() throws Exception {
        // The server has to run before saveSession, whose login needs it.
        AppHarness.startServer();
        saveSession("alice", "alice-pass");
        MainActivity a = AppHarness.launch().get();
        // Registration can take up to 20 seconds after launch.
        assertTrue(AppHarness.waitFor(StartTest::ready, 20000));
        assertTrue(AppNavigator.isMainFragmentActive());
        TabLayout tabs = a.findViewById(R.id.main_tablayout);
        // Exactly three tabs, in the order Keypad, Contacts, Recent.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Keypad", tabs.getTabAt(0).getText().toString());
        assertEquals("Contacts", tabs.getTabAt(1).getText().toString());
        assertEquals("Recent", tabs.getTabAt(2).getText().toString());
    }
}
