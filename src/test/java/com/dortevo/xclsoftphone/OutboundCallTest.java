/*
 * Places outgoing calls from the keypad while a SignalPeer plays the remote side, and follows each
 * call through ringback, connect, the timer and hang-up from either end. dial types the number,
 * taps call, checks that the call screen opened and returns CallManager's current call, which is
 * then polled. The JSON of the peer's received call gives the cid used in its ring, answer and
 * hangup commands. WebPhoneRTCConnection.TRICKLE_ICE is a static flag that applies to the whole
 * process, and it is switched on only around the last dial.
 */
package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.WebPhoneRTCConnection;
import com.dortevo.xclsoftphone.util.AppNavigator;
import com.dortevo.xclsoftphone.util.RingManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: keypad number and call button -> ringback, `call` with a relay candidate, `ring`, `answer`, timer, hang-up on either side; a number nobody has ends. */
@RunWith(RobolectricTestRunner.class)
public class OutboundCallTest {

    static Call dial(MainActivity a, String number) {
        ((EditText) a.findViewById(R.id.phone_edittext)).setText(number);
        a.findViewById(R.id.call_button).performClick();
        // The call screen is expected right after the click, before any signalling reply.
        assertTrue(AppNavigator.isCallFragmentActive());
        return CallManager.getCurrentCall();
    }

    @Test
    public void callAnswerAndHangUpOnEitherSide() throws Exception {
        AppHarness.startServer();
        MainActivity a = AppHarness.launch().get();
        AppHarness.login(a, "alice", "alice-pass");
        SignalPeer bob = new SignalPeer(70202);

        Call call = dial(a, "202");
        JSONObject in = bob.waitFor("call");
        assertEquals("201", in.getString("number"));
        // (?s) lets .* cross the SDP's line breaks; a component-1 UDP candidate of type relay must
        // already be in the offer, so candidates were gathered before it was sent.
        assertTrue(in.getString("sdp").matches("(?s).*a=candidate:\\S+ 1 udp \\d+ \\S+ 3748 typ relay.*"));
        // The local ringback player is already playing before the peer sends ring.
        assertTrue(RingManager.findMediaPlayerForCallId(call.getCallId()).isPlaying());
        long cid = in.getLong("cid");
        bob.command("ring " + cid, null);
        assertTrue(AppHarness.waitFor(() -> call.getCallState() == Call.CallState.RING_BACK, 5000));
        bob.command("answer " + cid, SignalPeer.SDP);
        assertTrue(AppHarness.waitFor(() -> call.getCallState() == Call.CallState.CONNECTED, 5000));
        TextView timer = a.findViewById(R.id.call_timer_textview);
        String before = timer.getText().toString();
        // The timer's text is captured at connect and must change, which shows the timer ticks;
        // the pattern then requires two-digit minutes and seconds.
        assertTrue(AppHarness.waitFor(() -> !timer.getText().toString().equals(before), 5000));
        assertTrue(timer.getText().toString().matches("\\d\\d:\\d\\d"));
        a.findViewById(R.id.hangup_button).performClick();
        bob.waitFor("hangup");
        assertTrue(AppHarness.waitFor(AppNavigator::isMainFragmentActive, 5000));
        // the ended call gives back the audio focus its ringback took
        AudioManager audio = a.getSystemService(AudioManager.class);
        assertTrue(AppHarness.waitFor(() -> shadowOf(audio).getLastAbandonedAudioFocusRequest() != null, 5000));

        Call second = dial(a, "202");
        cid = bob.waitFor("call").getLong("cid");
        bob.command("answer " + cid, SignalPeer.SDP);
        assertTrue(AppHarness.waitFor(() -> second.getCallState() == Call.CallState.CONNECTED, 5000));
        // This time the remote side hangs up, and the app must drop the call and go back to the
        // main screen without a tap.
        bob.command("hangup " + cid, null);
        assertTrue(AppHarness.waitFor(() -> CallManager.size() == 0 && AppNavigator.isMainFragmentActive(), 5000));

        Call nobody = dial(a, "299");
        // A number with no peer ends in TERMINATED and returns to the main screen, with no
        // ringback player left playing.
        assertTrue(AppHarness.waitFor(() -> nobody.getCallState() == Call.CallState.TERMINATED && AppNavigator.isMainFragmentActive(), 5000));
        assertFalse(RingManager.findMediaPlayerForCallId(nobody.getCallId()) != null
                && RingManager.findMediaPlayerForCallId(nobody.getCallId()).isPlaying());

        // with trickle ICE the offer goes out at once, without waiting for its candidates
        WebPhoneRTCConnection.TRICKLE_ICE = true;
        dial(a, "202");
        // The immediate offer carries no relay candidate yet.
        assertFalse(bob.waitFor("call").getString("sdp").contains("typ relay"));
        WebPhoneRTCConnection.TRICKLE_ICE = false;
    }
}
