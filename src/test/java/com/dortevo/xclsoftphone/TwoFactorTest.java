/*
 * Drives TwoFactorFragment against one shared StubServer: bob logs in with a two-factor code,
 * carol with a security code. server() starts the server lazily. Name order runs the security-code
 * test first, then the two-factor test, and last the unreachable test, which stops the server and
 * clears the field. codeScreen waits for the login screen, submits credentials and checks the code
 * screen's title. verify types a code and returns the error text once one appears or the screen is
 * left.
 */
package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.dortevo.xclsoftphone.data.LoginPreference;
import com.dortevo.xclsoftphone.util.AppNavigator;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Job 3: two-factor code (bob) and security code (carol) on TwoFactorFragment. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoFactorTest {
    /**
     * Static, so every test in the class shares it; set back to null after it is stopped so
     * server() starts a new one.
     */
    static StubServer server;

    static StubServer server() throws Exception {
        if (server == null) {
            server = AppHarness.startServer();
        }
        return server;
    }

    /** Logs in on the login screen and checks the code screen that follows. */
    static void codeScreen(MainActivity a, String title, String user) {
        // The result is not asserted; if the login screen never appears the test still goes on and
        // fails at the code-screen check.
        AppHarness.waitFor(AppNavigator::isLoginFragmentOnlyActive, 20000);
        LoginTest.submit(a, "localhost", user, user + "-pass");
        assertTrue(AppHarness.waitFor(TwoFactorTest::onCodeScreen, 20000));
        assertEquals(title, ((TextView) a.findViewById(R.id.title_textview)).getText().toString());
    }

    static boolean onCodeScreen() {
        // True only while the navigation destination's label is the two-factor fragment's.
        return AppNavigator.getCurrentDestinationLabel().equals(AppNavigator.LABEL_TWO_FACTOR_FRAGMENT);
    }

    /** Enters a code, taps verify; returns the error shown, if any. */
    static String verify(MainActivity a, String code) {
        ((EditText) a.findViewById(R.id.code_edittext)).setText(code);
        a.findViewById(R.id.verify_button).performClick();
        TextView error = a.findViewById(R.id.error_textview);
        // Returns early either when an error appears or when navigation leaves the code screen; on
        // leaving, the text read next is usually empty.
        AppHarness.waitFor(() -> error.length() > 0 || !onCodeScreen(), 20000);
        return error.getText().toString();
    }

    @Test
    public void securityCodeExpiredGoesBackWrongShowsMessage() throws Exception {
        // A lifetime of 0 makes the login token expire at once, so verifying any code sends the
        // app back to login with the expiry toast.
        server().loginTokenLifetimeSeconds = 0;
        MainActivity a = AppHarness.launch().get();
        codeScreen(a, "Security code", "carol");
        verify(a, "4321");
        assertTrue(AppHarness.waitFor(AppNavigator::isLoginFragmentOnlyActive, 20000));
        assertEquals("Your login has expired, please log in again", ShadowToast.getTextOfLatestToast());

        // The field is set directly, since server() above has already filled it. A 300-second
        // lifetime keeps the token valid, so a wrong code now gives an error instead of a logout.
        server.loginTokenLifetimeSeconds = 300;
        codeScreen(a, "Security code", "carol");
        assertEquals("Invalid security code", verify(a, "1111"));
    }

    @Test
    public void twoFactorCodeReachesMain() throws Exception {
        server();
        MainActivity a = AppHarness.launch().get();
        codeScreen(a, "Two-factor authentication", "bob");
        // A wrong code keeps the screen open with its message; the second verify, with the code
        // the server accepts, leads to main.
        assertEquals("Invalid two-factor code", verify(a, "000000"));
        verify(a, "123456");
        assertTrue(AppHarness.waitFor(AppNavigator::isMainFragmentActive, 20000));
        // Success stores the account's extension and username.
        assertEquals("202", LoginPreference.getExtension());
        assertEquals("bob", LoginPreference.getUsername());
    }

    @Test
    public void unreachableServerShowsOnTheCodeScreen() throws Exception {
        server();
        // Clears the session the two-factor test saved earlier in name order, so launch shows the
        // login screen again.
        LoginPreference.clearToken();
        MainActivity a = AppHarness.launch().get();
        codeScreen(a, "Two-factor authentication", "bob");
        // Stopped only after the code screen is shown, so that verifying is the step that fails to
        // connect.
        server.stop();
        server = null;
        // The connection error's text, containing "refused", is shown while the app stays on the
        // code screen.
        assertTrue(verify(a, "123456").contains("refused"));
        assertTrue(onCodeScreen());
    }
}
