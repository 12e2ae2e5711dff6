package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.xclsoftphone.service.WebPhoneBroadcastReceiver;
import com.dortevo.xclsoftphone.util.RingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the call notification's silence and hang-up actions, and hold/resume broadcasts, through WebPhoneBroadcastReceiver. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionsTest {

    static void tap(MainActivity a, int title) throws Exception {
        Notification n = shadowOf(a.getSystemService(NotificationManager.class)).getNotification(1);
        for (Notification.Action action : n.actions) {
            if (action.title.toString().equals(a.getString(title))) {
                action.actionIntent.send();
                AppHarness.idle();
                return;
            }
        }
        throw new AssertionError("no action " + a.getString(title));
    }

    /** Hold and resume are not offered on the notification from Android 14 on; this is the broadcast it carries below that. */
    static void broadcast(MainActivity a, String action, Call call) {
        a.sendBroadcast(new Intent(action).setPackage(a.getPackageName()).putExtra("EXTRA_CALL_ID", call.getCallId()));
        AppHarness.idle();
    }

    @Test
    public void silenceHoldResumeAndHangUpFromNotification() throws Exception {
        AppHarness.startServer();
        MainActivity a = AppHarness.launch().get();
        AppHarness.login(a, "alice", "alice-pass");
        SignalPeer bob = new SignalPeer(70202);
        bob.command("call 5 201", SignalPeer.SDP);
        bob.waitFor("ring");
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertTrue(AppHarness.waitFor(() -> CallManager.findRinging() != null && shadowOf(nm).getNotification(1) != null
                && shadowOf(nm).getNotification(1).actions.length == 3, 5000));
        Call call = CallManager.findRinging();

        tap(a, R.string.action_title_silence);
        assertFalse(RingManager.findMediaPlayerForCallId(call.getCallId()) != null
                && RingManager.findMediaPlayerForCallId(call.getCallId()).isPlaying());
        a.findViewById(R.id.answer_button).performClick();
        bob.waitFor("answer");

        broadcast(a, WebPhoneBroadcastReceiver.ACTION_HOLD_CALL, call);
        assertEquals(Call.CallState.HOLD, call.getCallState());
        broadcast(a, WebPhoneBroadcastReceiver.ACTION_RESUME_CALL, call);
        assertTrue(AppHarness.waitFor(() -> call.getCallState() == Call.CallState.CONNECTED, 5000));

        assertTrue(AppHarness.waitFor(() -> shadowOf(nm).getNotification(1).actions.length == 1, 3000));
        tap(a, R.string.action_title_hangup);
        bob.waitFor("hangup");
        assertEquals(0, CallManager.size());
    }
}
