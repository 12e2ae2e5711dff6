/*
 * Wraps one web phone Call as a self-managed Telecom Connection and forwards Telecom's answer,
 * reject, disconnect and hold callbacks to the WebPhone singleton. It checks the Call's own state
 * first, so an answered or terminated call is not acted on twice. Audio routes reported by Telecom
 * become START or STOP Bluetooth SCO notifications to PhoneAudioManager, while the setters request
 * routes back from Telecom. The mIsAudioReset flag links the two: resetAudioMode sets it before
 * moving audio to the earpiece at call end, and setAudioModeBluetooth clears it. Reject and
 * disconnect share one order: reset audio, hang up if needed, then disconnect and destroy.
 */
package com.dortevo.xclsoftphone.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

import com.dortevo.Call;
import com.dortevo.WebPhone;
import com.dortevo.xclsoftphone.data.SettingsPreference;
import com.dortevo.xclsoftphone.util.PhoneAudioManager;
import com.dortevo.xclsoftphone.util.PhoneBluetoothManager;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.Collection;

public class CallConnection extends Connection {
    private static final String TAG = "CallConnection";
    public static final String CALL_ID = "CALL_ID";

    private Context mContext;
    private Call mCall;
    /**
     * Set to true by resetAudioMode and back to false by setAudioModeBluetooth; while it is true,
     * speaker and earpiece route reports send no STOP notification.
     */
    private boolean mIsAudioReset;

    public CallConnection(Context context, Call call) {
        mContext = context;
        mCall = call;
        // Marks the connection as VoIP and self-managed; setConnectionProperties replaces the
        // whole property mask, so any property added later must be ORed in with this one.
        setAudioModeIsVoip(true);
        setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
    }

    @Override
    public void onAnswer() {
        super.onAnswer();
        XLogger.d(TAG + "::onAnswer", "onAnswer " + mCall.getCallId());

        // The Telecom state becomes active even when the web call turns out to be answered
        // already.
        setActive();

        // These four values are only logged; no route is chosen from them here.
        boolean isAudioScoOn = PhoneBluetoothManager.getInstance().isBluetoothScoOn();
        boolean isDeviceConnected = PhoneBluetoothManager.getInstance().isBluetoothHeadsetConnected();
        boolean isConnected = PhoneBluetoothManager.getInstance().isBluetoothScoConnected();
        boolean isPrefer = SettingsPreference.isBluetoothPreferred();

        XLogger.i(TAG + "::onAnswer", "isBluetooth prefer " + isPrefer);
        XLogger.i(TAG + "::onAnswer", "ROUTE_BLUETOOTH scoOn? "
                + isAudioScoOn
                +" deviceConnected? "
                + isDeviceConnected
                + " isConnected? "
                + isConnected);

        PhoneAudioManager.getInstance().showCurrentPhoneAudioMode();

        // With Bluetooth not preferred this only logs; the audio route is not changed here.
        if (!isPrefer) {
            XLogger.i(TAG + "::onAnswer", "reset audio to headset/earpiece");
        }

        // Only a ringing call is answered on the web side, so a repeated onAnswer for the same
        // call does nothing there.
        if (mCall.getCallState() == Call.CallState.RINGING) {
            WebPhone.getInstance().answerWebPhone(mCall);
        } else {
            XLogger.d(TAG + "::onAnswer", "already answered");
        }
    }

    @Override
    public void onReject() {
        super.onReject();
        XLogger.d(TAG + "::onReject", "onReject " + mCall.getCallId());

        // Runs before cleanup so the Bluetooth preference is taken from the route the call is on
        // when it ends.
        resetAudioMode();
        // Hanging up is skipped for a call the web side already terminated, but cleanup below
        // always runs.
        if (mCall.getCallState() != Call.CallState.TERMINATED) {
            WebPhone.getInstance().hangup(mCall);
        } else {
            XLogger.d(TAG + "::onReject", "already terminated");
        }

        cleanup();
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        XLogger.d(TAG + "::onDisconnect", "onDisconnect " + mCall.getCallId());

        // Same order as onReject: reset the audio route, hang up if the call is still live, then
        // disconnect and destroy.
        resetAudioMode();
        if (mCall.getCallState() != Call.CallState.TERMINATED) {
            WebPhone.getInstance().hangup(mCall);
        } else {
            XLogger.d(TAG + "::onReject", "already terminated");
        }

        cleanup();
    }

    @Override
    public void onHold() {
        super.onHold();
        XLogger.d(TAG + "::onHold", "onHold " + mCall.getCallId() + " " + mCall.getCallerIdName());
        // The Telecom state is set to holding before WebPhone is asked to hold the call.
        setOnHold();
        WebPhone.getInstance().hold(mCall);
    }

