/*
 * Tests the settings screens reached through the toolbar's Settings submenu, and three presenters,
 * against users whose stored settings differ on the stub server. Screen tests go through open or
 * reopen, which perform the submenu item and wait for the destination label, then edit views,
 * press back and expect either the main screen or a dialog that keeps the screen. Presenter tests
 * build presenters directly on small recording views and read back what was recorded.
 * NAME_ASCENDING runs callHandlingLoadsAndIsSavedOnBack before
 * callHandlingPresenterMapsEachSwitchAndNumberToItsKey, which is the order the shared server state
 * needs.
 */
package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dortevo.CallerIdSettingsResponse;
import com.dortevo.VCPResponse;
import com.dortevo.xclsoftphone.contract.CallHandlingContract;
import com.dortevo.xclsoftphone.contract.CallerIdSettingsContract;
import com.dortevo.xclsoftphone.contract.DigitCallingSettingsContract;
import com.dortevo.xclsoftphone.data.SettingsPreference;
import com.dortevo.xclsoftphone.presentation.presenter.CallHandlingPresenter;
import com.dortevo.xclsoftphone.presentation.presenter.CallerIdSettingsPresenter;
import com.dortevo.xclsoftphone.presentation.presenter.DigitCallingSettingsPresenter;
import com.dortevo.xclsoftphone.util.AppNavigator;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 21-23: the main menu's settings screens load from the replacement server and save on back. Server state is
 * shared by the methods: alice's call handling is first changed by the screen test, then by the presenter test. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    /**
     * Set by open, and read by every other helper, so open must run first in each screen test.
     */
    private MainActivity activity;

    /** Logs in and picks an item of the main menu's Settings submenu. */
    private void open(String user, int item, String label) throws Exception {
        activity = VoicemailTest.login(user);
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        toolbar.getMenu().findItem(R.id.menu_item_settings).getSubMenu().performIdentifierAction(item, 0);
        // The navigation destination's label is the sign that the screen opened, because the menu
        // action can return before navigation completes.
        assertTrue(AppHarness.waitFor(() -> AppNavigator.getCurrentDestinationLabel().equals(label), 5000));
    }

    private CompoundButton sw(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void back() {
        // Back goes through the OnBackPressedDispatcher, so callbacks registered on it receive the
        // press.
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    private boolean backOnMain() {
        return AppHarness.waitFor(AppNavigator::isMainFragmentActive, 10000);
    }

    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null only when no dialog has been shown yet; otherwise it reads the system
        // message view of the latest one.
        return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Unlike open, this keeps the current activity and session and only navigates again.
     */
    private void reopen(int item, String label) {
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        toolbar.getMenu().findItem(R.id.menu_item_settings).getSubMenu().performIdentifierAction(item, 0);
        assertTrue(AppHarness.waitFor(() -> AppNavigator.getCurrentDestinationLabel().equals(label), 5000));
    }

    @Test
    public void callHandlingLoadsAndIsSavedOnBack() throws Exception {
        open("alice", R.id.menu_item_call_handling, "fragment_call_handling");
        // The forwarding number text is the signal that the server's settings have loaded; the
        // switches are checked after it.
        assertTrue(AppHarness.waitFor(() -> text(R.id.forwardUnansweredCallEditText).equals("*97"), 10000));
        assertTrue(sw(R.id.forwardUnansweredCallSwitch).isChecked());
        assertFalse(sw(R.id.forwardIncomingCallsSwitch).isChecked());
        // shown because the server's settings carry the key, though the setting is off
        assertEquals(View.VISIBLE, activity.findViewById(R.id.blockConfidenceCallsLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disableMusicOnHoldLayout).getVisibility());

        sw(R.id.dndSwitch).setChecked(true);
        sw(R.id.disableMusicOnHoldSwitch).setChecked(true);
        sw(R.id.forwardUnansweredCallSwitch).setChecked(false);
        sw(R.id.forwardIncomingCallsSwitch).setChecked(true);
        ((EditText) activity.findViewById(R.id.forwardIncomingCallEditText)).setText("555 123 4567");
        back();
        assertTrue(backOnMain());

        reopen(R.id.menu_item_call_handling, "fragment_call_handling");
        // The number saved as 555 123 4567 comes back formatted as (555) 123-4567, which shows
        // that the save reached the server.
        assertTrue(AppHarness.waitFor(() -> text(R.id.forwardIncomingCallEditText).equals("(555) 123-4567"), 10000));
        assertTrue(sw(R.id.forwardIncomingCallsSwitch).isChecked());
        assertFalse(sw(R.id.forwardUnansweredCallSwitch).isChecked());
        assertTrue(sw(R.id.dndSwitch).isChecked());
        assertTrue(sw(R.id.disableMusicOnHoldSwitch).isChecked());
        // A switch left untouched keeps its loaded value.
        assertFalse(sw(R.id.disableCallWaitingSwitch).isChecked());
    }

    @Test
    public void callHandlingServerWarningShowsInTheDialog() throws Exception {
        open("dave", R.id.menu_item_call_handling, "fragment_call_handling");
        // Dave's fail-over number loads first, so the invalid edit replaces a known value.
        assertTrue(AppHarness.waitFor(() -> text(R.id.forwardFailOverCallEditText).equals("(555) 123-0100"), 10000));
        ((EditText) activity.findViewById(R.id.forwardFailOverCallEditText)).setText("12ab");
        back();
        assertTrue(AppHarness.waitFor(() -> dialogMessage() != null, 10000));
        // The server's warning text appears in the dialog with two trailing newlines, and back
        // does not leave the screen.
        assertEquals("Not a valid forwarding number: 12ab\n\n", dialogMessage());
        assertEquals("fragment_call_handling", AppNavigator.getCurrentDestinationLabel());
    }

    @Test
    public void callerIdShownByAppConfigChosenAndSavedOnBack() throws Exception {
        open("alice", R.id.menu_item_caller_id, "fragment_caller_id_settings");
        RadioGroup group = activity.findViewById(R.id.callerIdRadioGroup);
        // The wait needs both options built and one of them checked, because the list and the
        // selection can arrive separately.
        assertTrue(AppHarness.waitFor(() -> group.getChildCount() == 2 && group.getCheckedRadioButtonId() != -1, 10000));
        assertEquals("Alice direct", ((RadioButton) activity.findViewById(group.getCheckedRadioButtonId())).getText().toString());
        ((RadioButton) group.getChildAt(1)).setChecked(true);
        back();
        assertTrue(backOnMain());
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        // The caller ID item is still offered in the submenu after the save.
        assertTrue(toolbar.getMenu().findItem(R.id.menu_item_settings).getSubMenu().findItem(R.id.menu_item_caller_id).isVisible());

        reopen(R.id.menu_item_caller_id, "fragment_caller_id_settings");
        RadioGroup again = activity.findViewById(R.id.callerIdRadioGroup);
        assertTrue(AppHarness.waitFor(() -> again.getChildCount() == 2 && again.getCheckedRadioButtonId() != -1, 10000));
        assertEquals("Main line", ((RadioButton) activity.findViewById(again.getCheckedRadioButtonId())).getText().toString());
    }

    @Test
    public void callerIdWithNoneChosenYetClosesOnBack() throws Exception {
        open("erin", R.id.menu_item_caller_id, "fragment_caller_id_settings");
        RadioGroup group = activity.findViewById(R.id.callerIdRadioGroup);
        assertTrue(AppHarness.waitFor(() -> group.getChildCount() == 2, 10000));
        // With no default caller ID, nothing is checked (-1), yet back still returns to the main
        // screen.
        assertEquals(-1, group.getCheckedRadioButtonId());
        back();
        assertTrue(backOnMain());
    }

    @Test
    public void digitCallingAreaCodeIsSavedOnBack() throws Exception {
        open("alice", R.id.menu_digit_calling, "fragment_digit_calling_settings");
        assertTrue(AppHarness.waitFor(() -> text(R.id.areaCodeEditTextNumber).equals("555"), 10000));
        ((EditText) activity.findViewById(R.id.areaCodeEditTextNumber)).setText("212");
        back();
        assertTrue(backOnMain());
        reopen(R.id.menu_digit_calling, "fragment_digit_calling_settings");
        // The reopened screen loads 212 from the server, not from the edit field.
        assertTrue(AppHarness.waitFor(() -> text(R.id.areaCodeEditTextNumber).equals("212"), 10000));
    }

    @Test
    public void digitCallingEmptyOrInvalidAreaCodeKeepsTheScreen() throws Exception {
        open("dave", R.id.menu_digit_calling, "fragment_digit_calling_settings");
        assertTrue(AppHarness.waitFor(() -> text(R.id.areaCodeEditTextNumber).equals("555"), 10000));
        ((EditText) activity.findViewById(R.id.areaCodeEditTextNumber)).setText("");
        back();
        AppHarness.waitFor(() -> false, 1000);
        // An empty area code shows no dialog and keeps the screen.
        assertNull(dialogMessage());
        assertEquals("fragment_digit_calling_settings", AppNavigator.getCurrentDestinationLabel());

        ((EditText) activity.findViewById(R.id.areaCodeEditTextNumber)).setText("12");
        back();
        assertTrue(AppHarness.waitFor(() -> dialogMessage() != null, 10000));
        assertEquals("The area code must be 3 digits: 12\n\n", dialogMessage());
        assertEquals("fragment_digit_calling_settings", AppNavigator.getCurrentDestinationLabel());
        // After the rejected save, the field shows the loaded 555 again.
        assertEquals("555", text(R.id.areaCodeEditTextNumber));
    }

    @Test
    public void callHandlingPresenterMapsEachSwitchAndNumberToItsKey() throws Exception {
        // Only the login is needed here; the presenter is driven without opening its screen.
        VoicemailTest.login("alice");
        Map<String, Object> shown = new ConcurrentHashMap<>();
        CallHandlingPresenter presenter = new CallHandlingPresenter(new CallHandlingView(shown));
        presenter.setBlockLowConfidenceCallsSupport(true);
        // Both support flags are on, so each of the seven flags can be shown true.
        presenter.setDisableMusicOnHoldSupport(true);
        // The order matches the last seven arguments of saveCallHandlingSettings, through f in
        // save.
        String[] flags = {"blockCallerId", "anonymous", "dnd", "callWaiting", "captcha", "lowConfidence", "musicOnHold"};
        for (int i = 0; i < flags.length; i++) {
            boolean[] f = new boolean[flags.length];
            f[i] = true;
            // Each pass sets exactly one flag and switches the forwarding pairs by parity; for i =
            // 1 (anonymous), incoming is off, unanswered is on and fail-over is off.
            save(presenter, shown, i % 2 == 0, "5551110001", i % 2 == 1, "5552220002", i % 2 == 0, "5553330003", f);
            for (int j = 0; j < flags.length; j++) {
                assertEquals(flags[j] + " after setting " + flags[i], j == i, shown.get(flags[j]));
            }
            // Numbers come back formatted, for example 5551110001 as (555) 111-0001, prefixed by
            // the switch state.
            assertEquals((i % 2 == 0 ? "on" : "off") + " (555) 111-0001", shown.get("incoming"));
            assertEquals((i % 2 == 1 ? "on" : "off") + " (555) 222-0002", shown.get("unanswered"));
            assertEquals((i % 2 == 0 ? "on" : "off") + " (555) 333-0003", shown.get("failover"));
        }
        presenter.setBlockLowConfidenceCallsSupport(false);
        presenter.setDisableMusicOnHoldSupport(false);
        boolean[] f = new boolean[flags.length];
        f[5] = true;
        // With both supports off and only the low-confidence flag set, the shown values differ
        // from the arguments: low confidence comes back off and music on hold, sent off, comes
        // back on.
        save(presenter, shown, false, "", false, "", false, "", f);
        assertEquals(false, shown.get("lowConfidence"));
        assertEquals(true, shown.get("musicOnHold"));
    }

    private static void save(CallHandlingPresenter p, Map<String, Object> shown, boolean in, String inNumber, boolean un, String unNumber,
                             boolean fo, String foNumber, boolean[] f) {
        // Clearing first makes the wait below see only this save's reply.
        shown.clear();
        p.saveCallHandlingSettings(in, inNumber, un, unNumber, fo, foNumber, f[0], f[1], f[2], f[3], f[4], f[5], f[6]);
        assertTrue(AppHarness.waitFor(() -> shown.containsKey("saved"), 10000));
        // An empty message list means the server returned no warnings.
        assertEquals(List.of(), shown.get("saved"));
    }

    @Test
    public void callerIdAndDigitCallingPresentersRequestsAndMessages() throws Exception {
        VoicemailTest.login("dave");
        List<String> calls = new CopyOnWriteArrayList<>();
        CallerIdSettingsPresenter callerId = new CallerIdSettingsPresenter(new CallerIdSettingsContract.View() {
            public void onUpdateSuccess(List<VCPResponse.VCPMessage> messages) {
                messages.forEach(m -> calls.add(m.getMessageType() + " " + m.getMessage()));
            }

            public void loadCallerIds(List<CallerIdSettingsResponse.CallerId> ids, CallerIdSettingsResponse.CallerId selected) {
                calls.add("ids " + ids.size() + " " + selected.getValue());
            }
        });
        callerId.saveDefaultCallerId("5550000000");
        assertTrue(AppHarness.waitFor(() -> calls.size() == 2, 10000));
        // The caller IDs are reported before the warning about the number that is not among them;
        // the list holds two IDs and keeps 5551230100 selected.
        assertEquals(List.of("ids 2 5551230100", "WARNING Not one of your caller IDs: 5550000000"), calls);

        calls.clear();
        // The session-expired text produces no ERROR entry; an empty text produces one but keeps
        // the stored notification message, and other text replaces it.
        callerId.onUnauthorizedAccess("Your session has expired. Please log in again.");
        callerId.onUnauthorizedAccess("");
        assertEquals("Your session has expired. Please log in again.", SettingsPreference.getNotificationMessage());
        callerId.onUnauthorizedAccess("Account locked");
        assertEquals("Account locked", SettingsPreference.getNotificationMessage());
        assertEquals(List.of("ERROR ", "ERROR Account locked"), calls);

        calls.clear();
        DigitCallingSettingsPresenter digits = new DigitCallingSettingsPresenter(new DigitCallingSettingsContract.View() {
            public void setAreaCode(String areaCode) {
                calls.add("area " + areaCode);
            }

            public void onUpdateSuccess(List<VCPResponse.VCPMessage> messages) {
                calls.add("saved " + messages.size());
            }
        });
        digits.saveAreaCode("");
        // before the first load: nothing is sent, so the server keeps its country code and area
        digits.saveAreaCode("212");
        // The load reports Dave's 555, so neither earlier save changed the server.
        digits.loadDigitCallingSettings();
        assertTrue(AppHarness.waitFor(() -> calls.size() == 1, 10000));
        digits.saveAreaCode("555");
        assertTrue(AppHarness.waitFor(() -> calls.size() == 3, 10000));
        // Saving after the load reports the area code again and then zero messages.
        assertEquals(List.of("area 555", "area 555", "saved 0"), calls);
    }

    /** Records what the presenter shows, by switch name. */
    private static class CallHandlingView implements CallHandlingContract.View {
        /**
         * The test's own map, shared so the test can read what the presenter shows.
         */
        private final Map<String, Object> shown;

        CallHandlingView(Map<String, Object> shown) {
            this.shown = shown;
        }

        public void onUpdateSuccess(List<VCPResponse.VCPMessage> messages) {
            shown.put("saved", messages);
        }

        public void setForwardIncomingCalls(boolean on, String number) {
            shown.put("incoming", (on ? "on " : "off ") + number);
        }

        public void setUnansweredCalls(boolean on, String number) {
            shown.put("unanswered", (on ? "on " : "off ") + number);
        }

        public void setForwardFailOverCalls(boolean on, String number) {
            shown.put("failover", (on ? "on " : "off ") + number);
        }

        /**
         * These update callbacks are not recorded; the map holds only shown values.
         */
        public void setFailOverDisabledOnUpdate(boolean b) {
        }

        public void setUnansweredCallsOnUpdate(boolean b) {
        }

        public void setCallForwardOnUpdate(boolean b) {
        }

        public void setBlockAnonymousCalls(boolean b) {
            shown.put("anonymous", b);
        }

        public void setBlockCallerId(boolean b) {
            shown.put("blockCallerId", b);
        }

        public void setBlockLowConfidenceCalls(boolean supported, boolean b) {
            // The supported argument is ignored, and only the shown value is recorded.
            shown.put("lowConfidence", b);
        }

        public void setCaptcha(boolean b) {
            shown.put("captcha", b);
        }

        public void setDisableMusicOnHold(boolean supported, boolean b) {
            shown.put("musicOnHold", b);
        }

        public void setDisableCallWaiting(boolean b) {
            shown.put("callWaiting", b);
        }

        public void setDnd(boolean b) {
            shown.put("dnd", b);
        }
    }
}
