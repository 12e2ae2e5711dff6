package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import androidx.appcompat.widget.Toolbar;

import com.dortevo.xclsoftphone.data.LoginPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** Job 5: main menu Exit deletes the FCM token, clears the session, sends `exit` and ends the process. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    @Test
    public void exitClearsTokenAndLeavesTheServer() throws Exception {
        AppHarness.startServer();
        MainActivity a = AppHarness.launch().get();
        AppHarness.login(a, "alice", "alice-pass");
        ((Toolbar) a.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.menu_item_exit, 0);
        assertTrue(AppHarness.waitFor(() -> ShadowProcess.wasKilled(Process.myPid()), 5000));
        assertFalse(LoginPreference.isAccessTokenAvailable());
        // The server no longer routes calls to the client that sent `exit`: the caller is hung up.
        SignalPeer bob = new SignalPeer(70202);
        bob.command("call 65537 201", SignalPeer.SDP);
        bob.waitFor("hangup");
    }
}
