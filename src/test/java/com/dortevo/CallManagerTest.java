/*
 * Robolectric tests that drive CallManager's static call registry directly: calls are created
 * through its factories and given states, then checked for which one is reported current, when an
 * outbound call is allowed, how a push cancel is matched and how key lookups behave. setUp clears
 * the registry and the most recent active call id before each test, since that state is static and
 * would otherwise carry between tests.
 */
package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dortevo.Call.CallState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** CallManager's rules: which call is current, when an outbound call may start, push-call cancel, key lookups. */
@RunWith(RobolectricTestRunner.class)
public class CallManagerTest {

    /**
     * Registers a call with the given id through CallManager.createCall and sets its state.
     */
    static Call call(long id, CallState state) {
        Call c = CallManager.createCall(id);
        c.setCallState(state);
        return c;
    }

    @Before
    public void setUp() {
        CallManager.clearCalls();
        CallManager.setMostRecentActiveCallId(0);
    }

    @Test
    public void currentCallFollowsStatePreference() {
        Call ringing = call(1, CallState.RINGING);
        Call held = call(2, CallState.HOLD);
        Call dialing = call(3, CallState.RING_BACK);
        Call connected = call(4, CallState.CONNECTED);
        // With one call each in RINGING, HOLD, RING_BACK and CONNECTED, deleting the current one
        // each time gives the order connected, dialing, held, ringing.
        assertSame(connected, CallManager.getCurrentCall());
        CallManager.deleteCall(connected);
        assertSame(dialing, CallManager.getCurrentCall());
        CallManager.deleteCall(dialing);
        assertSame(held, CallManager.getCurrentCall());
        CallManager.deleteCall(held);
        assertSame(ringing, CallManager.getCurrentCall());
        call(5, CallState.CONNECTED);
        // Setting the most recent active id to 1 makes the ringing call current even though a
        // connected call exists, so that id outranks state.
        CallManager.setMostRecentActiveCallId(1);
        assertSame(ringing, CallManager.getCurrentCall());
    }

    @Test
    public void outboundCallOnlyWithoutDialingOrConnectedCall() {
        call(1, CallState.HOLD);
        call(2, CallState.RINGING);
        call(3, CallState.TERMINATED);
        assertTrue(CallManager.canMakeOutboundCall());
        // The TERMINATED call is left out of the active list, which is why the size is 2.
        assertEquals(2, CallManager.getActiveCallList().size());
        Call out = CallManager.createOutboundCall("202");
        assertEquals(CallState.NONE, out.getCallState());
        // Each new outbound call gets a higher id than the one before.
        assertTrue(CallManager.createOutboundCall("203").getCallId() > out.getCallId());
        out.setCallState(CallState.CALLING);
        assertFalse(CallManager.canMakeOutboundCall());
        out.setCallState(CallState.CONNECTED);
        assertFalse(CallManager.canMakeOutboundCall());
    }

    @Test
    public void pushCancelEndsOnlyItsRingingCall() {
        Call push = CallManager.createFireBaseCall(Map.of("key", "K1", "number", "202"));
        assertTrue(push.isFireBaseCall());
        // A cancel with no key, or with a key matching no push call, returns null.
        assertNull(CallManager.cancelFireBaseCall(Map.of()));
        assertNull(CallManager.cancelFireBaseCall(Map.of("key", "K2")));
        Call recent = CallManager.createFireBaseCall(Map.of("key", "K3"));
        recent.interceptStarted();
        // Once interceptStarted has run, the K3 call no longer matches a cancel by its key.
        assertNull(CallManager.cancelFireBaseCall(Map.of("key", "K3")));
        assertSame(push, CallManager.cancelFireBaseCall(Map.of("key", "K1")));
        assertEquals(CallState.TERMINATED, push.getCallState());
        // A cancelled push call is terminated but stays registered, and a second cancel of K1
        // returns null.
        assertSame(push, CallManager.findCall(push.getCallId()));
        assertNull(CallManager.cancelFireBaseCall(Map.of("key", "K1")));
    }

    @Test
    public void keyLookupsAndPendingActionFollowTheCall() {
        call(0, CallState.CALLING);
        Call a = call(1, CallState.CONNECTED);
        a.setInterceptKey("bcd");
        // findByKeyPart matches when the call's key is a substring of the argument, as "bcd" in
        // "abcdef", while findByKey needs the exact key.
        assertSame(a, CallManager.findByKeyPart("abcdef"));
        assertNull(CallManager.findByKey("abcdef"));
        assertSame(a, CallManager.findByKey("bcd"));
        CallManager.setCallToAction(a, CallManager.CallAction.HANG_UP);
        // Deleting the call also clears a pending action set on it.
        CallManager.deleteCall(a);
        assertNull(CallManager.getCallToAction());
    }
}
