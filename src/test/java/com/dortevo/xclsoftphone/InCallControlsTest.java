/*
 * Places an outbound call from alice to extension 202, which the stub peer answers. The test then
 * works the in-call controls against the live PeerConnection and the PhoneAudioManager singleton.
 * It types DTMF digits, mutes, switches the audio route three ways through the bottom sheet, and
 * holds and resumes. It ends by checking that a tel: link does not replace the call screen. Steps
 * run in order because each one depends on the call state the previous step left behind.
 */
package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.xclsoftphone.util.AppNavigator;
import com.dortevo.xclsoftphone.util.PhoneAudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.webrtc.PeerConnection;

/** Job 10: DTMF in-band through the DtmfSender, mute, the audio route sheet (speaker, headset, Bluetooth), hold and resume. */
@RunWith(RobolectricTestRunner.class)
public class InCallControlsTest {

    /** Opens the audio route sheet and taps one of its buttons. */
    static void route(MainActivity a, int button) {
        a.findViewById(R.id.audio_button).performClick();
        AppHarness.idle();
        // The sheet is a child of the primary navigation fragment under the tag
        // "CallAudioModeFragment"; requireDialog throws if it has not been shown yet.
        DialogFragment sheet = (DialogFragment) a.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().findFragmentByTag("CallAudioModeFragment");
        sheet.requireDialog().findViewById(button).performClick();
        AppHarness.idle();
    }

    @Test
    public void dtmfMuteAudioRouteHoldAndResume() throws Exception {
        AppHarness.startServer();
        ActivityController<MainActivity> controller = AppHarness.launch();
        MainActivity a = controller.get();
        AppHarness.login(a, "alice", "alice-pass");
        SignalPeer bob = new SignalPeer(70202);
        ((EditText) a.findViewById(R.id.phone_edittext)).setText("202");
        a.findViewById(R.id.call_button).performClick();
        Call call = CallManager.getCurrentCall();
        bob.command("answer " + bob.waitFor("call").getLong("cid"), SignalPeer.SDP);
        // The DtmfSender is only usable once ICE has completed, so the digit checks must wait for
        // it.
        assertTrue(AppHarness.waitFor(() -> call.getCallState() == Call.CallState.CONNECTED && call.peerConnection != null
                && call.peerConnection.iceConnectionState() == PeerConnection.IceConnectionState.COMPLETED, 5000));
        // A fixed 300 ms pause; the condition never holds, and the false result is ignored.
        AppHarness.waitFor(() -> false, 300);

        a.findViewById(R.id.keypad_button).performClick();
        EditText keys = a.findViewById(R.id.phone_edittext);
        keys.setText("7");
        // tones() holds what was last queued, so typing "7" queues exactly "7".
        assertEquals("7", call.peerConnection.getSenders().get(0).dtmf().tones());
        // pasted digits are all sent; deleting one sends nothing
        keys.append("89");
        // Appending "89" queues both pasted digits as one string.
        assertEquals("89", call.peerConnection.getSenders().get(0).dtmf().tones());
        keys.getText().delete(keys.length() - 1, keys.length());
        // Deleting the last character queues nothing, so tones() still reads "89".
        assertEquals("89", call.peerConnection.getSenders().get(0).dtmf().tones());

        a.findViewById(R.id.mute_button).performClick();
        assertTrue(PhoneAudioManager.getInstance().isMicrophoneMute());

        route(a, R.id.speaker_button);
        assertTrue(PhoneAudioManager.getInstance().isAudioSpeakerPhoneOn());
        route(a, R.id.headset_button);
        assertFalse(PhoneAudioManager.getInstance().isAudioSpeakerPhoneOn());
        // Bluetooth routing needs the connect permission, an enabled adapter and a connected
        // headset profile; without all three the route would not start SCO.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = a.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        route(a, R.id.bluetooth_button);
        assertTrue(PhoneAudioManager.getInstance().isBluetoothScoRunning());

        a.findViewById(R.id.hold_button).performClick();
        assertEquals(Call.CallState.HOLD, call.getCallState());
        // The microphone was muted above, so this shows that hold leaves the microphone unmuted.
        assertFalse(PhoneAudioManager.getInstance().isMicrophoneMute());
        // The resume button may appear asynchronously, hence the wait rather than a direct check.
        assertTrue(AppHarness.waitFor(() -> a.findViewById(R.id.resume_button).getVisibility() == View.VISIBLE, 2000));
        a.findViewById(R.id.resume_button).performClick();
        assertTrue(AppHarness.waitFor(() -> call.getCallState() == Call.CallState.CONNECTED, 5000));
        assertEquals(View.VISIBLE, a.findViewById(R.id.hold_button).getVisibility());

        // a tel: link opened during the call leaves the call screen in place
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:5550100")));
        AppHarness.idle();
        assertTrue(AppNavigator.isCallFragmentActive());
    }
}
