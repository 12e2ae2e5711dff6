/*
 * Checks how the view models build the Contacts and Recent lists. Device rows come from
 * DeviceProvider, and server rows are injected by calling onSuccess with a canned JSON response.
 * describe() and calls() flatten the resulting views into strings so that whole lists can be
 * compared. The test covers merging, case-insensitive sorting, letter headers, search, mapping of
 * call types, and the device-only missed, incoming and outgoing filters, which depend on
 * permissions.
 */
package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.dortevo.VCPAddressBookResponse;
import com.dortevo.WebPhoneCallHistoryResponse;
import com.dortevo.xclsoftphone.data.CallLog;
import com.dortevo.xclsoftphone.data.CallLogView;
import com.dortevo.xclsoftphone.data.ContactView;
import com.dortevo.xclsoftphone.presentation.viewmodel.CallLogViewModel;
import com.dortevo.xclsoftphone.presentation.viewmodel.ContactViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

/** Rules of the Contacts and Recent lists: merge, sort, headers, search; history types and device filters. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
    /**
     * Robolectric's application, shared by the view models and the permission grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void contactsMergeOnExactNameSortIgnoringCaseUnderHeadersAndSearch() {
        DeviceProvider.install();
        DeviceProvider.phone(1, "Bob Brown", "555-0100", Phone.TYPE_MOBILE);
        // Two rows with contact id 1 are merged into one contact that has both phones.
        DeviceProvider.phone(1, "Bob Brown", "555-0101", Phone.TYPE_WORK);
        // A name starting with "~" gets no header of its own and ends up last, after the "[Z]"
        // entries, while "1st Aid" falls under "[#]".
        DeviceProvider.phone(2, "~Desk", "555-0133", Phone.TYPE_MOBILE);
        DeviceProvider.phone(3, "anna", "555-0122", Phone.TYPE_MOBILE);
        DeviceProvider.phone(4, "1st Aid", "555-0111", Phone.TYPE_HOME);
        // Without READ_CONTACTS the device rows would not be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactViewModel model = new ContactViewModel(app);
        model.getContacts();
        model.loadContacts();
        // Server rows merge only on an exact name: "Bob Brown" joins the device contact, "BOB
        // BROWN" stays separate, " Cy " is shown as "Cy", and both "Zed" rows become one contact
        // with two PBX numbers.
        model.onSuccess(new VCPAddressBookResponse(200, "{\"status\":0,\"RESULT\":0,\"items\":["
                + "[\"Zed\",\"5551230100\",\"10\",\"\",\"\",\"\"],[\"Bob Brown\",\"202\",\"\",\"\",\"\",\"\"],"
                + "[\"BOB BROWN\",\"203\",\"\",\"\",\"\",\"\"],[\" Cy \",\"204\",\"\",\"\",\"\",\"\"],"
                + "[\"Zed\",\"5551230101\",\"\",\"\",\"\",\"\"]]}"));
        AppHarness.idle();

        String pbx = app.getString(R.string.phone_type_pbx);
        assertEquals(List.of("[#]", "1st Aid Home:555-0111", "[A]", "anna Mobile:555-0122", "[B]",
                "Bob Brown Mobile:555-0100 Work:555-0101 " + pbx + ":202", "BOB BROWN " + pbx + ":203", "[C]",
                "Cy " + pbx + ":204", "[Z]", "Zed " + pbx + ":5551230100 " + pbx + ":5551230101", "~Desk Mobile:555-0133"),
                describe(model.getViewData()));
        // The search for "bob" ignores case, so it matches both Bob entries and no header.
        assertEquals(List.of("Bob Brown Mobile:555-0100 Work:555-0101 " + pbx + ":202", "BOB BROWN " + pbx + ":203"),
                describe(model.getFilteredViewData("bob")));
    }

    @Test
    public void historyTypesAndDeviceFilters() {
        DeviceProvider.install();
        DeviceProvider.call("Ann", "201", Calls.MISSED_TYPE, 1000, null);
        // An empty name is shown as the number ("202 202").
        DeviceProvider.call("", "202", Calls.MISSED_TYPE, 3000, null);
        DeviceProvider.call("Cy", "203", Calls.INCOMING_TYPE, 2000, null);
        DeviceProvider.call("Dee", "204", Calls.OUTGOING_TYPE, 2500, null);
        CallLogViewModel model = new CallLogViewModel(app);
        model.fetchCallLogs();
        // An empty displayName is shown as the number; type 1 maps to in and 0 to out, and missed
        // overrides both.
        model.onSuccess(new WebPhoneCallHistoryResponse(200, "{\"status\":0,\"RESULT\":0,\"calls\":["
                + "{\"phone\":\"202\",\"displayName\":\"Bob Brown\",\"missed\":true,\"when\":1,\"duration\":0,\"type\":1},"
                + "{\"phone\":\"203\",\"displayName\":\"\",\"missed\":false,\"when\":2,\"duration\":9,\"type\":1},"
                + "{\"phone\":\"204\",\"displayName\":\"Dave Davis\",\"missed\":false,\"when\":3,\"duration\":5,\"type\":0}]}"));
        AppHarness.idle();
        // The server list keeps its order, which here is also ascending "when".
        assertEquals(List.of("Bob Brown 202 missed", "203 203 in", "Dave Davis 204 out"), calls(model));

        model.fetchMissedCallLogs();
        // Without READ_CALL_LOG the device filters return an empty list.
        assertEquals(List.of(), calls(model));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        model.fetchMissedCallLogs();
        // Device rows are newest first: the row dated 3000 comes before the one dated 1000.
        assertEquals(List.of("202 202 missed", "Ann 201 missed"), calls(model));
        model.fetchIncomingCallLogs();
        assertEquals(List.of("Cy 203 in"), calls(model));
        model.fetchOutgoingCallLogs();
        assertEquals(List.of("Dee 204 out"), calls(model));
    }

    private static List<String> describe(List<ContactView> views) {
        return views.stream().map(v -> {
            // Header rows have no contact; their display name is the letter or "#".
            if (v.getContact() == null) {
                return "[" + v.getDisplayName() + "]";
            }
            StringBuilder s = new StringBuilder(v.getDisplayName());
            for (int i = 0; i < v.getContact().getContactPhoneCount(); i++) {
                s.append(' ').append(v.getContact().getPhoneTypeString(i)).append(':').append(v.getContact().getPhone(i));
            }
            return s.toString();
        }).collect(Collectors.toList());
    }

    private static List<String> calls(CallLogViewModel model) {
        return model.getViewData().stream().map(CallLogView::getCallLog).map(c -> c.getName() + " " + c.getNumber() + " "
                + (c.isMissedCall() ? "missed" : c.isInboundCall() ? "in" : c.isOutboundCall() ? "out" : "?")).collect(Collectors.toList());
    }
}
