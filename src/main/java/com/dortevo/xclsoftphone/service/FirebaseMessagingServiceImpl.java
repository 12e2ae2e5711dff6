/*
 * Receives Firebase Cloud Messaging events. A refreshed registration token is handed to a new
 * WebPhonePresenter. Data messages are forwarded to WebPhone after the device is woken, but only
 * when the required permissions are granted and a login access token is stored. Notification
 * payloads are only logged. The private helpers build a high-priority call notification whose tap
 * and full-screen intents open MainActivity.
 */
package com.dortevo.xclsoftphone.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dortevo.WebPhone;
import com.dortevo.xclsoftphone.MainActivity;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.data.LoginPreference;
import com.dortevo.xclsoftphone.presentation.presenter.WebPhonePresenter;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.Constants;
import com.dortevo.xclsoftphone.util.FirebaseCallNotificationBuilder;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.Map;

/**
 * Add a firebase message service to receive a firebase notification.
 */

public class FirebaseMessagingServiceImpl extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMessagingServiceImpl";

    /**
     * Called if the FCM registration token is updated.
     */
    @Override
    public void onNewToken(String token) {

        XLogger.d("FirebaseMessagingServiceImpl::onNewToken", "Refreshed token");
        // A fresh presenter is created only to pass on the token.
        WebPhonePresenter presenter = new WebPhonePresenter();
        presenter.setFireBaseToken(token);
    }

    /**
     * Called when a message is received.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        XLogger.d("FirebaseMessagingServiceImpl::onMessageReceived", "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            XLogger.d("FirebaseMessagingServiceImpl::onMessageReceived", "  Title: " + remoteMessage.getNotification().getTitle() + " message: " + remoteMessage.getNotification().getBody());
        }

        // Check if message contains a data payload.
        Map<String, String> data = remoteMessage.getData();
        // Messages that have only a notification payload, or an empty data map, stop here.
        if (data.size() > 0) {
            XLogger.d("FirebaseMessagingServiceImpl::onMessageReceived", "*** Data messages ***");

            // Without the permissions or a stored access token, the data is dropped with a log.
            if (isRequiredPermissionGranted() && LoginPreference.isAccessTokenAvailable()) {
                // Wakes the device first, then hands the whole data map to WebPhone.
                AppUtils.wakeUpDevice("com.dortevo.xclsoftphone::WakeLock");
                WebPhone.getInstance().onFireBaseMessage(data);
            } else {
                XLogger.d("FirebaseMessagingServiceImpl::onMessageReceived", "required permissions are not granted and access token. we ignore the firebase incoming call");
            }
        }
    }

    private boolean isRequiredPermissionGranted() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 on, so older devices
        // check just RECORD_AUDIO.
        if (AppUtils.isDeviceAndroidTiramisu()) {
            return AppUtils.isPermissionGranted(Manifest.permission.RECORD_AUDIO) &&
                    AppUtils.isPermissionGranted(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            return AppUtils.isPermissionGranted(Manifest.permission.RECORD_AUDIO);
        }
    }

    private void generateBasicNotification(String title, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "NOTIFICATION_FIREBASE_DEFAULT_CHANNEL_ID")
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_phone_24)
                .setContentTitle(title)
                .setContentText(message)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(getMainActivityPendingIntent(false))
                .setFullScreenIntent(getMainActivityPendingIntent(true), true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int importance = NotificationManager.IMPORTANCE_HIGH;

        // The channel id matches the one given to the builder. Creating a channel whose id already
        // exists does not add a second channel.
        NotificationChannel channel = new NotificationChannel("NOTIFICATION_FIREBASE_DEFAULT_CHANNEL_ID", "Global", importance);
        notificationManager.createNotificationChannel(channel);

        // The notification that is actually posted comes from FirebaseCallNotificationBuilder. Its
        // name is set from the title, and both its number and its key value are set from the
        // message.
        FirebaseCallNotificationBuilder notificationBuilder = new FirebaseCallNotificationBuilder(getApplicationContext());
        notificationBuilder.setName(title);
        notificationBuilder.setNumber(message);
        notificationBuilder.setKeyValue(message);
        Notification notification = notificationBuilder.build();

        // Posting under a fixed notification id means each new notification replaces the previous
        // one.
        notificationManager.notify(Constants.NOTIFICATION_FIREBASE_ID, notification);
    }

    private PendingIntent getMainActivityPendingIntent(boolean isFullScreen) {
        Intent intent = new Intent(this, MainActivity.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // Android 12 and later require every PendingIntent to declare its mutability, so
        // FLAG_IMMUTABLE is added there.
        if (AppUtils.isDeviceAndroid12()) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front and
        // delivers this intent to it instead of starting another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction("ACTION_SHOW_WEBPHONE");

        // Tells MainActivity whether it was opened from the full-screen intent or the tap intent.
        intent.putExtra("EXTRA_FULL_SCREEN", isFullScreen);
        // The request code is the current time in milliseconds, cut to an int. PendingIntents with
        // different request codes are kept apart rather than one updating the other.
        return PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, flags);
    }
}
