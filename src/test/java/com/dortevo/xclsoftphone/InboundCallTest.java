/*
 * Drives inbound calls from the stub peer bob to alice, extension 201. ringing() sends a call and
 * waits until the app shows the full ringing state: call screen, playing ringtone and a
 * notification with three actions. The test then checks the caller name, vibration and
 * notification text. It silences, answers and checks the SDP and ICE candidates bob receives, then
 * lets bob hang up. A second call is rejected locally, and bob must receive the hangup.
 */
package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Vibrator;

import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.xclsoftphone.util.AppNavigator;
import com.dortevo.xclsoftphone.util.RingManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Job 9: the server's `call` -> `ring`, ringtone, vibration, notification with its actions, call screen; silence, answer, hang up. */
@RunWith(RobolectricTestRunner.class)
public class InboundCallTest {

    /** Waits for the ringing call with its screen, ringtone and notification. */
    static Call ringing(SignalPeer bob, long cid) throws Exception {
        // 201 is alice's extension; the cid is chosen by the caller, so each call in a test needs
        // a new one.
        bob.command("call " + cid + " 201", SignalPeer.SDP);
        bob.waitFor("ring");
        // The ringtone player is looked up by the ringing call's id, and each condition is
        // rechecked on every poll.
        assertTrue(AppHarness.waitFor(() -> CallManager.findRinging() != null && AppNavigator.isCallFragmentActive()
                && RingManager.findMediaPlayerForCallId(CallManager.findRinging().getCallId()) != null
                && RingManager.findMediaPlayerForCallId(CallManager.findRinging().getCallId()).isPlaying()
                && notification() != null && notification().actions.length == 3, 5000));
        return CallManager.findRinging();
    }

    static Notification notification() {
        // The incoming-call notification is expected under id 1.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void ringSilenceAnswerAndHangUp() throws Exception {
        AppHarness.startServer();
        MainActivity a = AppHarness.launch().get();
        AppHarness.login(a, "alice", "alice-pass");
        SignalPeer bob = new SignalPeer(70202);

        Call call = ringing(bob, 5);
        assertEquals("Bob Brown", call.getCallerIdName());
        assertEquals(2000, shadowOf(a.getSystemService(Vibrator.class)).getMilliseconds());
        Notification n = notification();
        assertEquals("Incoming Call - Bob Brown", n.extras.getString(Notification.EXTRA_TITLE));
        assertArrayEquals(new String[] {a.getString(R.string.action_title_answer), a.getString(R.string.action_title_silence),
                a.getString(R.string.action_title_hangup)}, Arrays.stream(n.actions).map(x -> x.title.toString()).toArray());

        a.findViewById(R.id.silence_button).performClick();
        // The check passes whether silencing removed the player or only stopped it.
        assertFalse(RingManager.findMediaPlayerForCallId(call.getCallId()) != null
                && RingManager.findMediaPlayerForCallId(call.getCallId()).isPlaying());
        a.findViewById(R.id.answer_button).performClick();
        // The first candidate sent must be a UDP relay candidate.
        assertTrue(bob.waitFor("iceCandidate").getString("iceCandidate").matches("candidate:.* udp .* typ relay.*"));
        JSONObject answer = bob.waitFor("answer");
        // (?s) lets .* cross line breaks; the audio m-line must use port 9 and offer payload 0
        // alone.
        assertTrue(answer.getString("sdp").matches("(?s)v=0.*m=audio 9 \\S+ 0\\r\\n.*a=candidate:.* typ relay.*"));
        assertEquals(Call.CallState.CONNECTED, call.getCallState());
        bob.command("hangup 5", null);
        // After the remote hangup, the call list must empty and the app must return to the main
        // screen.
        assertTrue(AppHarness.waitFor(() -> CallManager.size() == 0 && AppNavigator.isMainFragmentActive(), 5000));

        Call second = ringing(bob, 6);
        // Tapping hang up on a ringing call must end it as TERMINATED and send hangup to bob.
        a.findViewById(R.id.hangup_button).performClick();
        bob.waitFor("hangup");
        assertEquals(Call.CallState.TERMINATED, second.getCallState());
        assertTrue(AppHarness.waitFor(AppNavigator::isMainFragmentActive, 5000));
    }
}
