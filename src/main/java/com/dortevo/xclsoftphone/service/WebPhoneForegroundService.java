/*
 * Runs the foreground service that keeps a call alive behind a call notification. onStartCommand
 * maps the intent action to a NotificationCallState and records the service as running in
 * ServiceStateManager under TAG. It then calls startForegroundService, which settles the final
 * state from the app's lifecycle state, creates the matching channel, builds the notification with
 * CallNotificationBuilder and enters the foreground under NOTIFICATION_ONGOING_CALL_ID. A null
 * intent, a null action, ACTION_STOP_SERVICE or any unknown action stops the service. onDestroy
 * cancels the notification and marks the service as not running in ServiceStateManager.
 */
package com.dortevo.xclsoftphone.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ServiceCompat;

import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.CallNotificationBuilder;
import com.dortevo.xclsoftphone.util.Constants;
import com.dortevo.xclsoftphone.util.XLogger;

public class WebPhoneForegroundService extends Service {
    public static final String TAG = "WebPhoneForegroundService";
    /**
     * True after creation and again after stopForegroundService; it only chooses between the
     * "start" and "resuming" log lines.
     */
    private boolean isFirstRun = true;
    /**
     * Set to false on stop; otherwise it is only read in a log line.
     */
    private boolean isNotificationAlive = false;

    public WebPhoneForegroundService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        XLogger.d("WebPhoneForegroundService::onBind", "");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        XLogger.d("WebPhoneForegroundService::onStartCommand", "");

        // Without an action there is nothing to show, so the service is stopped at once.
        if(intent==null || intent.getAction()==null) {
            XLogger.d("WebPhoneForegroundService::onStartCommand", "intent is null. Why we trying to start? Stop foreground service.");
            stopForegroundService();
            return START_NOT_STICKY;
        }

        // Is 0 when the extra is missing; startForegroundService then uses the current call
        // instead of looking one up by id.
        long callId = intent.getLongExtra("EXTRA_INCOMING_CALL_ID", 0);

        XLogger.d("WebPhoneForegroundService::onStartCommand", "action " + intent.getAction());

