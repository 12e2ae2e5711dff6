/*
 * Logs in against the stub server with one device contact installed and exercises the contacts
 * tab: a snackbar while READ_CONTACTS is missing, then device contacts merged with the directory
 * under letter headers. It then checks that a refresh keeps the shown list, that search narrows
 * it, that a row's numbers can be stepped through, and the info and call buttons. The helper
 * methods read the first row's number text and every row's label.
 */
package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.xclsoftphone.presentation.viewmodel.ContactViewModel;
import com.dortevo.xclsoftphone.util.AppNavigator;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A 2000dp-tall screen lets the RecyclerView lay out all twelve rows, so getChildCount counts
 * every row and not just the ones that fit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ContactsTabTest {

    @Test
    public void contactsTabMergesSearchesStepsCallsAndOpens() throws Exception {
        AppHarness.startServer();
        DeviceProvider.install();
        // One device contact with id 7 and a mobile number, installed before the app starts.
        DeviceProvider.phone(7, "Bob Brown", "(555) 010-2000", Phone.TYPE_MOBILE);
        MainActivity activity = AppHarness.launch().get();
        AppHarness.login(activity, "alice", "alice-pass");
        SignalPeer bob = new SignalPeer(70202);
        TabLayout tabs = activity.findViewById(R.id.main_tablayout);

        // READ_CONTACTS is not granted yet, so opening the tab shows the permission snackbar.
        tabs.getTabAt(1).select();
        assertTrue(AppHarness.waitFor(() -> activity.findViewById(R.id.snackbar_text) != null, 5000));
        assertEquals(activity.getString(R.string.read_contacts_permission_message),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());

        // granted in the settings, then back on the tab: device contacts merged with the directory
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Leaving and reopening the tab makes it load again; waitFor with a false condition just
        // runs the loopers and services for 500 ms.
        tabs.getTabAt(0).select();
        AppHarness.waitFor(() -> false, 500);
        tabs.getTabAt(1).select();
        // Twelve children: six contacts, each under its own letter header.
        assertTrue(AppHarness.waitFor(() -> activity.findViewById(R.id.contact_list_recyclerview) != null
                && ((RecyclerView) activity.findViewById(R.id.contact_list_recyclerview)).getChildCount() == 12, 10000));
        RecyclerView list = activity.findViewById(R.id.contact_list_recyclerview);
        assertEquals(List.of("A", "Alice Adams", "B", "Bob Brown", "C", "Carol Clark", "D", "Dave Davis",
                "F", "Front Desk", "S", "Support Line"), rows(list));

        // a refresh keeps the shown contacts until the new list arrives
        ContactViewModel contacts = new ViewModelProvider(activity).get(ContactViewModel.class);
        // Right after a reload starts, the six contacts already shown are still the value; the
        // wait then needs the fetch finished with twelve rows still shown.
        contacts.loadContacts();
        assertEquals(6, contacts.getContacts().getValue().size());
        assertTrue(AppHarness.waitFor(() -> !contacts.isFetchingContacts() && list.getChildCount() == 12, 5000));

        ((SearchView) activity.findViewById(R.id.contact_search_view)).setQuery("Bob", false);
        // Searching "Bob" leaves a single row.
        assertTrue(AppHarness.waitFor(() -> list.getChildCount() == 1, 5000));
        list.getChildAt(0).performClick();
        // This wait's result is not asserted; the number check below fails if the row did not
        // expand.
        AppHarness.waitFor(() -> list.getChildAt(0).findViewById(R.id.expandable_layout).getVisibility() == View.VISIBLE, 5000);
        assertEquals("Mobile (555) 010-2000", number(list));
        // The next button steps from the device's mobile number to the directory's PBX number 202.
        list.getChildAt(0).findViewById(R.id.phone_number_next_button).performClick();
        AppHarness.idle();
        assertEquals(activity.getString(R.string.phone_type_pbx) + " 202", number(list));

        list.getChildAt(0).findViewById(R.id.contact_info_button).performClick();
        // The info button starts a VIEW intent on the lookup URI for id 7 and key "key7".
        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ContactsContract.Contacts.getLookupUri(7, "key7"), view.getData());

        // Calling sends a call event that the peer sees with number "201", and the app shows the
        // call screen.
        list.getChildAt(0).findViewById(R.id.contact_call_button).performClick();
        assertEquals("201", bob.waitFor("call").getString("number"));
        assertEquals("fragment_call", AppNavigator.getCurrentDestinationLabel());
    }

    /**
     * The first row's number type and number, joined by a space, e.g. "Mobile (555) 010-2000".
     */
    private static String number(RecyclerView list) {
        View row = list.getChildAt(0);
        return ((TextView) row.findViewById(R.id.contact_number_type_textview)).getText() + " "
                + ((TextView) row.findViewById(R.id.contact_number_textview)).getText();
    }

    /**
     * Contact rows have a display-name view and header rows only a header view, so each row gives
     * whichever label it has.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.display_name_textview);
            rows.add((name != null ? name : (TextView) list.getChildAt(i).findViewById(R.id.contact_header_textview)).getText().toString());
        }
        return rows;
    }
}
