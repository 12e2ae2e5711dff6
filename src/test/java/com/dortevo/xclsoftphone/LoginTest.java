/*
 * Exercises the login form against a stub server that the test methods share. submit() fills and
 * taps the form, and shownError() waits for the error text. The failure cases check each message,
 * which fields are cleared, and that a failed request is reported once. The success case checks
 * that the app reaches the main screen and stores the account. NAME_ASCENDING runs
 * loginErrorsShowTheirMessages before loginReachesMainAndSavesAccount.
 */
package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.dortevo.LoginStateListener;
import com.dortevo.LoginStateManager;
import com.dortevo.xclsoftphone.data.LoginPreference;
import com.dortevo.xclsoftphone.util.AppNavigator;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.StubServer;

/** Job 2: log in with domain, user id and password; the messages of its failures. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    /**
     * Shared across both tests so that the server is started only once per class.
     */
    static StubServer server;

    /** Started inside a test, not in @BeforeClass: there TLS would come from another provider than the app's. */
    static MainActivity start() throws Exception {
        if (server == null) {
            server = AppHarness.startServer();
        }
        return AppHarness.launch().get();
    }

    /** Fills the login form and taps its button. */
    static void submit(MainActivity a, String domain, String user, String password) {
        ((EditText) a.findViewById(R.id.domain_edittext)).setText(domain);
        ((EditText) a.findViewById(R.id.userid_edittext)).setText(user);
        ((EditText) a.findViewById(R.id.password_edittext)).setText(password);
        a.findViewById(R.id.login_button).performClick();
    }

    static String shownError(MainActivity a) {
        // Waits up to 20 s and ignores the outcome, so a timeout returns an empty string and the
        // assertion that follows fails.
        AppHarness.waitFor(() -> ((TextView) a.findViewById(R.id.error_message_textview)).length() > 0, 20000);
        return ((TextView) a.findViewById(R.id.error_message_textview)).getText().toString();
    }

    @Test
    public void loginErrorsShowTheirMessages() throws Exception {
        MainActivity a = start();
        submit(a, "localhost", "alice", "");
        // An empty password fails locally with the app's own string.
        assertEquals(a.getString(R.string.enter_credentials_message), shownError(a));

        submit(a, "localhost", "alice", "wrong");
        assertEquals("Credentials not recognized", shownError(a));
        // A rejected login clears the password but keeps the user id.
        assertEquals("", ((EditText) a.findViewById(R.id.password_edittext)).getText().toString());
        assertEquals("alice", ((EditText) a.findViewById(R.id.userid_edittext)).getText().toString());

        // On a device the message is "Unable to resolve host ..."; this JVM names only the host.
        // The failed request is reported once.
        AtomicInteger failures = new AtomicInteger();
        // Counts failure reports so that duplicates can be detected.
        LoginStateManager.getInstance().addListener(new LoginStateListener() {
            public void onLoginSuccess() {
            }

            public void onLoginFailed(String message) {
                failures.incrementAndGet();
            }
        });
        // ".invalid" names never resolve, so this forces a host lookup failure.
        submit(a, " nosuch.invalid ", "alice", "alice-pass");
        assertTrue(shownError(a).contains("nosuch.invalid"));
        assertTrue(AppNavigator.isLoginFragmentOnlyActive());
        // A one-second pause lets any second failure report arrive before the count is checked.
        AppHarness.waitFor(() -> false, 1000);
        assertEquals(1, failures.get());
    }

    @Test
    public void loginReachesMainAndSavesAccount() throws Exception {
        MainActivity a = start();
        submit(a, "localhost", "alice", "alice-pass");
        assertTrue(AppHarness.waitFor(AppNavigator::isMainFragmentActive, 20000));
        assertEquals("alice", LoginPreference.getUsername());
        assertEquals("localhost", LoginPreference.getDomain());
        // The extension is not entered in the form; it is taken from the server's login answer.
        assertEquals("201", LoginPreference.getExtension());
    }
}
