/*
 * Builds a high-priority incoming-call notification from plain strings rather than a Call object,
 * on the Firebase default channel. The title is always the app name and the text is the number
 * from setNumber, while setKeyValue decides whether buttons are added; all setters must run before
 * build. Answer and reject are broadcasts carrying call id 0, and tapping the body opens
 * MainActivity without full-screen mode.
 */
package com.dortevo.xclsoftphone.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.dortevo.Call;
import com.dortevo.xclsoftphone.MainActivity;
import com.dortevo.xclsoftphone.R;

import java.util.stream.IntStream;

public class FirebaseCallNotificationBuilder {
    private static final String TAG = "CallNotificationBuilder";

    private final Context mContext;
    /**
     * Bound to NOTIFICATION_FIREBASE_DEFAULT_CHANNEL_ID, which must exist as a channel before the
     * notification is posted on Android 8 and later.
     */
    private final NotificationCompat.Builder mNotificationCompatBuilder;

    private String mNumber;
    private String mName;
    /**
     * Only tested for null: any non-null value, even an empty one, turns on the answer and reject
     * buttons.
     */
    private String mKeyValue;

    public FirebaseCallNotificationBuilder(final Context context) {
        mContext = context;

        mNotificationCompatBuilder = new NotificationCompat.Builder(
                context,
                Constants.NOTIFICATION_FIREBASE_DEFAULT_CHANNEL_ID);
    }

    public FirebaseCallNotificationBuilder setNumber(final String number) {
        mNumber = number;
        return this;
    }

    public FirebaseCallNotificationBuilder setName(final String callerIdName) {
        mName = callerIdName;
        return this;
    }

    public FirebaseCallNotificationBuilder setKeyValue(final String keyValue) {
        mKeyValue = keyValue;
        return this;
    }

    /**
     * Build the incoming call notification.
     * @return the notification object
     */
    public android.app.Notification build() {
        final String contentTitle = buildContentTitle();
        final String contentText = buildContentText();

        // Neither ongoing nor auto-cancelled: the user can swipe it away, but a tap leaves it in
        // place.
        mNotificationCompatBuilder
                .setAutoCancel(false)   // notification is not cancelled when tapped
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_phone_24)
                .setColor(AppUtils.getDrawableColorInt(R.color.green_500))
                .setColorized(true)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(getMainActivityPendingIntent(false))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Unlike CallNotificationBuilder, no full-screen intent or BigTextStyle is set; when
        // buttons are added, MediaStyle is the only style.
        buildNotificationActionButtons();

        return mNotificationCompatBuilder.build();
    }

    /***********************
     * Private functions.
     ***********************/
    private String buildContentTitle() {
        return mContext.getString(R.string.app_name);
    }

    private String buildContentText() {
        // Null when setNumber was never called, which leaves no content text.
        return mNumber;
    }

    private void buildNotificationActionButtons() {
        int notificationActionCount = 0;

        // A null key means no actions and no MediaStyle, only a debug log.
        if (mKeyValue != null) {
            XLogger.d(TAG + "buildNotificationActionButtons", "call " + mNumber + " state Incoming");

            if (Call.CallState.RINGING == Call.CallState.RINGING) {
                // Add the answer button.
                mNotificationCompatBuilder.addAction(new NotificationCompat.Action(
                        R.drawable.ic_phone_24,
                        AppUtils.getString(R.string.action_title_answer),
                        getWebPhoneBroadcastReceiverPendingIntent("com.dortevo.xclsoftphone.service.ACTION_FIREBASE_ANSWER_CALL", 0L, generateUniqueCode())
                ));
                notificationActionCount++;
            }

            // Add the reject button.
            mNotificationCompatBuilder.addAction(
                    R.drawable.ic_call_end_white_24dp,
                    AppUtils.getString(R.string.action_title_reject),
                    getWebPhoneBroadcastReceiverPendingIntent("com.dortevo.xclsoftphone.service.ACTION_FIREBASE_REJECT_CALL", 0L, generateUniqueCode())
            );
            // With two actions, the compact view gets indices 0 and 1.
            notificationActionCount++;

            // Show the answer and reject buttons in the compact view.
            mNotificationCompatBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(
                            IntStream.range(0, notificationActionCount).toArray()
                    )
            );
        } else {
            XLogger.d(TAG + "buildNotificationActionButtons", "call is null for some reason");
        }
    }

    /**
     * Matched by action and request code, not extras; without FLAG_UPDATE_CURRENT an existing
     * match keeps its old extras, so callers pass a fresh code from generateUniqueCode.
     */
    private PendingIntent getWebPhoneBroadcastReceiverPendingIntent(final String action, final long callId, final int requestId) {
        XLogger.d(TAG + "getWebPhoneBroadcastReceiverPendingIntent", "callId " + callId);

        Intent intent = new Intent(action);

        intent.putExtra(Constants.EXTRA_CALL_ID, callId);

        int flags = 0;
        if (AppUtils.isDeviceAndroid12()) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }

        return PendingIntent.getBroadcast(
                mContext,
                requestId,
                intent,
                flags);
    }

    private int generateUniqueCode() {
        // Low 32 bits of the millisecond clock; the value may be negative and repeats within one
        // millisecond.
        return (int)System.currentTimeMillis();
    }

    /**
     * The current time is the request code, so builds in different milliseconds get separate
     * PendingIntents instead of updating one shared one; the only caller here passes false.
     */
    private PendingIntent getMainActivityPendingIntent(boolean enableFullScreenIntent) {
        XLogger.d(TAG + "getMainActivityPendingIntent", "");

        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setAction(com.dortevo.xclsoftphone.util.Constants.ACTION_SHOW_WEBPHONE);
        intent.putExtra(com.dortevo.xclsoftphone.util.Constants.EXTRA_FULL_SCREEN, enableFullScreenIntent);
        intent.putExtra(com.dortevo.xclsoftphone.util.Constants.EXTRA_SHOW_CALL, true);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int flags = 0;
        if (AppUtils.isDeviceAndroid12()) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        return PendingIntent.getActivity(
                mContext,
                (int)System.currentTimeMillis(),
                intent,
                flags);
    }
}