    @Override
    public void onStateChanged(int state) {
        super.onStateChanged(state);
        XLogger.i(TAG + "::onStateChanged", "callId " + mCall.getCallId() + " " + stateToString(state));

        // Every case only logs; no state here triggers any action.
        switch (state) {
            case Connection.STATE_ACTIVE: {
                XLogger.i(TAG + "::onStateChanged", "STATE_ACTIVE");
                break;
            }
            case Connection.STATE_DIALING: {
                XLogger.i(TAG + "::onStateChanged", "STATE_DIALING");
                break;
            }
            case Connection.STATE_DISCONNECTED: {
                XLogger.i(TAG + "::onStateChanged", "STATE_DISCONNECTED");
                break;
            }
            case Connection.STATE_HOLDING: {
                XLogger.i(TAG + "::onStateChanged", "STATE_HOLDING");
                break;
            }
            case Connection.STATE_INITIALIZING: {
                XLogger.i(TAG + "::onStateChanged", "STATE_INITIALIZING");
                break;
            }
            case Connection.STATE_NEW: {
                XLogger.i(TAG + "::onStateChanged", "STATE_NEW");
                break;
            }
            case Connection.STATE_PULLING_CALL: {
                XLogger.i(TAG + "::onStateChanged", "STATE_PULLING_CALL");
                break;
            }
            case Connection.STATE_RINGING: {
                XLogger.i(TAG + "::onStateChanged", "STATE_RINGING");
                break;
            }
        }
    }

    @Override
    public void onShowIncomingCallUi() {
        super.onShowIncomingCallUi();
        XLogger.d(TAG + "::onShowIncomingCallUi", "onShowIncomingCallUi." + isRinging());
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        super.onCallAudioStateChanged(state);

        // Example: when a call that ends on Bluetooth is reset, mIsAudioReset is true and the
        // route moves to the earpiece, so the ROUTE_EARPIECE report that follows sends no STOP. A
        // later setAudioModeBluetooth clears the flag, and the next speaker or earpiece report
        // sends STOP again.
        int route = state.getRoute();
        switch (route) {
            case CallAudioState.ROUTE_BLUETOOTH: {
                XLogger.i(TAG + "::onCallAudioStateChanged", "onCallAudioStateChanged ROUTE_BLUETOOTH scoOn? "
                        + PhoneBluetoothManager.getInstance().isBluetoothScoOn()
                        +" deviceConnected? "
                        + PhoneBluetoothManager.getInstance().isBluetoothHeadsetConnected()
                        + " isConnected? "
                        + PhoneBluetoothManager.getInstance().isBluetoothScoConnected());

                // START is sent on every Bluetooth route report, regardless of mIsAudioReset.
                PhoneAudioManager.getInstance().notifyBluetoothScoStateChanged(PhoneAudioManager.BluetoothScoState.START);

                boolean isPrefer = SettingsPreference.isBluetoothPreferred();

                // Whether the call is active or ringing only changes the log message.
                if (isActive()) {
                    XLogger.i(TAG + "::onCallAudioStateChanged", "call is active " + isPrefer);
                } else if (isRinging()) {
                    XLogger.i(TAG + "::onCallAudioStateChanged", "call is ringing " + isPrefer);
                }

                break;
            }
            case CallAudioState.ROUTE_SPEAKER: {
                XLogger.i(TAG + "::onCallAudioStateChanged", "onCallAudioStateChanged ROUTE_SPEAKER");
                if (!mIsAudioReset) {
                    PhoneAudioManager.getInstance().notifyBluetoothScoStateChanged(PhoneAudioManager.BluetoothScoState.STOP);
                }
                break;
            }
            case CallAudioState.ROUTE_EARPIECE: {
                XLogger.i(TAG + "::onCallAudioStateChanged", "onCallAudioStateChanged ROUTE_EARPIECE");
                if (!mIsAudioReset) {
                    PhoneAudioManager.getInstance().notifyBluetoothScoStateChanged(PhoneAudioManager.BluetoothScoState.STOP);
                }
                break;
            }
            // Wired headset and any other route send neither START nor STOP.
            case CallAudioState.ROUTE_WIRED_HEADSET: {
                XLogger.i(TAG + "::onCallAudioStateChanged", "ROUTE_WIRED_HEADSET");
                break;
            }
            default: {
                XLogger.i(TAG + "::onCallAudioStateChanged", "ANOTHER AUDIO ROUTE DEVICE");
                break;
            }
        }
    }

    /**
     * These three compare the current Telecom state; isActive and isRinging also pick the log
     * lines in onCallAudioStateChanged.
     */
    public boolean isOnHold() {
        return (getState() == Connection.STATE_HOLDING);
    }

    public boolean isActive() {
        return (getState() == Connection.STATE_ACTIVE);
    }

    public boolean isRinging() { return (getState() == Connection.STATE_RINGING); }

    public long getCallId() {
        return mCall.getCallId();
    }

