/*
 * Bridges the app's own call objects to Android Telecom as a self-managed phone account.
 * registerPhoneAccount builds and registers the account handle. createIncomingCallConnection then
 * asks Telecom to add an incoming call that carries the call id. Telecom has CallConnectionService
 * call back into createCallConnection, which builds the connection, makes it current and stores it
 * by call id. A static flag, set here and cleared by the service, lets only one such request be
 * pending at a time. Answer, reject and the audio methods act on the current connection, while
 * holdCall looks its connection up by id.
 */
package com.dortevo.xclsoftphone.service;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.HashMap;
import java.util.Map;

public class CallConnectionManager {

    private static final String TAG = "CallConnectionManager";

    private static final String PHONE_ACCOUNT_HANDLE_ID = "XCLPHONE";

    /**
     * Static, so every instance shares it. It is set by createCallConnection and cleared only by
     * rejectCall. While it is null, answerCall and rejectCall only log, the audio queries return
     * false and the audio setters only log.
     */
    private static CallConnection mCurrentCallConnection;
    private static CallConnectionManager sInstance;
    /**
     * True from the moment an incoming call is handed to Telecom until the service reports the
     * connection created or failed. While it is true, createIncomingCallConnection refuses new
     * requests.
     */
    private static boolean sIsCreatingCallConnection;
    /**
     * Connections keyed by call id. The first connection stored for an id is kept, and holdCall
     * searches here rather than using the current connection.
     */
    private Map<Long, CallConnection> mCallConnectionList = new HashMap<>();
    private Context mContext;
    private PhoneAccountHandle mPhoneAccountHandle;
    private TelecomManager mTelecomManager;
    private boolean mIsPhoneAccountRegistered;

    private CallConnectionManager(Context context) {
        mContext = context;
        mTelecomManager = (TelecomManager) context.getApplicationContext().getSystemService(Context.TELECOM_SERVICE);
        mIsPhoneAccountRegistered = false;

    }

