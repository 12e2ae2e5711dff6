/*
 * Drives WebPhone directly with server events and user commands, then checks each Call's state and
 * the exact command lines written. setUp empties CallManager's static call list and swaps the
 * WebPhone singleton's signal client for one whose send only records text in sent. Each assertion
 * follows the event it checks, so the order of calls in a test matters.
 */
package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortevo.Call.CallState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** How WebPhone moves a call through its states on the server's events and the user's commands. */
@RunWith(RobolectricTestRunner.class)
public class CallStatesTest {
    /**
     * Every line the signal client would write, in order; JUnit builds a new test instance per
     * test, so the list starts empty each time.
     */
    final List<String> sent = new ArrayList<>();
    WebPhone webPhone;

    @Before
    public void setUp() throws Exception {
        // CallManager is static and WebPhone a singleton, so calls left by an earlier test would
        // change sizes and lookups here.
        CallManager.clearCalls();
        webPhone = WebPhone.getInstance();
        // Only send is overridden, so commands are captured as text rather than written out.
        webPhone.webPhoneSignalClient = new WebPhoneSignalClient(webPhone, "wss://localhost:1") {
            @Override
            public void send(String text) {
                sent.add(text);
            }
        };
    }

    @Test
    public void inboundCallRingsOnceAndEndsOnHangup() {
        // Two call events with the same id 9: the test expects one Call, still ringing, and a ring
        // line for each event.
        webPhone.onCall(9, "202", "Bob", false, true, "TN-Validation-Passed-A", "SDP");
        webPhone.onCall(9, "202", "Bob", false, true, "", "SDP");
        Call call = CallManager.findCall(9);
        assertEquals(1, CallManager.size());
        assertEquals(CallState.RINGING, call.getCallState());
        // Checked after both events, the second of which carries an empty string in that argument.
        assertTrue(call.isVerstatNotAvailable());
        assertEquals(List.of("ring 9\n", "ring 9\n"), sent);

        // The second hangup arrives for a call already removed; the expected result is still
        // TERMINATED and no lookup hit.
        webPhone.onHangup(9);
        webPhone.onHangup(9);
        assertEquals(CallState.TERMINATED, call.getCallState());
        assertNull(CallManager.findCall(9));
    }

    @Test
    public void outboundCallRingsBackConnectsHoldsAndHangsUp() {
        Call call = CallManager.createOutboundCall("202");
        call.setCallState(CallState.CALLING);
        call.setOtherClient(true);
        // An id one above the call's must not match, so the state stays CALLING.
        webPhone.onRing(call.getCallId() + 1);
        assertEquals(CallState.CALLING, call.getCallState());
        webPhone.onRing(call.getCallId());
        assertEquals(CallState.RING_BACK, call.getCallState());
        // Answering moves the call to CONNECTED and clears the other-client flag set above.
        webPhone.onAnswer("answer", call.getCallId(), "SDP");
        assertEquals(CallState.CONNECTED, call.getCallState());
        assertFalse(call.isOtherClient());
        webPhone.onUpdateCall(call.getCallId(), "203", "");
        assertEquals("203", call.getCallerIdNumber());

        webPhone.hold(call);
        assertEquals(CallState.HOLD, call.getCallState());
        webPhone.hangup(call);
        assertEquals(CallState.TERMINATED, call.getCallState());
        assertEquals(0, CallManager.size());
        // hold and hangup each write one line: the command word, the call id and a newline.
        assertEquals(List.of("hold " + call.getCallId() + "\n", "hangup " + call.getCallId() + "\n"), sent);
    }
}
