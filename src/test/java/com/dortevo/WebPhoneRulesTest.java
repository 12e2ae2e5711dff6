/*
 * Uses the same rig as the call-state tests (cleared CallManager, recording signal client) to
 * check WebPhone's rules. Push messages act only when their devid matches the stored line account,
 * and a cancel removes the call even when it also carries intercept. Transfers and joins need a
 * started operation and allow one at a time. The push token is sent on each registration, and an
 * active-call list is reconciled against the known calls.
 */
package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortevo.Call.CallState;
import com.dortevo.xclsoftphone.ServerCallsManager;
import com.dortevo.xclsoftphone.data.SettingsPreference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** WebPhone's rules behind push, transfers, the push token and the take-over of the server's active list. */
@RunWith(RobolectricTestRunner.class)
public class WebPhoneRulesTest {
    final List<String> sent = new ArrayList<>();
    WebPhone webPhone;

    @Before
    public void setUp() throws Exception {
        CallManager.clearCalls();
        webPhone = WebPhone.getInstance();
        webPhone.webPhoneSignalClient = new WebPhoneSignalClient(webPhone, "wss://localhost:1") {
            @Override
            public void send(String text) {
                sent.add(text);
            }
        };
    }

    @Test
    public void pushActsOnlyForThisDeviceAndCancelWinsOverIntercept() {
        // The field is reset to 0 and the stored line account set, so the devid check compares
        // against "70201".
        webPhone.deviceLineAccount = 0;
        SettingsPreference.setDeviceLineAccount("70201");
        // The first message is for another device and the second has intercept "false"; the test
        // expects neither to create a call.
        webPhone.onFireBaseMessage(Map.of("devid", "70202", "intercept", "true", "key", "k1"));
        webPhone.onFireBaseMessage(Map.of("devid", "70201", "intercept", "false", "key", "k1"));
        assertEquals(0, CallManager.size());
        // A matching devid with intercept creates a ringing call found by its key, using the
        // number from the message.
        webPhone.onFireBaseMessage(Map.of("devid", "70201", "intercept", "true", "key", "k1", "number", "202"));
        Call call = CallManager.findByKey("k1");
        assertEquals(CallState.RINGING, call.getCallState());
        assertEquals("202", call.getCallerIdNumber());
        // A cancel with the same key removes the call despite intercept "true", and no push path
        // writes anything.
        webPhone.onFireBaseMessage(Map.of("devid", "70201", "action", "cancel", "intercept", "true", "key", "k1"));
        assertNull(CallManager.findCall(call.getCallId()));
        assertTrue(sent.isEmpty());
    }

    @Test
    public void oneTransferOrJoinAtATimeAndNothingSentWithoutOne() {
        Call a = CallManager.createCall(1);
        Call b = CallManager.createCall(2);
        a.setCallState(CallState.CONNECTED);
        b.setCallState(CallState.CONNECTED);
        // With no transfer or join started, both calls return without sending.
        webPhone.transfer("203");
        webPhone.join(b);
        assertTrue(sent.isEmpty());
        // The first startJoin is accepted; while it is pending, starting a transfer or another
        // join on b is refused and b stays CONNECTED.
        assertTrue(webPhone.startJoin(a));
        assertFalse(webPhone.startTransfer(b));
        assertFalse(webPhone.startJoin(b));
        assertEquals(CallState.CONNECTED, b.getCallState());
        // Completing the join first holds call 1, then writes "join 2 1".
        webPhone.join(b);
        assertEquals(List.of("hold 1\n", "join 2 1\n"), sent);
    }

    @Test
    public void tokenIsSentOnlyWhileRegisteredAndOnEachRegistration() {
        // Before onRegistered the token is kept, not sent; registering sends t1 first, and a token
        // set while registered is sent as well.
        webPhone.setFireBaseToken("t1");
        assertTrue(sent.isEmpty());
        webPhone.onRegistered();
        webPhone.setFireBaseToken("t2");
        assertEquals("token t1\n", sent.get(0));
        assertTrue(sent.contains("token t2\n"));
    }

    @Test
    public void activeListAdoptsKeysDropsUnlistedCallsAndTakesOverTheConnectedOne() throws Exception {
        SettingsPreference.setDeviceLineAccount("70201");
        // Two push-created calls with keys "abc" and "old"; the list below names neither key
        // exactly.
        Call known = CallManager.createFireBaseCall(Map.of("key", "abc"));
        Call gone = CallManager.createFireBaseCall(Map.of("key", "old"));
        // The Alert entry's key "abcdef" begins with "abc"; the Active entry with cid 9 and key
        // "xyz" matches no known call.
        JSONArray list = new JSONArray()
                .put(new JSONObject().put("cid", 0).put("key", "abcdef").put("state", "Alert"))
                .put(new JSONObject().put("cid", 9).put("key", "xyz").put("number", "202").put("state", "Active"));
        webPhone.onActiveCalls(new ServerCallsManager(list), false);
        // The known call takes the listed key and is not marked as another client's.
        assertEquals("abcdef", known.getInterceptKey());
        assertFalse(known.isOtherClient());
        // "old" is not listed, so that call is removed; the unknown Active entry becomes a new
        // CONNECTED call marked as another client's, leaving 2 calls.
        assertNull(CallManager.findCall(gone.getCallId()));
        Call taken = CallManager.findByKey("xyz");
        assertTrue(taken.isOtherClient());
        assertEquals(CallState.CONNECTED, taken.getCallState());
        assertEquals(2, CallManager.size());
    }
}
