/*
 * Checks push-driven incoming calls while the app is in the background. The FCM service is created
 * by Robolectric, given a token, and later handed the messages that the stub server queued in its
 * pushes. asleep waits for registration and then puts the WebPhone socket to sleep, so a push is
 * the server's only way to announce a call. push takes the next queued data map, and deliver wraps
 * it in a RemoteMessage for onMessageReceived. The first round delivers a ring and a cancel late
 * and in order; the second wakes the phone and answers from the notification.
 */
package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.WebPhone;
import com.dortevo.WebPhone.RegistrationStatus;
import com.dortevo.xclsoftphone.service.FirebaseMessagingServiceImpl;
import com.dortevo.xclsoftphone.service.ServiceStateManager;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

/** Job 14: the token reaches the server; a push rings a call that is intercepted on answer; a cancel push ends it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    static final String SDP = SignalPeer.SDP;

    static RegistrationStatus status() {
        return WebPhone.getInstance().getRegistrationStatus();
    }

    /** The socket goes to sleep once registered, as the app does in the background. */
    static void asleep() {
        // Sleep is requested only after registration reaches ready, and the second wait confirms
        // the socket really dropped its registration.
        assertTrue(AppHarness.waitFor(() -> status() == RegistrationStatus.XCL_PHONE_READY, 10000));
        WebPhone.getInstance().sleep();
        assertTrue(AppHarness.waitFor(() -> status() == RegistrationStatus.UNREGISTERED, 5000));
    }

    static Map<String, String> push(StubServer server) throws Exception {
        // poll returns null when no push is queued within five seconds, and the assertion turns
        // that into a failure.
        Map<String, String> data = server.pushes.poll(5, TimeUnit.SECONDS);
        assertTrue(data != null);
        return data;
    }

    static void deliver(FirebaseMessagingServiceImpl fcm, Map<String, String> data) {
        fcm.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
        // Idling runs whatever the service posted to the main looper before the caller checks
        // CallManager.
        AppHarness.idle();
    }

    @Test
    public void tokenThenPushRingsAndIsInterceptedOnAnswerOrCancelled() throws Exception {
        StubServer server = AppHarness.startServer();
        ActivityController<MainActivity> c = AppHarness.launch();
        MainActivity a = c.get();
        FirebaseMessagingServiceImpl fcm = Robolectric.setupService(FirebaseMessagingServiceImpl.class);
        // The token is given before login.
        fcm.onNewToken("push-token-1");
        AppHarness.login(a, "alice", "alice-pass");
        c.pause().stop();
        assertTrue(AppHarness.waitFor(() -> !ServiceStateManager.find("ApplicationLifecycleObserver").isRunning(), 3000));
        SignalPeer bob = new SignalPeer(70202);
        SignalPeer carol = new SignalPeer(70203);

        asleep();
        carol.command("call 6 201", SDP);
        // The ring push is collected and then the caller hangs up before anything is delivered, so
        // the cancel is already queued when the ring reaches the app.
        Map<String, String> ring = push(server);
        carol.command("hangup 6", null);
        Map<String, String> cancel = push(server);
        assertEquals("cancel", cancel.get("action"));
        deliver(fcm, ring);
        // The push's key names the call, and the delivered ring alone creates a ringing call with
        // the caller's name.
        Call pushed = CallManager.findByKey(ring.get("key"));
        assertEquals(Call.CallState.RINGING, pushed.getCallState());
        assertEquals("Carol Clark", pushed.getCallerIdName());
        deliver(fcm, cancel);
        // The cancel push removes that call from CallManager.
        assertNull(CallManager.findCall(pushed.getCallId()));

        asleep();
        bob.command("call 5 201", SDP);
        deliver(fcm, push(server));
        // Delivering the push brings registration back to ready and the caller's call ringing.
        assertTrue(AppHarness.waitFor(() -> status() == RegistrationStatus.XCL_PHONE_READY && CallManager.findRinging() != null, 10000));
        // The intent started by the notification's answer action is handed to the stopped
        // activity, which is then restarted and resumed as if it were brought to the front.
        c.newIntent(answerFromNotification(a)).restart().resume();
        assertTrue(AppHarness.waitFor(() -> a.findViewById(R.id.answer_button) != null && a.findViewById(R.id.answer_button).isShown(), 5000));
        a.findViewById(R.id.answer_button).performClick();
        bob.waitFor("answer");
        assertTrue(AppHarness.waitFor(() -> CallManager.findConnected() != null, 5000));
    }

    /** Taps the incoming call notification's answer action; returns the activity intent it starts. */
    static Intent answerFromNotification(MainActivity a) throws Exception {
        for (Notification n : shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Notifications without actions are treated as having none.
            for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) {
                if (action.title.toString().equals(a.getString(R.string.action_title_answer))) {
                    action.actionIntent.send();
                    // The PendingIntent starts an activity, and the shadow application records its
                    // intent for the caller to replay.
                    return shadowOf(a.getApplication()).getNextStartedActivity();
                }
            }
        }
        throw new AssertionError("no answer action");
    }
}