        String action = intent.getAction();
        switch (action) {
            case "ACTION_START_OR_RESUME_SERVICE": {
                // Marks this service as running for anything that reads ServiceStateManager;
                // onDestroy sets the same entry back to false.
                ServiceStateManager.findOrCreate(TAG, true);
                startForegroundService(NotificationCallState.ONGOING, "ACTION_START_OR_RESUME_SERVICE", callId);
                if (isFirstRun) {
                    isFirstRun = false;
                    XLogger.d("WebPhoneForegroundService::onStartCommand", "start service for ongoing");
                } else {
                    XLogger.d("WebPhoneForegroundService::onStartCommand", "resuming service for ongoing");
                }
                break;
            }
            case "ACTION_INCOMING_CALL": {
                ServiceStateManager.findOrCreate(TAG, true);
                startForegroundService(NotificationCallState.INCOMING, "ACTION_INCOMING_CALL", callId);
                if (isFirstRun) {
                    isFirstRun = false;
                    XLogger.d("WebPhoneForegroundService::onStartCommand", "start service for incoming");
                } else {
                    XLogger.d("WebPhoneForegroundService::onStartCommand", "resuming service for incoming");
                }

                break;
            }
            case "ACTION_MULTIPLE_CALL": {
                ServiceStateManager.findOrCreate(TAG, true);
                startForegroundService(NotificationCallState.MULTIPLE, "ACTION_MULTIPLE_CALL", callId);
                if (isFirstRun) {
                    isFirstRun = false;
                    XLogger.d("WebPhoneForegroundService::onStartCommand", "start service for multiple");
                } else {
                    XLogger.d("WebPhoneForegroundService::onStartCommand", "resuming service for multiple");
                }

                break;
            }
            case "ACTION_STOP_SERVICE": {
                XLogger.d("WebPhoneForegroundService::onStartCommand", "stop service");
                stopForegroundService();
                break;
            }
            default: {
                stopForegroundService();
                break;
            }
        }
        // keeps the service stopped if it's killed by the system, it will be not restored once the system resources are back
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        XLogger.d("WebPhoneForegroundService::onDestroy", "WebPhoneForegroundService destroyed");
        AppUtils.cancelNotification(Constants.NOTIFICATION_ONGOING_CALL_ID);
        ServiceStateManager.findOrCreate(TAG, false);
    }

    /**
     * ONGOING and MULTIPLE both use the low-importance ongoing channel; only INCOMING uses the
     * high-importance channel with its sound removed.
     */
    public enum  NotificationCallState {
        ONGOING, INCOMING, MULTIPLE
    }

    private void stopForegroundService() {
        XLogger.d("WebPhoneForegroundService::stopForegroundService", "");
        isNotificationAlive = false;
        isFirstRun = true;
        AppUtils.activateProximitySensor(false);
        // Android requires a service started through startForegroundService to call
        // startForeground, even when it is about to stop. Posting a notification here meets that
        // rule before the service leaves the foreground. The id 0 makes it use the current call.
        startForegroundService(NotificationCallState.ONGOING, "ACTION_START_OR_RESUME_SERVICE",0L);
        // The notification is removed as the service leaves the foreground, then stopSelf ends the
        // service, which leads to onDestroy.
        stopForeground(true);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void startForegroundService(NotificationCallState notificationCallState, String action, long callId) {

        XLogger.d("WebPhoneForegroundService::startForegroundService", "action " + action + " isNotificationAlive " + isNotificationAlive);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        deletePreviousChannelIds(notificationManager);

        XLogger.d("WebPhoneForegroundService::startForegroundService", "Call size: " + CallManager.getCallList().size());

        ServiceStateManager.find("CallFragment");
        ServiceStateManager.find("MainFragment");
        ServiceState applicationLifecycleObserverState = ServiceStateManager.find("ApplicationLifecycleObserver");
        if(applicationLifecycleObserverState != null) {
            Log.w(TAG + "::startForegroundService", "applicationState is running? " + applicationLifecycleObserverState.isRunning());
        }
        // The lifecycle observer's state overrides the requested state. When the app is not
        // running, every action except start or resume gets the incoming style and its
        // high-importance channel. For example, ACTION_MULTIPLE_CALL with the app in the
        // background becomes INCOMING. When the app is running, the ongoing style is always used,
        // even for an incoming call. With no observer state registered, the requested state is
        // kept.
        if((applicationLifecycleObserverState != null) &&  (applicationLifecycleObserverState.isRunning() == false)) {
            XLogger.d(TAG + "::startForegroundService", "change notificationcallstate to incoming because mainfragment and call fragment is not visible, appState is not running");
            notificationCallState = NotificationCallState.INCOMING;
            if((action.equals("ACTION_START_OR_RESUME_SERVICE"))) {
                notificationCallState = NotificationCallState.ONGOING;
            }
        } else if(applicationLifecycleObserverState!=null && (applicationLifecycleObserverState.isRunning() == true)) {
            XLogger.d(TAG + "::startForegroundService", "change notificationcallstate to ongoing because mainfragment is not running, and call fragment is visible, appState is running");
            notificationCallState = NotificationCallState.ONGOING;
        }

        if(notificationCallState == NotificationCallState.INCOMING) {
            createNotificationChannel(notificationManager, "NOTIFICATION_INCOMING_CALL_CHANNEL_ID", "Incoming calls", notificationCallState);
        } else {
            createNotificationChannel(notificationManager, "NOTIFICATION_ONGOING_CALL_CHANNEL_ID", "Ongoing call", notificationCallState);
        }
        // A callId of 0 means no specific call was requested, so the current call is used.
        Call call = callId == 0 ? CallManager.getCurrentCall() : CallManager.findCall(callId);

        XLogger.d("WebPhoneForegroundService::startForegroundService", "callId " + callId);

        Notification notification = new CallNotificationBuilder(this, notificationCallState).setCall(call).build();

        // An already posted notification is updated in place with notify; startForeground then
        // posts it under the same id.
        if(AppUtils.isNotificationExist(Constants.NOTIFICATION_ONGOING_CALL_ID)) {
            XLogger.d("WebPhoneForegroundService::startForegroundService", "update notification -> NOTIFICATION_ONGOING_CALL_ID");
            notificationManager.notify(Constants.NOTIFICATION_ONGOING_CALL_ID, notification);
        }
        XLogger.d("WebPhoneForegroundService::startForegroundService", "startForeground");
        
        // On devices where isDeviceAndroidQ holds, the microphone foreground service type is
        // passed through ServiceCompat to declare that the service uses the microphone.
        if(AppUtils.isDeviceAndroidQ()) {
            XLogger.d("WebPhoneForegroundService::startForegroundService", "webphoneforeground foreground_service_type_microphone");
            ServiceCompat.startForeground(this, Constants.NOTIFICATION_ONGOING_CALL_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(Constants.NOTIFICATION_ONGOING_CALL_ID, notification);
        }
    }

    private void createNotificationChannel(NotificationManager notificationManager, String channelId, String channelName, NotificationCallState notificationCallState) {
        // Incoming calls get IMPORTANCE_HIGH so they can appear as heads-up notifications; every
        // other state uses IMPORTANCE_LOW, which shows without sound.
        int importance = notificationCallState == NotificationCallState.INCOMING ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setLightColor(AppUtils.getDrawableColorInt(R.color.green_500));
        notificationChannel.enableLights(true);
        // we give sound from curstom sound, so it must be null to prevent default sound
        if(notificationCallState == NotificationCallState.INCOMING) {
            notificationChannel.setSound(null,null);
        }
        // Creating a channel whose id already exists does not change that channel's importance or
        // sound. These settings therefore take effect only the first time each id is created.
        notificationManager.createNotificationChannel(notificationChannel);
    }

    private void deleteChannelId(NotificationManager notificationManager, String channelId) {
        notificationManager.deleteNotificationChannel(channelId);
    }

    private void deletePreviousChannelIds(NotificationManager notificationManager) {
    }
}
