/*
 * Drives one logged-in app through two incoming calls from scripted signalling peers and checks
 * call-waiting tones, the call list's per-row popup menu, and hold and connected states. menu
 * finds a row by its displayed caller name and opens its popup, and pick fires one item through
 * the shadow's click listener. CallManager is the shared state that every wait polls, through
 * findRinging, findConnected and each Call's state. ShadowToneGenerator's list of played tones
 * only grows during the run, so tone checks compare against a count taken just before.
 */
package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.ToneGenerator;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.Call;
import com.dortevo.CallManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToneGenerator;

/** Job 12: a second call beeps as call waiting; the call list's popup menu silences, answers and swaps. */
@RunWith(RobolectricTestRunner.class)
public class MultiCallTest {
    static final String SDP = SignalPeer.SDP;

    /** Opens the popup menu of the call list row showing that name. */
    static PopupMenu menu(MainActivity a, String name) {
        RecyclerView list = a.findViewById(R.id.call_list_recyclerview);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each position is scrolled to and the looper idled first, because
            // findViewHolderForAdapterPosition returns null for rows that are not laid out, and
            // the cast and getText chain would then fail.
            list.scrollToPosition(i);
            AppHarness.idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.call_item_caller_display_textview)).getText().toString().equals(name)) {
                row.findViewById(R.id.call_item_more_button).performClick();
                // ShadowPopupMenu returns the most recently shown popup, so this read must come
                // straight after the more button's click.
                return ShadowPopupMenu.getLatestPopupMenu();
            }
        }
        // Reached when no row's caller text equals name exactly, so a change in the display-name
        // format fails here with the missing name.
        throw new AssertionError("no row " + name);
    }

    static void pick(PopupMenu popup, int item) {
        // Visibility is asserted first, because calling the listener directly would otherwise
        // accept an item the user cannot see.
        assertTrue(popup.getMenu().findItem(item).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void secondCallBeepsAndListMenuSilencesAnswersSwaps() throws Exception {
        AppHarness.startServer();
        MainActivity a = AppHarness.launch().get();
        AppHarness.login(a, "alice", "alice-pass");
        SignalPeer bob = new SignalPeer(70202);
        SignalPeer carol = new SignalPeer(70203);
        bob.command("call 5 201", SDP);
        // The answer button is also polled, because the ringing call can exist in CallManager
        // before the incoming-call screen has inflated it.
        assertTrue(AppHarness.waitFor(() -> CallManager.findRinging() != null && a.findViewById(R.id.answer_button) != null, 10000));
        a.findViewById(R.id.answer_button).performClick();
        bob.waitFor("answer");
        // Captured while it is the only connected call, so later state checks follow this object
        // through hold and swap.
        Call first = CallManager.findConnected();

        carol.command("call 6 201", SDP);
        assertTrue(AppHarness.waitFor(() -> CallManager.findRinging() != null, 10000));
        Call second = CallManager.findRinging();
        // Only the call-waiting tone type counts, so other tones played during the call do not
        // satisfy the wait.
        assertTrue(AppHarness.waitFor(() -> ShadowToneGenerator.getPlayedTones().stream()
                .anyMatch(t -> t.type() == ToneGenerator.TONE_SUP_CALL_WAITING), 5000));

        PopupMenu popup = menu(a, "Carol Clark");
        // With one call connected and this one still ringing, the ringing row's menu hides hold.
        assertFalse(popup.getMenu().findItem(R.id.menu_item_hold).isVisible());
        pick(popup, R.id.menu_item_silence);
        int beeps = ShadowToneGenerator.getPlayedTones().size();
        // A condition that is always false makes waitFor simply let 6.5 seconds of looper time
        // pass; an unchanged count shows that no beep followed the silence.
        AppHarness.waitFor(() -> false, 6500);
        assertEquals(beeps, ShadowToneGenerator.getPlayedTones().size());
        // Silencing stops the beeps but does not reject the call.
        assertEquals(Call.CallState.RINGING, second.getCallState());

        pick(menu(a, "Carol Clark"), R.id.menu_item_answer);
        carol.waitFor("answer");
        // Answering the waiting call puts the first call on hold by itself.
        assertTrue(AppHarness.waitFor(() -> first.getCallState() == Call.CallState.HOLD, 5000));
        assertEquals(Call.CallState.CONNECTED, second.getCallState());

        // Swap is picked from the held call's row and reverses the two states.
        pick(menu(a, "Bob Brown"), R.id.menu_item_swap);
        assertTrue(AppHarness.waitFor(() -> first.getCallState() == Call.CallState.CONNECTED
                && second.getCallState() == Call.CallState.HOLD, 5000));

        // a caller hanging up before the first call-waiting beep leaves the beep for the next one
        SignalPeer dave = new SignalPeer(70204);
        dave.command("call 7 201", SDP);
        dave.command("hangup 7", null);
        AppHarness.waitFor(() -> false, 500);
        // The count is taken after the short call has ended, so the next wait needs a tone from
        // the new caller only.
        int tones = ShadowToneGenerator.getPlayedTones().size();
        dave.command("call 8 201", SDP);
        assertTrue(AppHarness.waitFor(() -> ShadowToneGenerator.getPlayedTones().size() > tones, 5000));
    }
}
