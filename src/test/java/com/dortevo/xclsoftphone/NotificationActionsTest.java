/*
 * Exercises the call notification's actions against a signalling peer: silence while ringing, hold
 * and resume as broadcasts, hang-up while connected, and then hang-up of a call that arrives while
 * the app is in the background. tap finds an action by its localized title and fires its
 * PendingIntent, and broadcast sends an intent scoped to the app's package that carries the call
 * id. Notifications are read by the ids 1 and 2. Their action counts, three while ringing and one
 * once connected, show that the notification was rebuilt for the call's new state.
 */
package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.xclsoftphone.service.ServiceStateManager;
import com.dortevo.xclsoftphone.service.WebPhoneBroadcastReceiver;
import com.dortevo.xclsoftphone.util.RingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 13: the call notification's silence and hang-up actions, and hold/resume broadcasts, through WebPhoneBroadcastReceiver;
 * in the background the incoming call shows the dismissable notification, whose hang-up ends the call. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionsTest {

    static void tap(MainActivity a, int id, int title) throws Exception {
        Notification n = shadowOf(a.getSystemService(NotificationManager.class)).getNotification(id);
        for (Notification.Action action : n.actions) {
            // Matching goes by the displayed title read through getString, so it follows the
            // resource text rather than action order.
            if (action.title.toString().equals(a.getString(title))) {
                action.actionIntent.send();
                // Idling after send lets the receiver handle the intent before the caller asserts
                // anything.
                AppHarness.idle();
                return;
            }
        }
        throw new AssertionError("no action " + a.getString(title));
    }

    /** Hold and resume are not offered on the notification from Android 14 on; this is the broadcast it carries below that. */
    static void broadcast(MainActivity a, String action, Call call) {
        // setPackage limits delivery to the app's own receivers, and EXTRA_CALL_ID tells them
        // which call to act on.
        a.sendBroadcast(new Intent(action).setPackage(a.getPackageName()).putExtra("EXTRA_CALL_ID", call.getCallId()));
        AppHarness.idle();
    }

    @Test
    public void silenceHoldResumeAndHangUpFromNotification() throws Exception {
        AppHarness.startServer();
        ActivityController<MainActivity> c = AppHarness.launch();
        MainActivity a = c.get();
        AppHarness.login(a, "alice", "alice-pass");
        SignalPeer bob = new SignalPeer(70202);
        bob.command("call 5 201", SignalPeer.SDP);
        bob.waitFor("ring");
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertTrue(AppHarness.waitFor(() -> CallManager.findRinging() != null && shadowOf(nm).getNotification(1) != null
                && shadowOf(nm).getNotification(1).actions.length == 3, 5000));
        Call call = CallManager.findRinging();

        tap(a, 1, R.string.action_title_silence);
        // This passes whether the ring player for the call is gone (null) or only stopped.
        assertFalse(RingManager.findMediaPlayerForCallId(call.getCallId()) != null
                && RingManager.findMediaPlayerForCallId(call.getCallId()).isPlaying());
        a.findViewById(R.id.answer_button).performClick();
        bob.waitFor("answer");

        broadcast(a, WebPhoneBroadcastReceiver.ACTION_HOLD_CALL, call);
        // Hold is checked as soon as the broadcast has been handled, while resume is waited for.
        assertEquals(Call.CallState.HOLD, call.getCallState());
        broadcast(a, WebPhoneBroadcastReceiver.ACTION_RESUME_CALL, call);
        assertTrue(AppHarness.waitFor(() -> call.getCallState() == Call.CallState.CONNECTED, 5000));

        assertTrue(AppHarness.waitFor(() -> shadowOf(nm).getNotification(1).actions.length == 1, 3000));
        tap(a, 1, R.string.action_title_hangup);
        bob.waitFor("hangup");
        assertEquals(0, CallManager.size());

        // Pausing and stopping the activity moves the app to the background; the wait confirms
        // that the lifecycle observer service has stopped before the next call.
        c.pause().stop();
        assertTrue(AppHarness.waitFor(() -> !ServiceStateManager.find("ApplicationLifecycleObserver").isRunning(), 3000));
        bob.command("call 6 201", SignalPeer.SDP);
        bob.waitFor("ring");
        // The background call gets its own notification under id 2, with three actions again.
        assertTrue(AppHarness.waitFor(() -> shadowOf(nm).getNotification(2) != null && shadowOf(nm).getNotification(2).actions.length == 3, 5000));
        tap(a, 2, R.string.action_title_hangup);
        bob.waitFor("hangup");
        // Hanging up from the notification removes it and leaves no call behind.
        assertNull(shadowOf(nm).getNotification(2));
        assertEquals(0, CallManager.size());
    }
}
