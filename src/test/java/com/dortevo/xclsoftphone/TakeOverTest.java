/*
 * Checks what the app does on login when the same account already has calls on another client.
 * Three SignalPeer clients build the scene: desk calls 203 as call 8 and puts it on hold once
 * carol answers, then calls 202 as call 7, which bob answers. After login the app must take over
 * the connected call, so desk gets a hangup for call 7. The app then holds the 202 call as
 * connected and lists the held 203 call as belonging to another client, two calls in all.
 */
package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortevo.Call;
import com.dortevo.CallManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: on registering, the account's calls on another client appear; the connected one is intercepted. */
@RunWith(RobolectricTestRunner.class)
public class TakeOverTest {
    static final String SDP = SignalPeer.SDP;

    @Test
    public void callsOfAnotherClientAppearAndTheConnectedOneIsTakenOver() throws Exception {
        AppHarness.startServer();
        MainActivity a = AppHarness.launch().get();
        SignalPeer desk = new SignalPeer(70201);
        SignalPeer bob = new SignalPeer(70202);
        SignalPeer carol = new SignalPeer(70203);
        // The first number is the call id; later commands such as hold 8 and the hangup for call 7
        // refer to it.
        desk.command("call 8 203", SDP);
        carol.command("answer " + carol.waitFor("call").getLong("cid"), SDP);
        desk.waitFor("answer");
        desk.command("hold 8", null);
        desk.command("call 7 202", SDP);
        bob.command("answer " + bob.waitFor("call").getLong("cid"), SDP);
        desk.waitFor("answer");

        AppHarness.login(a, "alice", "alice-pass");
        // The takeover ends desk's leg of the connected call, 7, not of the held call, 8.
        assertEquals(7, desk.waitFor("hangup").getLong("cid"));
        assertTrue(AppHarness.waitFor(() -> CallManager.findConnected() != null, 5000));
        assertEquals("202", CallManager.findConnected().getCallerIdNumber());
        Call held = CallManager.findHold();
        assertEquals("203", held.getCallerIdNumber());
        assertTrue(held.isOtherClient());
        assertEquals(2, CallManager.size());
    }
}
