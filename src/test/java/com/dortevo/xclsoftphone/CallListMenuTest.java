/*
 * Checks which popup-menu items each row of the call list offers, for calls created directly in
 * CallManager with given states. Each check binds every adapter row into a fresh view holder,
 * finds the row by its displayed caller name, opens its popup and encodes the visible items as a
 * string of 0s and 1s. Launching MainActivity supplies the context the rows are inflated in.
 */
package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertEquals;

import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.xclsoftphone.presentation.presenter.WebPhonePresenter;
import com.dortevo.xclsoftphone.presentation.ui.adapter.CallListViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** The call list's popup menu: which items each call state offers, with two calls, three calls and a call being dialled. */
@RunWith(RobolectricTestRunner.class)
public class CallListMenuTest {
    /**
     * The order fixes the string positions: answer, silence, hold, swap, resume; "11000" means
     * answer and silence only.
     */
    static final int[] ITEMS = {R.id.menu_item_answer, R.id.menu_item_silence, R.id.menu_item_hold,
            R.id.menu_item_swap, R.id.menu_item_resume};

    /** The visible items of the row showing that name, as a string of 0/1 in ITEMS order. */
    static String items(MainActivity a, CallListViewAdapter adapter, String name) {
        // The adapter is told of a state change before rows are bound, because the test changes
        // states directly on Call objects, as when the dialled call becomes CONNECTED.
        adapter.notifyCallStateChanged(CallManager.getCallList().get(0));
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder per position; the first row whose caller name matches is the one whose
            // menu is read.
            CallListViewAdapter.CallItemViewHolder h = adapter.onCreateViewHolder(new FrameLayout(a), 0);
            adapter.onBindViewHolder(h, i);
            if (((TextView) h.itemView.findViewById(R.id.call_item_caller_display_textview)).getText().toString().equals(name)) {
                h.itemView.findViewById(R.id.call_item_more_button).performClick();
                // The popup opened by the click is the latest one Robolectric saw.
                Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
                StringBuilder b = new StringBuilder();
                for (int item : ITEMS) {
                    b.append(menu.findItem(item).isVisible() ? 1 : 0);
                }
                return b.toString();
            }
        }
        // Reached only when no bound row shows that name.
        throw new AssertionError("no row " + name);
    }

    static Call call(long id, String name, Call.CallState state) {
        Call c = CallManager.createCall(id);
        c.setCallerIdName(name);
        c.setCallState(state);
        return c;
    }

    @Test
    public void menuItemsFollowStateAndCallCount() {
        MainActivity a = AppHarness.launch().get();
        CallListViewAdapter adapter = new CallListViewAdapter(new WebPhonePresenter());
        // With two calls, ringing offers answer and silence and held offers swap.
        call(1, "Ringing", Call.CallState.RINGING);
        call(2, "Held", Call.CallState.HOLD);
        assertEquals("11000", items(a, adapter, "Ringing"));
        assertEquals("00010", items(a, adapter, "Held"));

        // A third call being dialled leaves ringing with silence only, held with nothing and the
        // dialled call with swap.
        Call dialled = call(3, "Dialled", Call.CallState.CALLING);
        assertEquals("01000", items(a, adapter, "Ringing"));
        assertEquals("00000", items(a, adapter, "Held"));
        assertEquals("00010", items(a, adapter, "Dialled"));

        // Once the dialled call connects, the held call offers resume and the connected one
        // nothing.
        dialled.setCallState(Call.CallState.CONNECTED);
        assertEquals("00001", items(a, adapter, "Held"));
        assertEquals("00000", items(a, adapter, "Dialled"));
    }
}
