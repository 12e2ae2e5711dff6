/*
 * Turns one Call and a NotificationCallState into an Android call notification and posts it. The
 * state is fixed at construction and picks the channel, the priority, whether a full-screen intent
 * is attached, and the channel importance used in notify. setCall must come before build or
 * buildDismissableNotification, because the title, text and action buttons all read mCall. Each
 * build also reads live counts from CallManager, so the text reflects every active call, not only
 * mCall. Tapping the body and the answer button open MainActivity; hold, resume, silence and
 * hang-up send broadcasts that carry the call id.
 */
package com.dortevo.xclsoftphone.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.xclsoftphone.MainActivity;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.service.WebPhoneForegroundService.NotificationCallState;

import java.util.List;
import java.util.stream.IntStream;

public class CallNotificationBuilder {
    private static final String TAG = "CallNotificationBuilder";

    private final Context mContext;
    private final NotificationCompat.Builder mNotificationCompatBuilder;
    /**
     * Chosen once per instance; a builder made for INCOMING keeps the incoming channel, priority
     * and full-screen intent even after mCall connects, so another state needs another instance.
     */
    private final NotificationCallState mNotifCallState;

    /**
     * Null until setCall; with a null call the title is the app name, the text holds only
     * per-state counts (or nothing), and no buttons are added, only an error log.
     */
    private Call mCall;

    public CallNotificationBuilder(final Context context, final NotificationCallState notificationCallState) {
        mContext = context;
        mNotifCallState = notificationCallState;

        String notificationChannel;
        // ONGOING and MULTIPLE share the ongoing-call channel, and every other state, INCOMING
        // included, uses the incoming-call channel; the builder only names the channel, and notify
        // creates a channel from the id passed there.
        if (mNotifCallState == NotificationCallState.ONGOING || mNotifCallState == NotificationCallState.MULTIPLE) {
            notificationChannel = Constants.NOTIFICATION_ONGOING_CALL_CHANNEL_ID;
        } else {
            notificationChannel = Constants.NOTIFICATION_INCOMING_CALL_CHANNEL_ID;
        }

        mNotificationCompatBuilder = new NotificationCompat.Builder(context, notificationChannel);
    }

    /**
     * Returns this for chaining; the Call is read only when a build method runs, so state changes
     * on the same object show up on the next build.
     */
    public CallNotificationBuilder setCall(final Call call) {
        mCall = call;
        return this;
    }

    /**
     * Build a notification object that cannot be dismissed.
     * @return a non-dismissable notification object
     */
    public android.app.Notification build() {
        // Both values are computed first because the big-text style below repeats them.
        final String contentTitle = buildContentTitle();
        final String contentText = buildContentText();

        mNotificationCompatBuilder
                .setAutoCancel(false)   // notification cannot be dismissed
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_phone_24)
                .setColor(AppUtils.getDrawableColorInt(R.color.green_500))
                .setColorized(true)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(getMainActivityPendingIntent(false))
                .setPriority(mNotifCallState == NotificationCallState.INCOMING ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(contentText)
                        .setBigContentTitle(contentTitle));
        // Only INCOMING gets a full-screen intent; it uses request code 1, so it does not replace
        // the request-code-0 content intent set above.
        if (mNotifCallState == NotificationCallState.INCOMING) {
            mNotificationCompatBuilder
                    .setFullScreenIntent(
                            getMainActivityPendingIntent(true),
                            true);
        }

        // Order matters: when mCall is non-null this replaces the BigTextStyle above with a
        // MediaStyle, so the expanded text remains only when there is no call.
        buildNotificationActionButtons();

