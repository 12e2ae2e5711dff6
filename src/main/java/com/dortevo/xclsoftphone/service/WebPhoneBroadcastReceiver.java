/*
 * Handles the buttons on call notifications. Each broadcast carries an action string and an
 * EXTRA_CALL_ID, and the call is looked up in CallManager. The matching WebPhone operation runs
 * only when the call exists and is in a state that allows it. Hangup, answer and silence also
 * cancel the dismissable call notification whether or not the call was found, so a notification
 * left over from an ended call is still cleared. Answering also brings MainActivity forward with
 * the call view flagged to show. The two Firebase actions only show a toast.
 */
package com.dortevo.xclsoftphone.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.WebPhone;
import com.dortevo.WebPhoneControllerInterfaceManager;
import com.dortevo.xclsoftphone.MainActivity;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.Constants;
import com.dortevo.xclsoftphone.util.RingManager;
import com.dortevo.xclsoftphone.util.XLogger;

public class WebPhoneBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "WebPhoneBroadcastReceiver";

    /**
     * Senders must put one of these action strings on the broadcast intent; onReceive compares
     * them with equals, so they must match exactly.
     */
    public static final String ACTION_HANGUP_CALL = "com.dortevo.xclsoftphone.service.ACTION_HANGUP_CALL";
    public static final String ACTION_HOLD_CALL = "com.dortevo.xclsoftphone.service.ACTION_HOLD_CALL";
    public static final String ACTION_RESUME_CALL = "com.dortevo.xclsoftphone.service.ACTION_RESUME_CALL";
    public static final String ACTION_ANSWER_CALL = "com.dortevo.xclsoftphone.service.ACTION_ANSWER_CALL";
    public static final String ACTION_SILENCE_CALL = "com.dortevo.xclsoftphone.service.ACTION_SILENCE_CALL";
    public static final String ACTION_FIREBASE_ANSWER_CALL = "com.dortevo.xclsoftphone.service.ACTION_FIREBASE_ANSWER_CALL";
    public static final String ACTION_FIREBASE_REJECT_CALL = "com.dortevo.xclsoftphone.service.ACTION_FIREBASE_REJECT_CALL";

    @Override
    public void onReceive(Context context, Intent intent) {
        XLogger.d("WebPhoneBroadcastReceiver::onReceive", "");
        String action = intent.getAction();
        // A missing extra yields 0, which is passed to findCall as it is; every branch below that
        // touches the call first checks it for null.
        long callId = intent.getLongExtra("EXTRA_CALL_ID", 0L);
        Call call = CallManager.findCall(callId);

        XLogger.d("WebPhoneBroadcastReceiver::onReceive", "action " + action + " callId: " + callId);

        if(action.equals(ACTION_HANGUP_CALL)) {
            if(call != null) {
                WebPhone.getInstance().hangup(call);
            }
            AppUtils.cancelNotification(Constants.NOTIFICATION_DISMISSABLE_CALL);
        } else if(action.equals(ACTION_RESUME_CALL)) {
            if(call != null) {
                // Resume applies only to a call that is on hold or waiting on a transfer or join;
                // a broadcast for a call in any other state does nothing.
                if (call.getCallState() == Call.CallState.HOLD ||
                        call.getCallState() == Call.CallState.PENDING_TRANSFER ||
                        call.getCallState() == Call.CallState.PENDING_JOIN) {
                    WebPhone.getInstance().resume(call);
                }
            }
        } else if(action.equals(ACTION_HOLD_CALL)) {
            if(call != null) {
                // Hold is sent only for a connected call, so pressing hold again on a call already
                // on hold is ignored.
                if (call.getCallState() == Call.CallState.CONNECTED) {
                    WebPhone.getInstance().hold(call);
                }
            }
        } else if(action.equals(ACTION_ANSWER_CALL)) {
            if(call != null) {
                if(call.getCallState()==Call.CallState.RINGING) {
                    WebPhone.getInstance().answerWebPhone(call);
                    // The call view flag is set before MainActivity starts so the activity can
                    // show the call screen. NEW_TASK is needed because a receiver's context is not
                    // an activity, and SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity
                    // instead of stacking a new one.
                    WebPhoneControllerInterfaceManager.setShowCallView(true);
                    Intent showWebPhoneIntent = new Intent(context.getApplicationContext(), MainActivity.class);
                    showWebPhoneIntent.setAction("ACTION_SHOW_WEBPHONE");
                    showWebPhoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(showWebPhoneIntent);
                }
            }
            // Cancelled even when the call was not ringing, so pressing answer on an out-of-date
            // notification still removes it.
            AppUtils.cancelNotification(Constants.NOTIFICATION_DISMISSABLE_CALL);
        } else if(action.equals(ACTION_SILENCE_CALL)) {
            if(call != null) {
                // Silencing only calls RingManager.stopRing for this call's id; no WebPhone call
                // operation is made.
                RingManager.stopRing(call.getCallId());
            }
            AppUtils.cancelNotification(Constants.NOTIFICATION_DISMISSABLE_CALL);
        } else if(action.equals(ACTION_FIREBASE_ANSWER_CALL)) {
            AppUtils.toastMessage("Firebase notification answer button is clicked");
        } else if(action.equals(ACTION_FIREBASE_REJECT_CALL)) {
            AppUtils.toastMessage("Firebase notification reject button is clicked");
        }
    }
}
