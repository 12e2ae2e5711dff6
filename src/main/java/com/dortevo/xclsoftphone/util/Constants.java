/*
 * Shared keys and ids: intent actions and extras passed between components, notification ids with
 * their channel ids and names, and wake-lock tags. Senders and receivers compare these values, so
 * changing one on a single side breaks the match.
 */
package com.dortevo.xclsoftphone.util;

public class Constants {

    // Call registration status.
    public static final String ACTION_INIT_WEBPHONE = "ACTION_INIT_WEBPHONE";
    public static final String ACTION_WAKEUP_WEBPHONE = "ACTION_WAKEUP_WEBPHONE";
    public static final String ACTION_REGISTERING = "ACTION_REGISTERING";
    public static final String ACTION_REGISTERED = "ACTION_REGISTERED";
    public static final String ACTION_STOP_REGISTERED = "ACTION_STOP_REGISTERED";
    public static final String ACTION_UNREGISTERED = "ACTION_UNREGISTERED";
    public static final String ACTION_START_WEBPHONE = "ACTION_START_WEBPHONE";
    /**
     * Action set on the MainActivity intents built by both notification builders.
     */
    public static final String ACTION_SHOW_WEBPHONE = "ACTION_SHOW_WEBPHONE";

    // Call information.
    public static final String ACTION_INCOMING_CALL = "ACTION_INCOMING_CALL";
    public static final String ACTION_MULTIPLE_CALL = "ACTION_MULTIPLE_CALL";

    // Generic actions.
    public static final String ACTION_DIAL_DATA = "ACTION_DIAL_DATA";
    public static final String ACTION_STOP_SERVICE = "ACTION_STOP_SERVICE";
    public static final String ACTION_START_OR_RESUME_SERVICE = "ACTION_START_OR_RESUME_SERVICE";

    /**
     * Boolean extras on those MainActivity intents; EXTRA_SHOW_CALL is always true there, and
     * EXTRA_FULL_SCREEN follows the requested variant.
     */
    public static final String EXTRA_SHOW_CALL = "EXTRA_SHOW_CALL";
    public static final String EXTRA_FULL_SCREEN = "EXTRA_FULL_SCREEN";

    public static final String EXTRA_DOMAIN = "EXTRA_DOMAIN";
    public static final String EXTRA_ACTIVE_CALL_ID = "EXTRA_INCOMING_CALL_ID";
    /**
     * Carries the call id as a long on the notification action broadcasts; the Firebase builder
     * puts 0.
     */
    public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    public static final String NOTIFICATION_CHANNEL_ID = "WEBPHONE_CHANNEL";

    public static final int NOTIFICATION_FIREBASE_ID = 2;
    /**
     * Channel that FirebaseCallNotificationBuilder posts to.
     */
    public static final String NOTIFICATION_FIREBASE_DEFAULT_CHANNEL_ID = "NOTIFICATION_FIREBASE_DEFAULT_CHANNEL_ID";
    public static final String NOTIFICATION_FIREBASE_DEFAULT_CHANNEL_NAME = "Global";

    public static final int NOTIFICATION_WEBPHONE_REGISTRATION = 1000;
    public static final String NOTIFICATION_WEBBPHONE_REGISTRATION_CHANNEL_NAME = "Webphone Registration Status";
    public static final String NOTIFICATION_WEBPHONE_REGISTRATION_CHANNEL_ID = "NOTIFICATION_WEBPHONE_REGISTRATION_CHANNEL_ID";

    public static final int NOTIFICATION_ONGOING_CALL_ID = 1;
    public static final String NOTIFICATION_ONGOING_CALL_CHANNEL_NAME = "Ongoing call";
    /**
     * Used by CallNotificationBuilder for the ONGOING and MULTIPLE states; the incoming channel
     * covers every other state.
     */
    public static final String NOTIFICATION_ONGOING_CALL_CHANNEL_ID = "NOTIFICATION_ONGOING_CALL_CHANNEL_ID";

    /**
     * Id under which CallNotificationBuilder.notify posts, so each post replaces the previous
     * notification with this id.
     */
    public static final int NOTIFICATION_DISMISSABLE_CALL = 2;

    public static final String NOTIFICATION_INCOMING_CALL_CHANNEL_NAME = "Incoming calls";
    public static final String NOTIFICATION_INCOMING_CALL_CHANNEL_ID = "NOTIFICATION_INCOMING_CALL_CHANNEL_ID";

    public static final int CALL_ID_TEST = 119911;

    // WakeLock tags.
    public static final String WAKELOCK_TAG = "com.dortevo.xclsoftphone::WakeLock";
    public static final String SENSOR_WAKELOCK_TAG = "com.dortevo.xclsoftphone::SensorWakeLock";
}
