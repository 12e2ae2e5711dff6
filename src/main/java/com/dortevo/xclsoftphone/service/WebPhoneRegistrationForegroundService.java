/*
 * Keeps a low-importance, ongoing registration notification in step with the shared WebPhone's
 * registration status, and reacts to call-state updates by driving ringtones, vibration, the
 * face-down sensor, speaker and bluetooth routing. Commands arrive through onStartCommand, while
 * WebPhone, network and sensor events arrive as listener callbacks registered in onCreate.
 * mCurrentCall is shared state across the call handlers: it picks which call to hold and which
 * call id goes with the ACTION_MULTIPLE_CALL and ACTION_START_OR_RESUME_SERVICE commands sent
 * through WebPhoneServiceStub. Running state is published to ServiceStateManager under this
 * service's name and read back for other services. stopForegroundService detaches every listener
 * before the service stops.
 */
package com.dortevo.xclsoftphone.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.WebPhone;
import com.dortevo.WebPhoneControllerInterface;
import com.dortevo.WebPhoneControllerInterfaceManager;
import com.dortevo.xclsoftphone.MainActivity;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.data.LoginPreference;
import com.dortevo.xclsoftphone.data.SettingsPreference;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.CallNotificationBuilder;
import com.dortevo.xclsoftphone.util.Constants;
import com.dortevo.xclsoftphone.util.NetworkManager;
import com.dortevo.xclsoftphone.util.PhoneAudioManager;
import com.dortevo.xclsoftphone.util.PhoneBluetoothManager;
import com.dortevo.xclsoftphone.util.PhoneSensorManager;
import com.dortevo.xclsoftphone.util.RingManager;
import com.dortevo.xclsoftphone.util.WebPhoneServiceStub;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.List;

/**
 * Foreground service that controls the underlying {@link WebPhone} instance.
 */
