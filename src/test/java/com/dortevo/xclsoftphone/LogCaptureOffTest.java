/*
 * Logs in as alice, whose appConfigData leaves appDebug off, then runs one logger tick and reads
 * what reached the server's log. The line written on login success must be there. The app-config
 * line must not, which shows that capture stopped once the config arrived.
 */
package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 24: with appDebug off, appConfigData stops capture; only earlier lines are uploaded. */
@RunWith(RobolectricTestRunner.class)
public class LogCaptureOffTest {

    @Test
    public void appDebugOffCapturesNothing() throws Exception {
        String upload = LogUploadTest.loginAndTick(AppHarness.startServer(), "alice", "alice-pass");
        assertTrue(upload, upload.contains("[LoginPresenter::onLoginSuccess]"));
        assertFalse(upload, upload.contains("[LoginPresenter::onAppConfigSuccess]"));
    }
}
