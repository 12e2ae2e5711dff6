package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dortevo.xclsoftphone.data.LoginPreference;
import com.dortevo.xclsoftphone.util.AppNavigator;
import com.dortevo.xclsoftphone.util.SharedPreferenceHelper;
import com.google.android.material.tabs.TabLayout;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Job 4: an expired token is refreshed and the request retried; a failed refresh ends on the login screen with its message. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {
    static final int BAR = com.google.android.material.R.id.snackbar_text;
    static StubServer server;

    /** Saves a session whose access token is expired at once (lifetime 0). */
    static void saveExpiredSession(int refreshSeconds) throws Exception {
        if (server == null) {
            server = AppHarness.startServer();
        }
        server.tokenLifetimeSeconds = 0;
        server.refreshTokenLifetimeSeconds = refreshSeconds;
        StartTest.saveSession("alice", "alice-pass");
        server.tokenLifetimeSeconds = 3600;
    }

    @Test
    public void sessionEndsOnLoginWhenRefreshFails() throws Exception {
        saveExpiredSession(0);
        MainActivity a;
        synchronized (server) {
            // The server answers once the app is up (its handler takes this lock), as over a real network.
            a = AppHarness.launch().get();
        }
        assertTrue(AppHarness.waitFor(() -> AppNavigator.isLoginFragmentOnlyActive() && a.findViewById(BAR) != null, 20000));
        assertEquals("Your session has expired, please log in again", ((TextView) a.findViewById(BAR)).getText().toString());
        assertFalse(LoginPreference.isAccessTokenAvailable());
    }

    @Test
    public void sessionKeptByRefreshThenEndedOnMain() throws Exception {
        saveExpiredSession(3600);
        String expired = SharedPreferenceHelper.getStringValue("VCPAccessToken");
        MainActivity a = AppHarness.launch().get();
        assertTrue(AppHarness.waitFor(StartTest::ready, 20000));
        assertTrue(AppNavigator.isMainFragmentActive());
        String fresh = SharedPreferenceHelper.getStringValue("VCPAccessToken");
        assertNotEquals(expired, fresh);
        String refresh = SharedPreferenceHelper.getStringValue("VCPRefreshToken");
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(fresh) || l.msg.contains(refresh)));

        // The server ends the session; the next request (Recent tab) fails to refresh: the app leaves.
        server.endSessions();
        ((TabLayout) a.findViewById(R.id.main_tablayout)).getTabAt(2).select();
        assertTrue(AppHarness.waitFor(AppNavigator::isLoginFragmentOnlyActive, 20000));
        assertEquals(a.getString(R.string.unauthorized_message), ShadowToast.getTextOfLatestToast());
    }
}
