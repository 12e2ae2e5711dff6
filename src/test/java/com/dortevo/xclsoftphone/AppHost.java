package com.dortevo.xclsoftphone;

import com.dortevo.xclsoftphone.util.AppNavigator;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: the replacement server, then the real MainApplication
 * and MainActivity; keeps the main looper running and prints each screen that shows.
 * Run: mvn -B -q test-compile exec:exec@start (-Dapp.seconds=N stops it after N seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppHarness.startServer();
        AppHarness.launch();
        long end = System.currentTimeMillis() + 1000L * Long.getLong("app.seconds", Long.MAX_VALUE / 1000);
        String shown = "";
        while (System.currentTimeMillis() < end) {
            AppHarness.waitFor(() -> false, 200);
            String label = AppNavigator.getCurrentDestinationLabel();
            if (!label.equals(shown)) {
                shown = label;
                System.out.println("Screen: " + shown);
            }
        }
    }
}