public class WebPhoneRegistrationForegroundService extends Service implements
        WebPhoneControllerInterface.OnRegistrationUpdatedListener,
        WebPhoneControllerInterface.OnCallStateUpdatedListener,
        WebPhoneControllerInterface.OnAgentStatusUpdatedListener,
        WebPhoneControllerInterface.OnVoicemailUpdatedListener,
        NetworkManager.OnNetworkStateChangedListener,
        PhoneSensorManager.OnSensorChangedListener {

    /**
     * Every log call appends "::" and the method name to this tag.
     */
    public static final String TAG = "WebPhoneRegistrationForegroundService";

    /**
     * Shared WebPhone singleton taken in onCreate. stopForegroundService sets it to null, after
     * which start and wakeup commands only log until the service is created again.
     */
    private WebPhone mWebPhone;
    /**
     * Domain from the last ACTION_START_WEBPHONE extra. It is empty after onCreate, and
     * onAvailableConnection resends it to restart the phone.
     */
    private String mDomain;
    /**
     * Vibrator returned when a call starts ringing, kept so that accepting or terminating a call
     * can stop the vibration.
     */
    private Vibrator mVibrator;
    /**
     * Call treated as the foreground one. It is set by the ringing, calling, ring-back, accept and
     * hold handlers, and cleared only when the last active call terminates.
     */
    private Call mCurrentCall;
    private boolean mIsFirstRun;
    private boolean mIsNotificationAlive;
    /**
     * True until the bluetooth headset connection has been attempted in the current call session.
     * Each path in connectBluetoothDeviceIfNeeded that sees the last call terminate sets it back,
     * so each session tries bluetooth at most once.
     */
    private boolean newCallSession = true;

    @Override
    public void onAvailableConnection() {
        XLogger.d(TAG + "::onAvailableConnection", "");
        // The domain is reloaded from the login preference only when it is still the empty value
        // set in onCreate. A null domain, from a start intent without the extra, is kept as it is.
        if (mDomain != null && mDomain.isEmpty()) {
            mDomain = LoginPreference.getDomain();
        }
        XLogger.d(TAG + "::onAvailableConnection", "Try to start webphone if needed.");
        // Instead of calling start directly, sends the same ACTION_START_WEBPHONE action that
        // onStartCommand handles, together with the current domain.
        if (mWebPhone != null && !mWebPhone.isWebPhoneStarting()) {
            WebPhoneServiceStub.sendCommandToWebPhoneRegistrationService("ACTION_START_WEBPHONE", mDomain);
        }
    }

    @Override
    public void onLostConnection() {
        XLogger.d(TAG + "::onLostConnection", "");
    }

    @Override
    public void onSensorChanged(PhoneSensorManager.SensorState sensorState) {
        XLogger.d(TAG + "::onSensorChanged", "sensor changed.");
        // Face-down only silences the ringtone of each ringing call. Connected calls and any
        // running vibration are left alone.
        if (sensorState == PhoneSensorManager.SensorState.FACE_DOWN) {
            List<Call> calls = CallManager.getActiveCallList();
            for (Call call : calls) {
                if (call.getCallState() == Call.CallState.RINGING) {
                    RingManager.stopRing(call.getCallId());
                }
            }
        }
    }

    /**
     * Passed to startForegroundService. The notification text itself comes from the action string
     * given alongside it, via build.
     */
    public enum NotificationRegistrationState {
        START,
        REGISTERED,
        REGISTERING,
        UNREGISTERED
    }

    public WebPhoneRegistrationForegroundService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        XLogger.d(TAG + "::onCreate", "");
        mIsFirstRun = false;
        mIsNotificationAlive = false;
        mDomain = "";
        // Listeners are registered once per creation. After stopForegroundService removes them, no
        // registration, call or network updates reach this instance.
        mWebPhone = WebPhone.getInstance();
        registerWebPhoneListeners();
        NetworkManager.registerListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        XLogger.d(TAG + "::onBind", "");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // An intent with no action, or a null intent, stops the service instead of being
        // processed.
        if (intent != null && intent.getAction() != null) {
            XLogger.d(TAG + "::onStartCommand", "action " + intent.getAction());

            if (!mIsFirstRun) {
                mIsFirstRun = true;
            }

            switch (intent.getAction()) {
                case "ACTION_START_WEBPHONE":
                    // Marks this service as running in ServiceStateManager. onDestroy sets the
                    // same name back to false, and other code checks it through find.
                    ServiceStateManager.findOrCreate("WebPhoneRegistrationForegroundService", true);
                    mDomain = intent.getStringExtra("EXTRA_DOMAIN");
                    // Enters the foreground before the domain is checked. So even a null or empty
                    // domain leaves the service in the foreground showing the starting text.
                    startForegroundService(NotificationRegistrationState.START, intent.getAction());
                    if (mDomain != null && !mDomain.isEmpty()) {
                        XLogger.d(TAG + "::onStartCommand", "ACTION_START_WEBPHONE starting WebPhone...");

                        // If the phone is already starting, a second start is skipped. The current
                        // registration status is replayed through onRegistrationUpdated so the
                        // "starting" text is replaced. For example, a REGISTERED status sets the
                        // registered text and shows a pending firebase call.
                        if (mWebPhone != null && !mWebPhone.isWebPhoneStarting()) {
                            mWebPhone.start(mDomain);
                        } else {
                            XLogger.d(TAG + "::onStartCommand", "ACTION_START_WEBPHONE WebPhone instance is null. Maybe foreground service is not ready yet from closing before.");
                            XLogger.d(TAG + "::onStartCommand", "ACTION_START_WEBPHONE WebPhone may be in the process of starting or already started.");

                            // refresh the notification with the current registration status.
                            if (mWebPhone != null) {
                                WebPhone.RegistrationStatus registrationStatus = mWebPhone.getRegistrationStatus();
                                XLogger.d(TAG + "::onStartCommand", "ACTION_START_WEBPHONE trying to start again. try keep to update the registrationStatus: " + registrationStatus);
                                onRegistrationUpdated(registrationStatus);
                            }
                        }
                    }

                    break;
                case "ACTION_REGISTERED":
                    // The registered and registering actions only mark the running state. Their
                    // notification text is posted by onRegistrationUpdated.
                    ServiceStateManager.findOrCreate("WebPhoneRegistrationForegroundService", true);
                    break;
                case "ACTION_REGISTERING":
                    ServiceStateManager.findOrCreate("WebPhoneRegistrationForegroundService", true);
                    break;
                case "ACTION_UNREGISTERED":
                    ServiceStateManager.findOrCreate("WebPhoneRegistrationForegroundService", true);
                    startForegroundService(NotificationRegistrationState.UNREGISTERED, "ACTION_UNREGISTERED");
                    break;
                case "ACTION_WAKEUP_WEBPHONE":
                    // Wakeup follows the same pattern as start: post the starting notification,
                    // then either wake the phone or replay its registration status when it is
                    // already starting.
                    ServiceStateManager.findOrCreate("WebPhoneRegistrationForegroundService", true);

                    // create notification if needed
                    startForegroundService(NotificationRegistrationState.START, intent.getAction());

                    if (mWebPhone != null && !mWebPhone.isWebPhoneStarting()) {
                        mWebPhone.wakeup();
                    } else {
                        XLogger.d(TAG + "::onStartCommand", "ACTION_WAKEUP_WEBPHONE WebPhone instance is null. Maybe foreground service is not ready yet from closing before.");
                        XLogger.d(TAG + "::onStartCommand", "ACTION_WAKEUP_WEBPHONE WebPhone may be in the process of starting or already started.");

                        // refresh the notification with the current registration status.
                        if (mWebPhone != null) {
                            WebPhone.RegistrationStatus registrationStatus = mWebPhone.getRegistrationStatus();
                            XLogger.d(TAG + "::onStartCommand", "already waking up.. try keep to update the registrationStatus: " + registrationStatus);
                            onRegistrationUpdated(registrationStatus);
                        }
                    }
                    break;
                case "ACTION_STOP_REGISTERED":
                    // Both the explicit stop action and any unknown action stop the service.
                    stopForegroundService();
                    break;
                default:
                    stopForegroundService();
                    break;
            }

        } else {
            XLogger.d(TAG + "::onStartCommand", "intent is null. Why we trying to start? Stop foreground service.");
            stopForegroundService();
        }
        // START_NOT_STICKY means that once the system kills the service, it is not recreated with
        // a null intent. It runs again only when a new command is sent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        XLogger.d(TAG + "::onDestroy", "WebPhoneRegistrationForegroundService WebPhoneRegistrationForegroundService destroyed");
        // Removes the registration notification and marks this service as not running, so later
        // ServiceStateManager lookups by this name report it stopped.
        AppUtils.cancelNotification(Constants.NOTIFICATION_WEBPHONE_REGISTRATION);
        ServiceStateManager.findOrCreate("WebPhoneRegistrationForegroundService", false);
    }

    private void registerWebPhoneListeners() {
        WebPhoneControllerInterfaceManager.getInstance().addRegistrationListener(this);
        WebPhoneControllerInterfaceManager.getInstance().addCallStateListener(2, this);
        WebPhoneControllerInterfaceManager.getInstance().addAgentStatusListener(this);
        WebPhoneControllerInterfaceManager.getInstance().addVoicemailListener(this);
    }

    /**
     * Mirrors registerWebPhoneListeners, removing this service from each of the four listener
     * lists it joined.
     */
    private void unregisterWebPhoneListeners() {
        WebPhoneControllerInterfaceManager.getInstance().removeRegistrationListener(this);
        WebPhoneControllerInterfaceManager.getInstance().removeCallStateListener(this);
        WebPhoneControllerInterfaceManager.getInstance().removeAgentStatusListener(this);
        WebPhoneControllerInterfaceManager.getInstance().removeVoicemailListener(this);
    }

    private void unregisterPhoneSensorListener() {
        // The accelerometer listener stays registered while any call is still ringing. Since this
        // runs on every call-state update, face-down detection ends once no ringing call is left.
        Call call = CallManager.findRinging();
        if (call == null) {
            XLogger.d(TAG + "::unregisterPhoneSensorListener", "clean up sensor listener!");
            PhoneSensorManager.getInstance().unregisterAccelerometerListener(this);
        }
    }

    private void showFirebaseCallIfNeeded() {
        // Both the active list and the current call are read, so a firebase call is shown only
        // when at least one call is active and the current call is a firebase one.
        final List<Call> calls = CallManager.getActiveCallList();
        final Call call = CallManager.getCurrentCall();

        // Make sure that a pending firebase call is displayed once registered
        if (!calls.isEmpty() && call != null && call.isFireBaseCall()) {

            XLogger.d(TAG + "::showFirebaseCallIfNeeded", "found firebase call");

            final ServiceState webPhoneForegroundServiceState = ServiceStateManager.find("WebPhoneForegroundService");
            // A running WebPhoneForegroundService state is taken to mean the call is already on
            // screen. Otherwise the call is replayed through onCallStateUpdated, which dispatches
            // on its state; a RINGING call, for example, goes to onCallRinging.
            if (webPhoneForegroundServiceState != null && webPhoneForegroundServiceState.isRunning()) {
                XLogger.d(TAG + "::showFirebaseCallIfNeeded", "firebase call: " + call.getCallId() + " is already displayed");
            } else {
                XLogger.d(TAG + "::showFirebaseCallIfNeeded", "display firebase call");
                onCallStateUpdated(call);
            }

        } else {
            XLogger.d(TAG + "::showFirebaseCallIfNeeded", "no found firebase call found");
        }
    }

    @Override
    public void onRegistrationUpdated(WebPhone.RegistrationStatus registrationStatus) {
        XLogger.d(TAG + "::onRegistrationUpdated", "registrationStatus " + registrationStatus.name());
        // UNREGISTERED and IN_PROGRESS only change the notification text. REGISTERED and
        // XCL_PHONE_READY also stop the reconnect sound and surface a pending firebase call. Any
        // other status leaves the notification unchanged.
        switch (registrationStatus) {
            case UNREGISTERED:
                XLogger.d(TAG + "::onRegistrationUpdated", "unregistered");
                startForegroundService(NotificationRegistrationState.UNREGISTERED, "ACTION_UNREGISTERED");
                break;
            case IN_PROGRESS:
                XLogger.d(TAG + "::onRegistrationUpdated", "registering");
                startForegroundService(NotificationRegistrationState.REGISTERING, "ACTION_REGISTERING");
                break;
            case REGISTERED:
            case XCL_PHONE_READY:
                XLogger.d(TAG + "::onRegistrationUpdated", "registered");
                RingManager.stopReconnectSound();
                startForegroundService(NotificationRegistrationState.REGISTERED, "ACTION_REGISTERED");
                showFirebaseCallIfNeeded();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCallStateUpdated(Call call) {
        XLogger.d(TAG + "::onCallStateUpdated", "callId " + call.getCallId() + " callState " + call.getCallState().name());

        // Audio routing and sensor cleanup run on every update, before the per-state handler,
        // including for states that have no handler below.
        connectBluetoothDeviceIfNeeded(call);
        unregisterPhoneSensorListener();

        switch (call.getCallState()) {
            case TERMINATED:
                onCallTerminated(call);
                break;
            case CONNECTED:
                onCallAccepted(call);
                break;
            case RINGING:
                onCallRinging(call);
                break;
            case CALLING:
                onCallCalling(call);
                break;
            case RING_BACK:
                onCallRingBack(call);
                break;
            case HOLD:
            case PENDING_JOIN:
            case PENDING_TRANSFER:
                onCallOnHold(call);
                break;
            default:
                break;
        }
    }

    private void onCallTerminated(Call call) {
        XLogger.d(TAG + "::onCallTerminated", "callId " + call.getCallId());
        AppUtils.cancelNotification(Constants.NOTIFICATION_DISMISSABLE_CALL);
        // The list is read after this call's termination. An empty list means the whole call
        // session is over.
        List<Call> calls = CallManager.getActiveCallList();

        // Stop ringing in case it is still playing from previous states.
        RingManager.stopRing(call.getCallId());

        // Stop any vibration in case it is still vibrating from previous states.
        AppUtils.stopVibrate(mVibrator);

        // At session end, audio focus is released, the current call is cleared, the microphone is
        // unmuted and the reconnect sound stopped. The other service is then told to stop, with 0L
        // rather than a call id.
        if (calls.isEmpty()) { // call ends
            RingManager.cancelAudioFocus(getApplicationContext());
            mCurrentCall = null;
            XLogger.d(TAG + "::onCallTerminated", "send command " + "ACTION_STOP_SERVICE");

            PhoneAudioManager.getInstance().muteMicrophone(false);

            // Stop the reconnection sound when the whole call session is terminated.
            RingManager.stopReconnectSound();
            WebPhoneServiceStub.sendCommandToWebPhoneService("ACTION_STOP_SERVICE", 0L);

        } else {
            // in case call got hung up in the background.
            if (mCurrentCall != null
                    && mCurrentCall.getCallId() != call.getCallId()
                    && (mCurrentCall.getCallState() == Call.CallState.CONNECTED
                    || mCurrentCall.getCallState() == Call.CallState.CALLING
                    || mCurrentCall.getCallState() == Call.CallState.RING_BACK)) {

                XLogger.d(TAG + "::onCallTerminated", "send command " + "ACTION_MULTIPLE_CALL");
                XLogger.d(TAG + "::onCallTerminated", "call in the background has hung up callId " + call.getCallId());
                WebPhoneServiceStub.sendCommandToWebPhoneService("ACTION_MULTIPLE_CALL", mCurrentCall.getCallId());
                return;
            }

            // Otherwise the first remaining active call becomes current. Example: current call 7
            // ends while call 5 remains, so 5 becomes current and its id is sent. A ringing call
            // here is only logged, not answered.
            mCurrentCall = calls.get(0);
            if (mCurrentCall.getCallState() == Call.CallState.RINGING) {
                XLogger.d(TAG + "::onCallTerminated", "answer call callId " + mCurrentCall.getCallId());
            }
            WebPhoneServiceStub.sendCommandToWebPhoneService("ACTION_MULTIPLE_CALL", mCurrentCall.getCallId());
        }
    }

    private void onCallAccepted(Call call) {
        XLogger.d(TAG + "::onCallAccepted", "callId " + call.getCallId());
        // Ringtone and vibration stop first, and the call is recorded as the most recent active
        // call before mCurrentCall is touched.
        RingManager.stopRing(call.getCallId());
        CallManager.setMostRecentActiveCallId(call.getCallId());
        AppUtils.stopVibrate(mVibrator);

        if (call != null) {
            // A single active call becomes current and the other service starts or resumes with
            // its id. The else branch relies on mCurrentCall having been set by an earlier
            // handler.
            if (CallManager.hasSingleActiveCall()) {
                mCurrentCall = call;
                XLogger.d(TAG + "::onCallAccepted", "send command " + "ACTION_START_OR_RESUME_SERVICE");
                CallManager.findCall(mCurrentCall.getCallId());
                WebPhoneServiceStub.sendCommandToWebPhoneService("ACTION_START_OR_RESUME_SERVICE", mCurrentCall.getCallId());
            } else {
                // The previous call is looked up before mCurrentCall is reassigned. It is held
                // only if it is a different call that is still CONNECTED. Example: call 5
                // connected, call 9 answered, so 5 is held, 9 becomes current, and 9 is sent with
                // ACTION_MULTIPLE_CALL.
                Call heldCall = CallManager.findCall(mCurrentCall.getCallId());

                // we are holding the previous active call when answering the 2nd incoming call.
                boolean shouldHoldPreviousCall = call.getCallId() != mCurrentCall.getCallId()
                        && mCurrentCall.getCallState() == Call.CallState.CONNECTED;

                mCurrentCall = call;

                if (shouldHoldPreviousCall) {
                    XLogger.d(TAG + "::onCallAccepted", "answer callId " + call.getCallId() + " and hold previous active callId " + heldCall.getCallId());
                    WebPhone.getInstance().hold(heldCall);
                }

                XLogger.d(TAG + "::onCallAccepted", "send command " + "ACTION_MULTIPLE_CALL");
                WebPhoneServiceStub.sendCommandToWebPhoneService("ACTION_MULTIPLE_CALL", mCurrentCall.getCallId());
            }
        }
    }

    private void onCallOnHold(Call call) {
        XLogger.d(TAG + "::onCallOnHold", "callId " + call.getCallId());
        if (call != null) {
            // With one active call, the held call becomes current and the command carries 0L. With
            // several calls, the call's own id is sent only when it is the current call, and 0L
            // otherwise.
            if (CallManager.hasSingleActiveCall()) {
                mCurrentCall = call;
                WebPhoneServiceStub.sendCommandToWebPhoneService("ACTION_START_OR_RESUME_SERVICE", 0L);
            } else {
                if (mCurrentCall.getCallId() == call.getCallId()) {
                    WebPhoneServiceStub.sendCommandToWebPhoneService("ACTION_MULTIPLE_CALL", call.getCallId());
                } else {
                    WebPhoneServiceStub.sendCommandToWebPhoneService("ACTION_MULTIPLE_CALL", 0L);
                }
            }
        }
    }

    private void onCallRinging(final Call call) {
        XLogger.d(TAG + "::onCallRinging", "callId " + call.getCallId());

        /*
         * Always register when the call is incoming.
         * We will unregister or clean up the listener when there is no longer a ringing call.
         */
        PhoneSensorManager.getInstance().registerAccelerometerListener(this, TAG);

        // Only a lone ringing call becomes current, so a second incoming call does not displace
        // the call already in progress.
        if (CallManager.hasSingleActiveCall()) {
            mCurrentCall = call;
        }

        AppUtils.wakeUpDevice("com.dortevo.xclsoftphone::WakeLock");

        // avoid playing inbound ringtone if we are in pending transfer or join situations.
        if (mWebPhone != null && !mWebPhone.pendingTransferOrJoin()) {
            RingManager.playInbound(getApplicationContext(), call.getCallId());
        }

        mVibrator = AppUtils.vibrate(2000L);

        // These two state lookups only feed the log lines below and do not affect the outcome.
        ServiceState appLifeCycleState = ServiceStateManager.find("ApplicationLifecycleObserver");
        ServiceState registrationState = ServiceStateManager.find("WebPhoneRegistrationForegroundService");

        if (appLifeCycleState != null) {
            XLogger.d(TAG + "::onCallRinging", "appState running? " + appLifeCycleState.isRunning());
        }

        if (registrationState != null) {
            XLogger.d(TAG + "::onCallRinging", "registration running? " + registrationState.isRunning());
        }

        XLogger.d(TAG + "::onCallRinging", "firebaseCall: " + call.isFireBaseCall());

        // Android 14
        if (preventWebPhoneServiceStart(call)) {
            XLogger.d(TAG + "::onCallRinging", "Unable to start webphoneForeground service in Android 14. show normal incoming call notification. callId: " + call.getCallId());
            showIncomingCallNotification(call);

        } else {
            WebPhoneServiceStub.sendCommandToWebPhoneService("ACTION_INCOMING_CALL", call.getCallId());
        }
    }

    private void onCallCalling(Call call) {
        XLogger.d(TAG + "::onCallCalling", "callId " + call.getCallId());
        // Outbound calls only get the outbound tone here. The command to the other service is sent
        // from onCallRingBack once ring-back starts.
        RingManager.playOutbound(getApplicationContext(), call.getCallId());
        if (CallManager.hasSingleActiveCall()) {
            mCurrentCall = call;
        }
    }

    private void onCallRingBack(Call call) {
        XLogger.d(TAG + "::onCallRingBack", "callId " + call.getCallId());
        // Same logic as onCallAccepted, for outbound calls: a new outbound call in ring-back holds
        // the previous current call if that call was CONNECTED, then the new call becomes current.
        if (CallManager.hasSingleActiveCall()) { // having single call active
            mCurrentCall = call;
            WebPhoneServiceStub.sendCommandToWebPhoneService("ACTION_START_OR_RESUME_SERVICE", call.getCallId());
        } else {
            Call previousActiveCall = CallManager.findCall(mCurrentCall.getCallId());

            // we are holding the previous active call when placing another outbound call.
            boolean shouldHoldCurrentCall = call.getCallId() != mCurrentCall.getCallId()
                    && mCurrentCall.getCallState() == Call.CallState.CONNECTED;
            mCurrentCall = call;
            if (shouldHoldCurrentCall) {
                XLogger.d(TAG + "::onCallRingBack", "current call to hold because we have outbound call");
                WebPhone.getInstance().hold(previousActiveCall);
            }
            WebPhoneServiceStub.sendCommandToWebPhoneService("ACTION_MULTIPLE_CALL", mCurrentCall.getCallId());
        }
    }

    @Override
    public void onAgentStatus(String agentStatus) {
        // Agent status and voicemail counts are only logged by this service.
        XLogger.d(TAG + "::onAgentStatus", mIsNotificationAlive + " agentStatus " + agentStatus);
    }

    @Override
    public void onMessages(int newMessages, int messages) {
        XLogger.d(TAG + "::onMessages", "newMessages " + newMessages + " total " + messages);
    }

    private void stopForegroundService() {
        XLogger.d(TAG + "::stopForegroundService", "stopping " + TAG);
        // Flags are reset and every listener source from onCreate is detached before stopping, so
        // no callback reaches a stopping service.
        mIsNotificationAlive = false;
        mIsFirstRun = false;
        unregisterWebPhoneListeners();
        NetworkManager.unregisterListener(this);
        mWebPhone = null;
        // Re-enters the foreground with an empty action, for which build leaves the text blank,
        // before the notification is removed below and stopSelf leads to onDestroy.
        startForegroundService(NotificationRegistrationState.UNREGISTERED, "");

        // method 1 remove notification
        stopForeground(true);

        // method 2 remove notification
        stopForeground(STOP_FOREGROUND_REMOVE);

        stopSelf();
    }

    private void startForegroundService(NotificationRegistrationState notificationRegistrationState, String action) {
        XLogger.d(TAG + "::startForegroundService", "action " + action + " mIsNotificationAlive " + mIsNotificationAlive);

        Notification notification;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel is created on every call. createNotificationChannel with an existing id does
        // not reset the channel's importance, so the channel keeps its first settings.
        NotificationChannel notificationChannel = new NotificationChannel("NOTIFICATION_WEBPHONE_REGISTRATION_CHANNEL_ID", "Webphone Registration Status", NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setLightColor(AppUtils.getDrawableColorInt(R.color.blue_500));
        notificationChannel.enableLights(true);
        notificationManager.createNotificationChannel(notificationChannel);

        notification = build(new NotificationCompat.Builder(getApplicationContext(), "NOTIFICATION_WEBPHONE_REGISTRATION_CHANNEL_ID"), action);

        // An explicit notify only updates the text of a notification that is already shown.
        // startForeground then posts or replaces it under the same id in either case.
        if (AppUtils.isNotificationExist(Constants.NOTIFICATION_WEBPHONE_REGISTRATION)) {
            XLogger.d(TAG + "::startForegroundService", "update notification -> " + "NOTIFICATION_WEBPHONE_REGISTRATION");
            notificationManager.notify(Constants.NOTIFICATION_WEBPHONE_REGISTRATION, notification);
        }

        XLogger.d(TAG + "::startForegroundService", "startForeground");

        // android 10 special use
        if (AppUtils.isDeviceAndroidQ()) {

            XLogger.d(TAG + "::startForegroundService", "webphone registration with foreground special use case");
            ServiceCompat.startForeground(
                    this,
                    Constants.NOTIFICATION_WEBPHONE_REGISTRATION,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            );

        } else {
            // normal use case
            startForeground(Constants.NOTIFICATION_WEBPHONE_REGISTRATION, notification);
        }
    }

    private boolean preventWebPhoneServiceStart(Call call) {
        // Returns true only when an ApplicationLifecycleObserver state exists and reports not
        // running. A missing state counts as running, so the incoming call is sent to the other
        // service.
        boolean isAppRunning = true;
        final ServiceState appServiceState = ServiceStateManager.find("ApplicationLifecycleObserver");
        if (appServiceState != null && !appServiceState.isRunning()) {
            isAppRunning = false;
        }
        return !isAppRunning;
    }

    private void showIncomingCallNotification(Call call) {
        // Builds the INCOMING variant of the call notification for this call and posts it on the
        // incoming-calls channel, not as a foreground notification.
        CallNotificationBuilder callNotificationBuilder = new CallNotificationBuilder(getApplicationContext(), WebPhoneForegroundService.NotificationCallState.INCOMING)
                .setCall(call);
        Notification notification = callNotificationBuilder.buildDismissableNotification();
        callNotificationBuilder.notify(getApplicationContext(), notification, "NOTIFICATION_INCOMING_CALL_CHANNEL_ID", "Incoming calls");
    }

    public Notification build(final NotificationCompat.Builder builder, final String action) {

        String title = AppUtils.getString(R.string.app_name);
        String text = "";

        // The text is picked by action string. Any other action, including the empty one from
        // stopForegroundService, leaves the text empty, while the title is always the app name.
        if (action.equals("ACTION_START_WEBPHONE") || action.equals("ACTION_WAKEUP_WEBPHONE")) {
            text = AppUtils.getString(R.string.background_service_status_starting);
        } else if (action.equals("ACTION_REGISTERED")) {
            text = AppUtils.getString(R.string.background_service_status_registered);
        } else if (action.equals("ACTION_REGISTERING")) {
            text = AppUtils.getString(R.string.background_service_status_registering);
        } else if (action.equals("ACTION_UNREGISTERED")) {
            text = AppUtils.getString(R.string.background_service_status_unregistered);
        }

        // Ongoing and not auto-cancelled, so the user cannot swipe it away. Tapping it opens
        // MainActivity through the pending intent below.
        builder
                .setAutoCancel(false)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notification_app)
                .setColor(AppUtils.getDrawableColorInt(R.color.blue_500))
                .setColorized(true)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(getMainActivityPendingIntent(false, true))
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Asks the system to show the foreground notification at once, instead of allowing the
        // usual short deferral for foreground-service notifications.
        builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);

        return builder.build();
    }

    private PendingIntent getMainActivityPendingIntent(boolean isFullScreenIntent, boolean isIncomingCall) {
        // The only caller here passes false and true, so every tap on the registration
        // notification carries EXTRA_FULL_SCREEN false and EXTRA_SHOW_CALL true.
        XLogger.d(TAG + "::getMainActivityPendingIntent", "isFullScreenIntent: " + isFullScreenIntent + ", showCall: " + isIncomingCall);
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setAction("ACTION_SHOW_WEBPHONE");
        intent.putExtra("EXTRA_FULL_SCREEN", isFullScreenIntent);
        if (isIncomingCall) {
            intent.putExtra("EXTRA_SHOW_CALL", true);
        }
        // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing MainActivity at the top
        // through onNewIntent, instead of stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Targeting Android 12+ requires FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (AppUtils.isDeviceAndroid12()) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // The request code is the current time truncated to int. Separate calls therefore usually
        // get separate PendingIntents rather than overwriting each other's extras through
        // FLAG_UPDATE_CURRENT.
        return PendingIntent.getActivity(
                getApplicationContext(),
                (int) System.currentTimeMillis(),
                intent,
                flags
        );
    }

    private void connectBluetoothDeviceIfNeeded(final Call call) {
        XLogger.d(TAG + "::connectBluetoothDeviceIfNeeded", "trying to reconnect bluetooth device..");
        // Every check below uses this one snapshot of active calls. An empty list together with a
        // TERMINATED call marks the end of the session.
        final List<Call> calls = CallManager.getActiveCallList();

        // one case to turn off speaker mode.
        final boolean isSpeakerModeOn = PhoneAudioManager.getInstance().isAudioSpeakerPhoneOn();
        // At session end with speaker on, speaker is turned off, a new session is marked and the
        // headset connection is dropped. Execution then continues into the checks below.
        if (isSpeakerModeOn && calls.isEmpty() && call.getCallState() == Call.CallState.TERMINATED) {
            XLogger.d(TAG + "::connectBluetoothDeviceIfNeeded", "turn off speaker mode, no calls anymore and last call is terminated.");
            PhoneAudioManager.getInstance().turnSpeakerModeOn(false);

            // new session
            this.newCallSession = true;
            PhoneBluetoothManager.getInstance().disconnectBluetoothHeadsetConnection();
        }

        // case if we still on bluetooth but last call ended
        if (PhoneBluetoothManager.getInstance().isBluetoothHeadsetConnected()
                && PhoneBluetoothManager.getInstance().isBluetoothScoOn()
                && calls.isEmpty()
                && call.getCallState() == Call.CallState.TERMINATED) {

            XLogger.d(TAG + "::connectBluetoothDeviceIfNeeded", TAG + "turn off bluetooth sco when all calls ended.");
            PhoneBluetoothManager.getInstance().disconnectBluetoothHeadsetConnection();
            SettingsPreference.setPreferBluetooth(true);
            this.newCallSession = true;
            return;
        }

        // When CallConnectionService is running with bluetooth preferred at session end, only the
        // session flag is reset and routing is left to that service.
        if (PhoneBluetoothManager.getInstance().isBluetoothHeadsetConnected()
                && isCallConnectionBluetoothOn()
                && calls.isEmpty()
                && call.getCallState() == Call.CallState.TERMINATED) {

            XLogger.d(TAG + "::connectBluetoothDeviceIfNeeded", "bluetooth was on in callconnection before it ends the call.");
            this.newCallSession = true;
            return;
        }

        XLogger.d(TAG + "::connectBluetoothDeviceIfNeeded", "check bluetooth device connected? " + PhoneBluetoothManager.getInstance().isBluetoothHeadsetConnected());
        XLogger.d(TAG + "::connectBluetoothDeviceIfNeeded", "check bluetooth sco connected? " + PhoneBluetoothManager.getInstance().isBluetoothScoConnected());

        // The current SCO state is published to PhoneAudioManager on every update, whether or not
        // a connection is started afterwards.
        final PhoneAudioManager.BluetoothScoState bluetoothScoState = PhoneBluetoothManager.getInstance().isBluetoothScoConnected() ?
                PhoneAudioManager.BluetoothScoState.START : PhoneAudioManager.BluetoothScoState.STOP;
        PhoneAudioManager.getInstance().notifyBluetoothScoStateChanged(bluetoothScoState);

        if (PhoneBluetoothManager.getInstance().isBluetoothHeadsetConnected()
                && !PhoneBluetoothManager.getInstance().isBluetoothScoConnected()) {

            // Speaker on with calls still active means the user picked the speaker, so bluetooth
            // is not forced onto the call.
            final boolean isUserWantToKeepSpeakerModeOn = PhoneAudioManager.getInstance().isAudioSpeakerPhoneOn() && !calls.isEmpty();
            if (isUserWantToKeepSpeakerModeOn) {
                XLogger.d(TAG + "::connectBluetoothDeviceIfNeeded", "keep speaker mode on, we still have call on going and user chose it.");
                return;
            }

            /*
             * A bluetooth device is connected
             * But SCO is not connected
             * User want to connect bluetooth?
             */
            final boolean shouldPreferBluetoothConnection = SettingsPreference.isBluetoothPreferred();
            XLogger.d(TAG + "connectBluetoothDeviceIfNeeded", "settings isBluetoothPreferred " + shouldPreferBluetoothConnection);

            // establish bluetooth connection.
            if (this.newCallSession && shouldPreferBluetoothConnection) {
                XLogger.d(TAG + "::connectBluetoothDeviceIfNeeded", "reconnect bluetooth device.. new session");
                final ServiceState callConnectionServiceState = ServiceStateManager.find("CallConnectionService");

                // make sure that we have only 1 instance of start sco.
                if (callConnectionServiceState != null && callConnectionServiceState.isRunning()) {

                    XLogger.d(TAG + "::connectBluetoothDeviceIfNeeded", "callconnective is running, don't start via start normal way. new session");

                } else {
                    XLogger.d(TAG + "::connectBluetoothDeviceIfNeeded", "start normal way. new session");
                    PhoneBluetoothManager.getInstance().startBluetoothHeadsetConnection();
                }

                this.newCallSession = false;
            }

        }
    }

    private boolean isCallConnectionBluetoothOn() {
        // Returns the saved bluetooth preference only while CallConnectionService state reports
        // running. When no state is recorded, or it is not running, the result is false.
        final ServiceState callConnectionServiceState = ServiceStateManager.find("CallConnectionService");
        XLogger.d(TAG + "::isCallConnectionBluetoothOn", "isCallConnectionBluetoothOn ");
        if (callConnectionServiceState != null && callConnectionServiceState.isRunning()) {
            final boolean isBluetoothPreferred = SettingsPreference.isBluetoothPreferred();
            XLogger.d(TAG + "::isCallConnectionBluetoothOn", "call connection is still running, and we get bluetooth preferred saved: " + isBluetoothPreferred);
            return isBluetoothPreferred;
        } else {
            XLogger.d(TAG + "::isCallConnectionBluetoothOn", "CallConnection is not running.");
            return false;
        }
    }
}
