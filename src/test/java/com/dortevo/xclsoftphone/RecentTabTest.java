/*
 * Seeds the device call log with three entries through DeviceProvider and lets a scripted caller
 * leave one missed call on the server, then checks the Recent tab's list under each filter. filter
 * opens the filter dialog and taps one of its buttons; assertShows compares the visible rows, each
 * flattened by rows into name, number and duration text, with the expected list. Device entries
 * are readable only while READ_CALL_LOG is granted, so revoking it near the end changes what the
 * device-based filters return. The first row is also expanded to open its contact and to call
 * back.
 */
package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.CallManager;
import com.dortevo.xclsoftphone.util.AppNavigator;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 19: the server's history on the Recent tab, the filter sheet, open a contact, call back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RecentTabTest {

    @Test
    public void historyFiltersOpenAndCallBack() throws Exception {
        AppHarness.startServer();
        DeviceProvider.install();
        // The lookup URI given here is what the info button later opens.
        DeviceProvider.call("Carol Clark", "203", Calls.OUTGOING_TYPE, 2000, "content://com.android.contacts/contacts/lookup/key3/3");
        DeviceProvider.call("Dave Davis", "204", Calls.INCOMING_TYPE, 3000, null);
        DeviceProvider.call(null, "5551230100", Calls.MISSED_TYPE, 4000, null);
        // The permission is granted before launch, so the first load can read the device log.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        MainActivity activity = AppHarness.launch().get();
        AppHarness.login(activity, "alice", "alice-pass");

        // bob calls and hangs up before it is answered: a missed call in alice's server history
        SignalPeer bob = new SignalPeer(70202);
        bob.command("call 5 201", SignalPeer.SDP);
        bob.waitFor("ring");
        bob.command("hangup 5", null);
        // Hanging up before an answer leaves no call and returns to the main screen, where the tab
        // can be chosen.
        assertTrue(AppHarness.waitFor(() -> CallManager.size() == 0 && AppNavigator.isMainFragmentActive(), 5000));

        ((TabLayout) activity.findViewById(R.id.main_tablayout)).getTabAt(2).select();
        // The default view shows only the server's missed call; its duration text is empty, hence
        // the trailing space.
        assertShows(activity, "Bob Brown 202 Missed call ");

        filter(activity, R.id.outgoing_calls_button);
        assertShows(activity, "Carol Clark 203 Outgoing call 01:05");
        RecyclerView list = activity.findViewById(R.id.call_log_recyclerview);
        list.getChildAt(0).findViewById(R.id.call_log_top).performClick();
        AppHarness.idle();
        // The row is expanded first, and the info button then starts a view of the contact's URI.
        list.getChildAt(0).findViewById(R.id.call_log_info_button).performClick();
        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://com.android.contacts/contacts/lookup/key3/3"), view.getData());

        filter(activity, R.id.all_calls_button);
        assertShows(activity, "Bob Brown 202 Missed call ");
        filter(activity, R.id.incoming_calls_button);
        assertShows(activity, "Dave Davis 204 Incoming call 01:05");
        filter(activity, R.id.missed_calls_button);
        // The entry with no name gives an empty name text, so the row has two spaces after the
        // number.
        assertShows(activity, "5551230100  Missed call ");
        // without the device call log the filter matches nothing: no rows of the last one stay
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALL_LOG);
        // With the permission denied the incoming filter shows an empty list, not the rows of the
        // previous filter.
        filter(activity, R.id.incoming_calls_button);
        assertShows(activity);
        filter(activity, R.id.sip_calls_button);
        // The server-history filter does not depend on the permission.
        assertShows(activity, "Bob Brown 202 Missed call ");

        list.getChildAt(0).findViewById(R.id.call_log_top).performClick();
        AppHarness.idle();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.expandable_layout).getVisibility());
        // Calling back from the expanded row starts an outgoing call, which the peer receives at
        // once.
        list.getChildAt(0).findViewById(R.id.call_log_call_button).performClick();
        assertEquals("201", bob.waitFor("call").getString("number"));
        assertTrue(AppNavigator.isCallFragmentActive());
    }

    private static void filter(MainActivity activity, int button) {
        activity.findViewById(R.id.call_log_filter_button).performClick();
        AppHarness.idle();
        // The filter sheet is taken as the latest dialog, so the filter button's click must come
        // straight before it.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        AppHarness.idle();
    }

    /** Waits until the rows, each as name, number and type with duration, are these. */
    private static void assertShows(MainActivity activity, String... rows) {
        // The wait's result is ignored; the assertEquals after it reports the mismatch with both
        // lists.
        AppHarness.waitFor(() -> rows(activity).equals(List.of(rows)), 5000);
        assertEquals(List.of(rows), rows(activity));
    }

    private static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.call_log_recyclerview);
        List<String> rows = new ArrayList<>();
        // The list can be absent while the tab is still being built, and then no rows are
        // reported.
        if (list == null) {
            return rows;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.name_textview)).getText() + " "
                    + ((TextView) row.findViewById(R.id.number_textview)).getText() + " "
                    + ((TextView) row.findViewById(R.id.duration_textview)).getText());
        }
        return rows;
    }
}
