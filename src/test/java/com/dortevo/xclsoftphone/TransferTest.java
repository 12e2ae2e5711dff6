/*
 * Runs both transfer kinds in one test, on one activity with the same peers. Blind: after bob's
 * call is answered, a short press on More marks it PENDING_TRANSFER. A long press then only shows
 * a toast. Dialling 203 hands the call to carol, who sees bob's number 202, and the app drops the
 * call. Assisted: a long press opens a dialog whose assisted button marks the call PENDING_JOIN.
 * Dialling 203 starts a second call that carol answers, and complete transfer joins the two, so
 * each peer gets upd_call with the other's number and the app is left with no calls.
 */
package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dortevo.Call;
import com.dortevo.CallManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 11: blind transfer (short press More) and assisted transfer with complete (long press More). */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    static final String SDP = SignalPeer.SDP;

    @Test
    public void blindThenAssistedTransfer() throws Exception {
        AppHarness.startServer();
        MainActivity a = AppHarness.launch().get();
        AppHarness.login(a, "alice", "alice-pass");
        SignalPeer bob = new SignalPeer(70202);
        SignalPeer carol = new SignalPeer(70203);
        bob.command("call 5 201", SDP);
        // Waits both for the ringing call and for the answer button view, which appears
        // separately.
        assertTrue(AppHarness.waitFor(() -> CallManager.findRinging() != null && a.findViewById(R.id.answer_button) != null, 10000));
        a.findViewById(R.id.answer_button).performClick();
        bob.waitFor("answer");
        Call call = CallManager.getCurrentCall();
        assertEquals(Call.CallState.CONNECTED, call.getCallState());
        a.findViewById(R.id.more_button).performClick();
        // The state change after the short press is asynchronous.
        assertTrue(AppHarness.waitFor(() -> call.getCallState() == Call.CallState.PENDING_TRANSFER, 5000));
        // While a transfer is pending, a long press shows a toast instead of the dialog; idle runs
        // the looper so the toast is posted.
        a.findViewById(R.id.more_button).performLongClick();
        AppHarness.idle();
        assertEquals(a.getString(R.string.pending_transfer_call_exists_message), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.phone_edittext)).setText("203");
        a.findViewById(R.id.call_button).performClick();
        // The call reaching carol carries 202, bob's number, so it is bob's call being passed on
        // rather than a new call from the app.
        JSONObject in = carol.waitFor("call");
        assertEquals("202", in.getString("number"));
        // findCall returns null once the app has removed the transferred call.
        assertTrue(AppHarness.waitFor(() -> CallManager.findCall(call.getCallId()) == null, 5000));
        // Carol hangs up, which ends bob's leg as well; the hangup bob receives confirms it.
        carol.command("hangup " + in.getLong("cid"), null);
        bob.waitFor("hangup");

        // A new call id, 6, for the second scenario.
        bob.command("call 6 201", SDP);
        assertTrue(AppHarness.waitFor(() -> CallManager.findRinging() != null && a.findViewById(R.id.answer_button) != null, 10000));
        a.findViewById(R.id.answer_button).performClick();
        bob.waitFor("answer");
        // Kept before dialling, because the current call changes once the second call starts.
        Call first = CallManager.getCurrentCall();
        a.findViewById(R.id.more_button).performLongClick();
        AppHarness.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.assisted_transfer_button).performClick();
        assertTrue(AppHarness.waitFor(() -> first.getCallState() == Call.CallState.PENDING_JOIN, 5000));
        ((EditText) a.findViewById(R.id.phone_edittext)).setText("203");
        a.findViewById(R.id.call_button).performClick();
        long cid = carol.waitFor("call").getLong("cid");
        carol.command("answer " + cid, SDP);
        // Becomes non-null when carol answers the second call; the first call stays in
        // PENDING_JOIN meanwhile.
        assertTrue(AppHarness.waitFor(() -> CallManager.findConnected() != null, 5000));
        a.findViewById(R.id.more_button).performLongClick();
        AppHarness.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.complete_transfer_button).performClick();
        // After completion each peer's call shows the other's number: bob sees 203, carol sees
        // 202.
        assertEquals("203", bob.waitFor("upd_call").getString("number"));
        assertEquals("202", carol.waitFor("upd_call").getString("number"));
        assertTrue(AppHarness.waitFor(() -> CallManager.size() == 0, 5000));
    }
}