        // addAction appends to the shared builder, so a second build or
        // buildDismissableNotification on the same instance adds the buttons again.
        return mNotificationCompatBuilder.build();
    }

    /**
     * Build a notification object that can be dismissed.
     * @return a dismissable notification object
     */
    public android.app.Notification buildDismissableNotification() {
        final String contentTitle = buildContentTitle();
        final String contentText = buildContentText();

        // Differs from build in that a tap cancels it, it is not ongoing, its content intent is
        // the full-screen variant (request code 1, EXTRA_FULL_SCREEN true), and it asks for
        // immediate foreground-service display.
        mNotificationCompatBuilder
                .setAutoCancel(true)   // notification is cancelled when tapped
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_phone_24)
                .setColor(AppUtils.getDrawableColorInt(R.color.green_500))
                .setColorized(true)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(getMainActivityPendingIntent(true))
                .setPriority(mNotifCallState == NotificationCallState.INCOMING ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(contentText)
                        .setBigContentTitle(contentTitle));
        if (mNotifCallState == NotificationCallState.INCOMING) {
            mNotificationCompatBuilder
                    .setFullScreenIntent(
                            getMainActivityPendingIntent(true),
                            true);
        }

        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification at once when it
        // backs a foreground service instead of deferring it.
        mNotificationCompatBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);

        buildNotificationActionButtons();

        return mNotificationCompatBuilder.build();
    }

    /**
     * Creates or refreshes channel id/name with the importance for mNotifCallState, then posts
     * under the fixed id NOTIFICATION_DISMISSABLE_CALL, so each post replaces the earlier one with
     * that id; the notification itself keeps the channel chosen in the constructor, and id only
     * decides which channel is created here.
     */
    public void notify(final Context context, final android.app.Notification notification, final String id, final String name) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(notificationManager, id, name, mNotifCallState);
        notificationManager.notify(
                com.dortevo.xclsoftphone.util.Constants.NOTIFICATION_DISMISSABLE_CALL,
                notification);
    }

    /***********************
     * Private functions.
     ***********************/
    private void createNotificationChannel(final NotificationManager notificationManager, final String id, final String name, final NotificationCallState notificationCallState) {
        // INCOMING channels get high importance and others low; Android keeps the importance of a
        // channel that already exists, so recreating it with another importance does not change
        // it.
        NotificationChannel channel = new NotificationChannel(
                id,
                name,
                notificationCallState == NotificationCallState.INCOMING ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
        channel.setLightColor(AppUtils.getDrawableColorInt(R.color.green_500));
        channel.enableLights(true);
        if (notificationCallState == NotificationCallState.INCOMING) {
            // Incoming-call channels play no notification sound.
            channel.setSound(null, null);
        }

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Both variants open MainActivity with ACTION_SHOW_WEBPHONE and EXTRA_SHOW_CALL true and
     * differ only in EXTRA_FULL_SCREEN; CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on
     * top (delivered to onNewIntent) instead of starting another.
     */
    private PendingIntent getMainActivityPendingIntent(boolean enableFullScreenIntent) {
        XLogger.d(TAG, "getMainActivityPendingIntent");

        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setAction(com.dortevo.xclsoftphone.util.Constants.ACTION_SHOW_WEBPHONE);
        intent.putExtra(com.dortevo.xclsoftphone.util.Constants.EXTRA_FULL_SCREEN, enableFullScreenIntent);
        intent.putExtra(com.dortevo.xclsoftphone.util.Constants.EXTRA_SHOW_CALL, true);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int flags = 0;
        // FLAG_UPDATE_CURRENT rewrites the extras of an existing PendingIntent with the same
        // request code; FLAG_IMMUTABLE is added from Android 12, where a mutability flag is
        // required.
        if (AppUtils.isDeviceAndroid12()) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // One request code for each kind, so the content and full-screen intents of a notification
        // never share one and overwrite each other's extras.
        return PendingIntent.getActivity(
                mContext,
                enableFullScreenIntent ? 1 : 0,
                intent,
                flags);
    }

    /**
     * PendingIntents are matched by action and request code, not extras, and no
     * FLAG_UPDATE_CURRENT is set, so an existing match would keep its old call id; each caller
     * passes a fresh code from generateUniqueCode.
     */
    private PendingIntent getWebPhoneBroadcastReceiverPendingIntent(final String action, final long callId, final int requestId) {
        XLogger.d(TAG + "getWebPhoneBroadcastReceiverPendingIntent", "callId " + callId);

        Intent intent = new Intent(action);

        // On Android 14 the broadcast is restricted to this application's package.
        if(AppUtils.isDeviceAndroid14()) {
            intent.setPackage(mContext.getApplicationContext().getPackageName());
        }

        intent.putExtra(Constants.EXTRA_CALL_ID, callId);

        int flags = 0;
        if (AppUtils.isDeviceAndroid12()) {
            // Below Android 12 flags stay 0, giving a mutable PendingIntent.
            flags = PendingIntent.FLAG_IMMUTABLE;
        }

        return PendingIntent.getBroadcast(
                mContext,
                requestId,
                intent,
                flags);
    }

    /**
     * The caller id name wins over the number when non-empty; example: a ringing call with an
     * empty name and number 1001 gives "Incoming Call - 1001", and a connected call named Alice
     * gives "Alice".
     */
    private String buildContentTitle() {
        String contentTitle = AppUtils.getString(R.string.app_name);

        if (mCall != null) {
            if (mCall.getCallState() == Call.CallState.RINGING) {
                contentTitle = String.format(
                        "Incoming Call - %s",
                        (!mCall.getCallerIdName().isEmpty()) ? mCall.getCallerIdName() : mCall.getCallerIdNumber());
            } else {
                contentTitle = (!mCall.getCallerIdName().isEmpty()) ? mCall.getCallerIdName() : mCall.getCallerIdNumber();
            }
        }

        return contentTitle;
    }

    /**
     * Starts from mCall's number plus a verification mark; with exactly one active call it appends
     * the state, e.g. "1001 <verified> / <connected>", and with two or more it appends per-state
     * counts instead, e.g. one connected and one ringing gives "1001 <verified>  | 1 <connected> |
     * 1 <incoming>". With no active calls only the number and mark remain.
     */
    private String buildContentText() {
        String contentText = "";
        List<Call> activeCalls = CallManager.getActiveCallList();

        if (mCall != null) {
            contentText = mCall.getCallerIdNumber();
        }

        if (mCall != null) {
            if (mCall.isVerstatPassed()) {
                contentText += " " + AppUtils.getString(R.string.verified_number_emoji) + " ";
            } else if (mCall.isVerstatFailed()) {
                contentText += " " + AppUtils.getString(R.string.error_emoji) + " ";
            }

            // Add the additional information when there are no other active calls.
            if (activeCalls.size() == 1) {
                contentText += " / " + getCallStateString(mCall);

            }
        }

        // Add the number of calls based on each call type.
        if (activeCalls.size() > 1) {
            StringBuilder contentTextBuilder = new StringBuilder();
            contentTextBuilder.append(contentText);

            addToContentText(contentTextBuilder, Call.CallState.CONNECTED, R.string.call_state_connected);
            addToContentText(contentTextBuilder, Call.CallState.RINGING, R.string.call_state_incoming);
            // RING_BACK and CALLING are summed into one dialing count, matching
            // getCallStateString, which labels both as dialing.
            addToContentText(contentTextBuilder, CallManager.getCallCountByCallState(Call.CallState.RING_BACK) + CallManager.getCallCountByCallState(Call.CallState.CALLING), R.string.call_state_dialing);
            addToContentText(contentTextBuilder, Call.CallState.HOLD, R.string.call_state_on_hold);
            addToContentText(contentTextBuilder, Call.CallState.PENDING_TRANSFER, R.string.call_state_pending_transfer);
            addToContentText(contentTextBuilder, Call.CallState.PENDING_JOIN, R.string.call_state_pending_join);

            contentText = contentTextBuilder.toString();
        }

        return contentText;
    }

    /**
     * Looks up the count for one state in CallManager and hands it to the numeric overload.
     */
    private void addToContentText(final StringBuilder contentText, final Call.CallState callState, final int id) {
        addToContentText(contentText, CallManager.getCallCountByCallState(callState), id);
    }

    /**
     * Zero counts add nothing, and the separator goes in only when the builder already holds text,
     * so the result never starts with " | ".
     */
    private void addToContentText(final StringBuilder contentText, final long value, final int id) {
        if (value > 0) {
            if (contentText.length() > 0) {
                contentText.append(" | ");
            }

            contentText.append(value).append(" ").append(AppUtils.getString(id));
        }
    }

    /**
     * Adds the state-specific buttons for mCall, then hang-up when allowed, counting them so that
     * every added button is listed in the compact view.
     */
    private void buildNotificationActionButtons() {
        int notificationActionCount = 0;

        if (mCall != null) {
            XLogger.d(TAG + "buildNotificationActionButtons", "call " + mCall.getCallerIdNumber() + " state " + getCallStateString(mCall));

            // Add the hold button.
            if (mCall.getCallState() == Call.CallState.CONNECTED) {
                // Offered only when isDeviceAndroid12 is true and isDeviceAndroid14 is false.
                if (!AppUtils.isDeviceAndroid14() && AppUtils.isDeviceAndroid12()) {
                    mNotificationCompatBuilder.addAction(new NotificationCompat.Action(
                            R.drawable.ic_pause_white_24dp,
                            AppUtils.getString(R.string.action_title_hold),
                            getWebPhoneBroadcastReceiverPendingIntent("com.dortevo.xclsoftphone.service.ACTION_HOLD_CALL", mCall.getCallId(), generateUniqueCode())
                    ));

                    notificationActionCount++;
                }
            } else if (mCall.getCallState() == Call.CallState.HOLD
                    || mCall.getCallState() == Call.CallState.PENDING_TRANSFER
                    || mCall.getCallState() == Call.CallState.PENDING_JOIN) {
                // Add the resume button.
                if (!AppUtils.isDeviceAndroid14() && AppUtils.isDeviceAndroid12()) {
                    mNotificationCompatBuilder.addAction(new NotificationCompat.Action(
                            R.drawable.ic_play_arrow_white_24dp,
                            AppUtils.getString(R.string.action_title_resume),
                            getWebPhoneBroadcastReceiverPendingIntent("com.dortevo.xclsoftphone.service.ACTION_RESUME_CALL", mCall.getCallId(), generateUniqueCode())
                    ));

                    notificationActionCount++;
                }
            } else if (mCall.getCallState() == Call.CallState.RINGING) {
                // Add the answer button.
                mNotificationCompatBuilder.addAction(new NotificationCompat.Action(
                        R.drawable.ic_phone_24,
                        AppUtils.getString(R.string.action_title_answer),
                        getMainActivityPendingIntent(true)
                ));

                // The answer action above reuses the full-screen MainActivity intent (request code
                // 1) rather than a broadcast, so it opens MainActivity with EXTRA_FULL_SCREEN
                // true.
                notificationActionCount++;

                // Add the silence button.
                mNotificationCompatBuilder.addAction(new NotificationCompat.Action(
                        R.drawable.ic_volume_off_24dp,
                        AppUtils.getString(R.string.action_title_silence),
                        getWebPhoneBroadcastReceiverPendingIntent("com.dortevo.xclsoftphone.service.ACTION_SILENCE_CALL", mCall.getCallId(), generateUniqueCode())
                ));

                notificationActionCount++;
            }

            // Add the hangup button.
            if(shouldShowEndCall(mCall)) {
                mNotificationCompatBuilder.addAction(
                        R.drawable.ic_call_end_white_24dp,
                        AppUtils.getString(R.string.action_title_hangup),
                        getWebPhoneBroadcastReceiverPendingIntent("com.dortevo.xclsoftphone.service.ACTION_HANGUP_CALL", mCall.getCallId(), generateUniqueCode())
                );

                // The count reaches at most 3 (answer, silence, hang-up), which is the most
                // MediaStyle's compact view can show.
                notificationActionCount++;
            }

            // Ultimately:
            // - If incoming call, Answer, Silence and End
            // - If connected call, Hold (Android 12 and 13) and End
            // - If on hold call, Resume (Android 12 and 13) and End
            // End is only added when shouldShowEndCall allows it.
            mNotificationCompatBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(
                            IntStream.range(0, notificationActionCount).toArray()
                    )
            );
        } else {
            // With no call, no buttons and no MediaStyle are set, so the BigTextStyle from the
            // build method stays.
            Log.e(TAG + "buildNotificationActionButtons", "call is null for some reason");
        }
    }

    /**
     * Below Android 14 the result is always true; on 14 and later it is true with a single active
     * call, only for a ringing call when two or more are active, and true otherwise. Example on
     * 14: with one connected and one ringing call, only the ringing call's notification gets
     * hang-up.
     */
    private boolean shouldShowEndCall(final Call call) {
        // Legacy handling for devices below API 34
        if(!AppUtils.isDeviceAndroid14()) {
            return true;
        }

        // 1. If Android 14 and the device has one active call, show the hang up button
        if(CallManager.hasSingleActiveCall()) {
            return true;
        }

        // 2. If the device has 2 or more calls, show the hang up button only for a ringing call
        final List<Call> activeCalls = CallManager.getActiveCallList();
        if (activeCalls.size() >= 2) {
            return call.getCallState() == Call.CallState.RINGING;
        }

        // 3. Else, show the hang up button
        return true;
    }

    /**
     * Used in the single-call text and the debug log; the three hold-like states share the on-hold
     * label, and any unlisted state maps to an empty string, leaving a bare " / " suffix.
     */
    private String getCallStateString(final Call call) {
        switch (call.getCallState()) {
            case PENDING_TRANSFER:
            case PENDING_JOIN:
            case HOLD:
                return AppUtils.getString(R.string.call_state_on_hold);
            case RINGING:
                return AppUtils.getString(R.string.call_state_incoming);
            case CONNECTED:
                return AppUtils.getString(R.string.call_state_connected);
            case CALLING:
            case RING_BACK:
                return AppUtils.getString(R.string.call_state_dialing);
            default:
                return "";
        }
    }

    private int generateUniqueCode() {
        // The cast keeps the low 32 bits of the millisecond clock, so the code can be negative,
        // and two calls in the same millisecond return the same value.
        return (int)System.currentTimeMillis();
    }

}