    public boolean isAudioHeadsetMode() {
        // Counts both earpiece and wired headset as headset mode; when getCallAudioState is null,
        // this check and the two below only log and return false.
        CallAudioState audioState = getCallAudioState();
        if (audioState != null) {
            return (audioState.getRoute() == CallAudioState.ROUTE_EARPIECE
                    || getCallAudioState().getRoute() == CallAudioState.ROUTE_WIRED_HEADSET);
        } else {
            XLogger.d(TAG + "::isAudioHeadsetMode", "CallConnection doesn't know the audio state.");

            return false;
        }
    }

    public boolean isAudioSpeakerMode() {
        CallAudioState audioState = getCallAudioState();
        if (audioState != null) {
            return (audioState.getRoute() == CallAudioState.ROUTE_SPEAKER);
        } else {
            XLogger.d(TAG + "::isAudioSpeakerMode", "CallConnection doesn't know the audio state.");

            return false;
        }
    }

    public boolean isAudioBluetoothMode() {
        CallAudioState audioState = getCallAudioState();
        if (audioState != null) {
            return (audioState.getRoute() == CallAudioState.ROUTE_BLUETOOTH);
        } else {
            XLogger.d(TAG + "::isAudioBluetoothMode", "CallConnection doesn't know the audio state.");

            return false;
        }
    }

    public void setAudioModeHeadset() {
        XLogger.d(TAG + "::setAudioModeHeadset", "setAudioModeHeadset");

        // Always requests the earpiece, never the wired headset route, even though
        // isAudioHeadsetMode accepts either.
        setAudioRoute(CallAudioState.ROUTE_EARPIECE);
    }

    public void setAudioModeSpeaker() { setAudioRoute(CallAudioState.ROUTE_SPEAKER); }

    public void setAudioModeBluetooth() {
        XLogger.d(TAG + "::setAudioModeBluetooth", "setAudioModeBluetooth");

        // Support and availability are only logged; the route is requested whatever they report.
        boolean isSupported = PhoneBluetoothManager.getInstance().isBluetoothSupported();
        boolean isDeviceAvailable = PhoneBluetoothManager.getInstance().isBluetoothDeviceAvailable();

        XLogger.d(TAG + "::setAudioModeBluetooth","isBluetoothSupported? " + isSupported);
        XLogger.d(TAG + "::setAudioModeBluetooth","isBluetoothDeviceAvailable? " + isDeviceAvailable);

        // Cleared first so that speaker or earpiece reports after this send STOP again.
        mIsAudioReset = false;
        // The connection is made active before the route request, which also moves a held call
        // back to active.
        setActive();
        CallAudioState audioState = getCallAudioState();
        XLogger.d(TAG + "::setAudioModeBluetooth", "callAudioState: " + audioState);

        // requestBluetoothAudio and the per-device queries exist only from API 28 (P), and they
        // need a known audio state; otherwise the generic Bluetooth route is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && audioState != null) {
            BluetoothDevice activeBluetoothDevice = audioState.getActiveBluetoothDevice();
            Collection<BluetoothDevice> supportedDevices = audioState.getSupportedBluetoothDevices();

            XLogger.d(TAG + "::setAudioModeBluetooth", "supportedBluetoothDevices: " + supportedDevices.size());
            XLogger.d(TAG + "::setAudioModeBluetooth", "activeBluetoothDevice: " + activeBluetoothDevice);

            // With no supported device listed, the generic route is used instead of a specific
            // device.
            if (!supportedDevices.isEmpty()) {
                // Choose the first supported bluetooth device.
                BluetoothDevice btDevice = supportedDevices.stream().findFirst().get();
                XLogger.d(TAG + "::setAudioModeBluetooth", "setting bluetooth audio. address: " + btDevice.getAddress());
                requestBluetoothAudio(btDevice);
            } else {
                XLogger.d(TAG + "::setAudioModeBluetooth", "setRoute via setAudioRoute");
                setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
            }
        }
        else {
            XLogger.d(TAG + "::setAudioModeBluetooth", "setRoute via setAudioRoute");
            setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
        }
    }

    private void resetAudioMode() {
        XLogger.d(TAG + "::resetAudioMode", "resetAudioMode");

        // Remember bluetooth as preferred route when the call ends on bluetooth
        if (isAudioBluetoothMode()) {
            // The argument is always true inside this check, so this class only ever stores true
            // and never clears the preference.
            SettingsPreference.setPreferBluetooth(isAudioBluetoothMode());
        }
        // Set before the route change so the earpiece report it triggers sends no STOP.
        mIsAudioReset = true;
        setAudioModeHeadset();
    }

    private void cleanup() {
        XLogger.d(TAG + "::cleanup", "we set prefer bt before this. cleanup " + isAudioBluetoothMode());

        // The connection is marked disconnected with a local cause before destroy releases it from
        // Telecom; nothing here should use it afterwards.
        setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        destroy();
    }
}
