package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dortevo.WebPhone;
import com.dortevo.xclsoftphone.util.AppNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: main menu About shows version with build date and extension@domain. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsVersionAndAccount() throws Exception {
        AppHarness.startServer();
        MainActivity a = AppHarness.launch().get();
        AppHarness.login(a, "alice", "alice-pass");
        // The dialer's agent-status update must land before its view goes (the code never guarded that race).
        assertTrue(AppHarness.waitFor(() -> "AgentReadyEvent".equals(WebPhone.getInstance().getAgentStatus()), 5000));
        ((Toolbar) a.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.menu_item_about, 0);
        assertTrue(AppHarness.waitFor(() -> AppNavigator.getCurrentDestinationLabel().equals(AppNavigator.LABEL_ABOUT_FRAGMENT), 5000));
        assertEquals("Version 1.3(202410241420)", ((TextView) a.findViewById(R.id.version_textview)).getText().toString());
        assertEquals("201@localhost", ((TextView) a.findViewById(R.id.account_textview)).getText().toString());
    }
}