    /**
     * Creates the singleton only on the first call. Later calls, whatever context they pass, leave
     * the existing instance and the flag unchanged.
     */
    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new CallConnectionManager(context);
            sIsCreatingCallConnection = false;
        }
    }

    /**
     * Returns null until init has run.
     */
    public static CallConnectionManager getInstance() {
        return sInstance;
    }

    public static void setCallConnectionCreationInProgress(boolean isCreatingCallConnection) {
        XLogger.d("CallConnectionManager::setCallConnectionCreationInProgress", "creation in progress: " + isCreatingCallConnection);
        sIsCreatingCallConnection = isCreatingCallConnection;
    }

    public void registerPhoneAccount() {
        XLogger.d("CallConnectionManager::registerPhoneAccount", "registerPhoneAccount");
        // The handle is built once and points Telecom at CallConnectionService with a fixed id.
        // createIncomingCallConnection reuses it, so this method must run before any incoming call
        // is added.
        if (mPhoneAccountHandle == null) {

            ComponentName name = new ComponentName(mContext.getApplicationContext(),
                    CallConnectionService.class);
            mPhoneAccountHandle = new PhoneAccountHandle(name, PHONE_ACCOUNT_HANDLE_ID);
        }

        // Registration is remembered only in this instance's field, so it is sent to Telecom once
        // per instance. A second call just logs.
        if (mIsPhoneAccountRegistered == false) {

            PhoneAccount.Builder builder = PhoneAccount.builder(mPhoneAccountHandle, AppUtils.getString(R.string.app_name));
            // Self-managed means the app shows its own call screen instead of the system dialer.
            builder.setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED);

            PhoneAccount phoneAccount = builder.build();
            XLogger.d("CallConnectionManager::registerPhoneAccount", "phoneAccountLabel: " + phoneAccount.getLabel());
            mTelecomManager.registerPhoneAccount(phoneAccount);
            mIsPhoneAccountRegistered = true;
        } else {
            XLogger.d("CallConnectionManager::registerPhoneAccount", "phoneAccount is already registered");
        }

    }

    public void createIncomingCallConnection(Call call) {
        XLogger.d("CallConnectionManager::createIncomingCallConnection", "createIncomingCallConnection");
        // A call that is already the current connection is not offered to Telecom again.
        if (isCallCurrent(call)) {
            XLogger.d("CallConnectionManager::createIncomingCallConnection", "call is already exists.");
        } else {

            // The permission result is only logged, and the request below goes ahead either way.
            if (mTelecomManager.isIncomingCallPermitted(mPhoneAccountHandle)) {
                XLogger.d("CallConnectionManager::createIncomingCallConnection", "Incoming Call is Permitted for CallConnectionService");
            } else {
                XLogger.d("CallConnectionManager::createIncomingCallConnection", "Incoming Call is NOT Permitted for CallConnectionService");
            }

            XLogger.d("CallConnectionManager::createIncomingCallConnection", "is creating call connection: " + sIsCreatingCallConnection);
            // Proceeds only when CallManager.hasSingleActiveCall() holds and no earlier request is
            // still pending. Otherwise the call is dropped with a log.
            if (CallManager.hasSingleActiveCall() && sIsCreatingCallConnection == false) {
                // The flag must be set before addNewIncomingCall so that a repeated trigger cannot
                // issue a second request. CallConnectionService clears it in
                // onCreateIncomingConnection or onCreateIncomingConnectionFailed.
                setCallConnectionCreationInProgress(true);
                // Marks the connection service as running in ServiceStateManager before Telecom
                // creates the connection.
                ServiceStateManager.findOrCreate(CallConnectionService.TAG, true);
                final Uri number = convertToPhoneUri(call.getCallerIdNumber());
                final String callerDisplayName = call.getCallerIdName();

                Bundle bundle = new Bundle();
                bundle.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, number);
                // The service's onCreateIncomingConnection reads the id back from the request
                // extras under this same key to find the Call.
                bundle.putLong("CALL_ID", call.getCallId());
                mTelecomManager.addNewIncomingCall(mPhoneAccountHandle, bundle);

            } else {
                XLogger.d("CallConnectionManager::createIncomingCallConnection", "only one call at a time is required.");
            }
        }
    }

    public void createOutboutCallConnection(Call call) {

    }

    /**
     * Called by the service when Telecom asks for a connection. The new connection replaces the
     * current one and is kept under the call's id for holdCall. Extras may be null.
     */
    public CallConnection createCallConnection(Call call,Bundle extras) {

        CallConnection callConnection = new CallConnection(mContext, call);

        // Shows the caller name when there is one, otherwise the number. For a call with an empty
        // name and number 1001, the display name becomes 1001.
        if (call.getCallerIdName().isEmpty() == false) {
            callConnection.setCallerDisplayName(call.getCallerIdName(), TelecomManager.PRESENTATION_ALLOWED);
        } else {
            callConnection.setCallerDisplayName(call.getCallerIdNumber(), TelecomManager.PRESENTATION_ALLOWED);
        }

        if (extras != null) {
            callConnection.putExtras(extras);
        }

        // Connections on a self-managed phone account carry this self-managed property.
        callConnection.setConnectionProperties(android.telecom.Connection.PROPERTY_SELF_MANAGED);

        callConnection.setConnectionCapabilities(android.telecom.Connection.CAPABILITY_MUTE);
        // Added to mute, since each set replaces the whole capability set.
        callConnection.setConnectionCapabilities(callConnection.getConnectionCapabilities() | android.telecom.Connection.CAPABILITY_HOLD);

        // New connections always start ringing. answerCall later answers or activates the
        // connection depending on this state.
        callConnection.setRinging();

        // Replaces whatever connection was current before, even if that one is still stored in the
        // map.
        mCurrentCallConnection = callConnection;
        addCallConnection(call, callConnection);
        return callConnection;
    }

    /**
     * Keeps the first connection for an id. A second connection for the same call id is not
     * stored, so holdCall still finds the older one while the newer one is current.
     */
    private void addCallConnection(Call call, CallConnection callConnection) {
        XLogger.d("CallConnectionManager::addCallConnection", "try adding call: " + call.getCallId());
        if (mCallConnectionList.containsKey(call.getCallId()) == false) {
            XLogger.d("CallConnectionManager::addCallConnection", "adding call: " + call.getCallId());
            mCallConnectionList.put(call.getCallId(), callConnection);
        } else {
            XLogger.d("CallConnectionManager::addCallConnection", "adding call: " + call.getCallId() + " failed. Already in the list.");
        }

        XLogger.d("CallConnectionManager::addCallConnection", "callConnectionList: " + mCallConnectionList.size());
    }

    /**
     * Returns null when no connection was stored for the call's id.
     */
    private CallConnection findCallConnection(Call call) {
        XLogger.d("CallConnectionManager::findCallConnection", "find call: " + call.getCallId());
        if (mCallConnectionList.containsKey(call.getCallId())) {
            XLogger.d("CallConnectionManager::findCallConnection", "call connection found!");
            return mCallConnectionList.get(call.getCallId());
        } else {
            XLogger.d("CallConnectionManager::findCallConnection", "call connection did not found!");
            return null;
        }
    }

    /**
     * Removes the stored connection for the call's id, if any, and leaves the current connection
     * as it is.
     */
    private void removeCallConnection(Call call) {

        XLogger.d("CallConnectionManager::removeCallConnection", "try removing call: " + call.getCallId());
        if (mCallConnectionList.containsKey(call.getCallId())) {
            CallConnection removeConnection;
            removeConnection = mCallConnectionList.remove(call.getCallId());
            if (removeConnection != null) {
                XLogger.d("CallConnectionManager::removeCallConnection", "removing call: " + call.getCallId() + " success!");
            } else {
                XLogger.d("CallConnectionManager::removeCallConnection", "removing call: " + call.getCallId() + " failed!");
            }
        }

        XLogger.d("CallConnectionManager::removeCallConnection", "callConnectionList: " + mCallConnectionList.size());
    }

    /**
     * Prefixes the number with tel:, so 1001 becomes tel:1001. The result is the incoming-call
     * address, which the service requires to be non-null.
     */
    private Uri convertToPhoneUri(String number) {

        Uri phoneAddress = null;
        try {
            phoneAddress = Uri.parse("tel:" + number);
        } catch (NullPointerException e) {
            XLogger.e("CallConnectionManager::convertToPhoneUri", "wrong format or null");
        }

        if (phoneAddress == null) {
            XLogger.e("CallConnectionManager::convertToPhoneUri", "null phone");
        } else {
            XLogger.e("CallConnectionManager::convertToPhoneUri", " " + phoneAddress);
        }

        return phoneAddress;
    }

    /**
     * Acts only on the current connection. A ringing connection is answered through its onAnswer
     * handler and any other is set active. A call that is not current is only logged.
     */
    public void answerCall(Call call) {

        XLogger.d("CallConnectionManager::answerCall", "callId " + call.getCallId());

        if (isCallCurrent(call)) {

            if (mCurrentCallConnection.isRinging()) {
                mCurrentCallConnection.onAnswer();
            } else {
                mCurrentCallConnection.setActive();
            }

        } else {
            XLogger.d("CallConnectionManager::answerCall", "callId " + call.getCallId() + " is already answered.");
        }

    }

    /**
     * Rejects through the current connection's onReject and then drops it as current, so the audio
     * methods fall back to false or a log. Its entry in the id map stays.
     */
    public void rejectCall(Call call) {
        XLogger.d("CallConnectionManager::rejectCall", "callId " + call.getCallId());

        if (isCallCurrent(call)) {
            mCurrentCallConnection.onReject();
            mCurrentCallConnection = null;
        } else {
            XLogger.d("CallConnectionManager::rejectCall", "failed to reject callId " + call.getCallId());
        }
    }

    /**
     * Looks the connection up by id instead of using the current one, so an older call can be
     * held. Only an active connection is put on hold.
     */
    public void holdCall(Call call) {
        XLogger.d("CallConnectionManager::holdCall", "callId " + call.getCallId());
        CallConnection connection = findCallConnection(call);
        if (connection != null) {
            if (connection.isActive()) {
                XLogger.d("CallConnectionManager::holdCall", "hold call " + call.getCallId());
                connection.onHold();
            } else {
                XLogger.d("CallConnectionManager::holdCall", "callId " + call.getCallId() + " is already hold. Not active anymore.");
            }
        } else {
            XLogger.d("CallConnectionManager::holdCall", "did not found. failed to hold callId " + call.getCallId());
        }
    }

    /**
     * The audio queries return false when no connection is current.
     */
    public boolean isCallAudioHeadsetMode() {
        if (mCurrentCallConnection != null) {
            return mCurrentCallConnection.isAudioHeadsetMode();
        }
        return false;
    }

    public boolean isCallAudioSpeakerMode() {
        if (mCurrentCallConnection != null) {
            return mCurrentCallConnection.isAudioSpeakerMode();
        }
        return false;
    }

    public boolean isCallAudioBluetoothMode() {
        if (mCurrentCallConnection != null) {
            return mCurrentCallConnection.isAudioBluetoothMode();
        } else {
            XLogger.d("CallConnectionManager::isCallAudioBluetoothMode", "mCurrentCallConnection is null");
        }

        return false;
    }

    /**
     * The audio setters forward to the current connection and only log when there is none.
     */
    public void setCallAudioModeHeadset() {
        XLogger.d("CallConnectionManager::setCallAudioModeHeadset", "");
        if (mCurrentCallConnection != null) {
            mCurrentCallConnection.setAudioModeHeadset();
        } else {
            XLogger.d("CallConnectionManager::setCallAudioModeHeadset", "mCurrentCallConnection is null");
        }
    }

    public void setCallAudioModeSpeaker() {
        XLogger.d("CallConnectionManager::setCallAudioModeSpeaker", "");
        if (mCurrentCallConnection != null) {
            mCurrentCallConnection.setAudioModeSpeaker();
        } else {
            XLogger.d("CallConnectionManager::setCallAudioModeSpeaker", "mCurrentCallConnection is null");
        }
    }

    public void setCallAudioModeBluetooth() {
        XLogger.d("CallConnectionManager::setCallAudioModeBluetooth", "");
        if (mCurrentCallConnection != null) {
            mCurrentCallConnection.setAudioModeBluetooth();
        } else {
            XLogger.d("CallConnectionManager::setCallAudioModeBluetooth", "mCurrentCallConnection is null");
        }
    }

    /**
     * Returns false for a null call or when nothing is current; otherwise it compares call ids.
     */
    public boolean isCallCurrent(Call call) {

        if (mCurrentCallConnection != null && call != null) {
            return mCurrentCallConnection.getCallId() == call.getCallId();
        }

        return false;
    }
}
