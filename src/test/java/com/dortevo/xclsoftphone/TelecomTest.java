/*
 * Shows that the manifest declares a ConnectionService and that CallConnectionService links
 * Telecom to a ringing call. After login, bob calls 201 as call 5. The service returns no
 * connection for a request without a call id, and a ringing connection carrying the call's caller
 * name and capabilities for one with it. Answering the connection answers the call over
 * signalling. Holding through CallConnectionManager changes the connection at once, while the call
 * reaches HOLD only asynchronously.
 */
package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.xclsoftphone.service.CallConnection;
import com.dortevo.xclsoftphone.service.CallConnectionManager;
import com.dortevo.xclsoftphone.service.CallConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 17: Telecom binds the declared CallConnectionService, which returns a ringing CallConnection for the call id; answering it answers the call. */
@RunWith(RobolectricTestRunner.class)
public class TelecomTest {

    @Test
    public void incomingConnectionForKnownCallAnswersIt() throws Exception {
        AppHarness.startServer();
        MainActivity a = AppHarness.launch().get();
        // A non-empty result means the package declares a service for
        // ConnectionService.SERVICE_INTERFACE.
        assertFalse(a.getPackageManager().queryIntentServices(
                new Intent(ConnectionService.SERVICE_INTERFACE).setPackage(a.getPackageName()), 0).isEmpty());
        AppHarness.login(a, "alice", "alice-pass");
        SignalPeer bob = new SignalPeer(70202);
        bob.command("call 5 201", TransferTest.SDP);
        assertTrue(AppHarness.waitFor(() -> CallManager.findRinging() != null, 10000));
        Call call = CallManager.findRinging();

        // setupService creates the service and runs its onCreate.
        CallConnectionService service = Robolectric.setupService(CallConnectionService.class);
        PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(a, CallConnectionService.class), "softphone");
        // A request with no address and empty extras has no CALL_ID, so no connection is returned.
        assertNull(service.onCreateIncomingConnection(handle, new ConnectionRequest(handle, null, new Bundle())));
        Bundle extras = new Bundle();
        extras.putLong(CallConnection.CALL_ID, call.getCallId());
        // The call id travels in the extras under CallConnection.CALL_ID and selects the ringing
        // call found above.
        Connection c = service.onCreateIncomingConnection(handle, new ConnectionRequest(handle, Uri.parse("tel:202"), extras));
        assertEquals(Connection.STATE_RINGING, c.getState());
        assertEquals("Bob Brown", c.getCallerDisplayName());
        // Exact equality: no capability bits beyond mute and hold.
        assertEquals(Connection.CAPABILITY_MUTE | Connection.CAPABILITY_HOLD, c.getConnectionCapabilities());

        c.onAnswer();
        // Blocks until the peer receives the answer sent because of onAnswer.
        bob.waitFor("answer");
        assertEquals(Connection.STATE_ACTIVE, c.getState());
        assertEquals(Call.CallState.CONNECTED, call.getCallState());

        CallConnectionManager.getInstance().holdCall(call);
        assertEquals(Connection.STATE_HOLDING, c.getState());
        // The connection is already HOLDING, but the call's own state needs polling because it
        // changes later.
        assertTrue(AppHarness.waitFor(() -> call.getCallState() == Call.CallState.HOLD, 5000));
    }
}
