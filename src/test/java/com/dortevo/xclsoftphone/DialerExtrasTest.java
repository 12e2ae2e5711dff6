/*
 * Checks three extras on the dialer after logging in against the stub server. It checks the
 * voicemail counter, the agent status icon with its drawable, and the keypad prefill from a tel:
 * link delivered as a new intent. It then fires a messages update from a background thread and
 * detaches the dialer before the main looper runs it.
 */
package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.dortevo.xclsoftphone.presentation.ui.DialerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 16: voicemail counter from `messages`, agent status icon from `as-feature`, tel: link prefills the keypad. */
@RunWith(RobolectricTestRunner.class)
public class DialerExtrasTest {

    @Test
    public void voicemailCounterAgentIconAndTelPrefill() throws Exception {
        AppHarness.startServer();
        ActivityController<MainActivity> c = AppHarness.launch();
        MainActivity a = c.get();
        AppHarness.login(a, "alice", "alice-pass");
        TextView counter = a.findViewById(R.id.voicemail_textview);
        // "2/3" is the counter text the dialer builds from the server's messages event.
        assertTrue(AppHarness.waitFor(() -> counter.getText().toString().equals("2/3"), 5000));
        ImageView agent = a.findViewById(R.id.agent_status_icon);
        assertTrue(AppHarness.waitFor(() -> agent.getVisibility() == View.VISIBLE, 5000));
        assertEquals(R.drawable.ic_person_green_24, shadowOf(agent.getDrawable()).getCreatedFromResId());

        // newIntent hands the tel: link to the running activity, so no new activity is started.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:555-0100")));
        // The dashes of "555-0100" are dropped, leaving "5550100" in the keypad field.
        assertTrue(AppHarness.waitFor(() -> ((TextView) a.findViewById(R.id.phone_edittext)).getText().toString().equals("5550100"), 5000));

        // A `messages` event from another thread, the dialer's view gone before the main looper runs it: no crash.
        DialerFragment dialer = FragmentManager.findFragment(counter);
        // join() makes sure onMessages has posted its work before the detach, so that work runs
        // against a view that is gone.
        Thread signal = new Thread(() -> dialer.onMessages(1, 3));
        signal.start();
        signal.join();
        dialer.getParentFragmentManager().beginTransaction().detach(dialer).commitNow();
        // Draining the looper runs the posted update; the test passes if that raises nothing.
        AppHarness.idle();
    }
}
