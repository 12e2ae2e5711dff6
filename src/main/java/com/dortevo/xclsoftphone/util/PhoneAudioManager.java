/*
 * Wraps the platform AudioManager in one shared instance that moves call audio between earpiece,
 * speakerphone and Bluetooth SCO. It keeps the last requested route in mAudioType and its own SCO
 * start/stop record in mBluetoothScoState. init must run before getInstance is used: it builds the
 * instance, then reset puts the system in communication mode with the speaker off and the
 * microphone unmuted. The routing methods hand work to CallConnectionManager when a running
 * "CallConnectionService" is found and mIsConnectionServiceSupported is set, and otherwise call
 * AudioManager directly. Listeners kept here hear SCO changes only when a caller invokes
 * notifyBluetoothScoStateChanged.
 */
package com.dortevo.xclsoftphone.util;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.dortevo.CallManager;
import com.dortevo.xclsoftphone.data.SettingsPreference;
import com.dortevo.xclsoftphone.service.CallConnectionManager;
import com.dortevo.xclsoftphone.service.ServiceState;
import com.dortevo.xclsoftphone.service.ServiceStateManager;

import java.util.ArrayList;
import java.util.List;

public class PhoneAudioManager {

    private static final String TAG = "PhoneAudioManager";

    /**
     * Returns null until init has run.
     */
    public static PhoneAudioManager getInstance() {
        return sPhoneAudioManager;
    }

    public enum BluetoothScoState {
        START,
        STOP
    }

    /**
     * Assigned only by init, so a second init replaces the instance that earlier callers may still
     * hold.
     */
    private static PhoneAudioManager sPhoneAudioManager;

    private final AudioManager mAudioManager;
    private final boolean mIsConnectionServiceSupported;
    /**
     * Reflects only the requests made through this class and is never read back from the system.
     */
    private AudioType mAudioType;
    /**
     * Listeners must not register or unregister from inside onStateChanged, because
     * notifyBluetoothScoStateChanged iterates this ArrayList directly.
     */
    private final List<OnBluetoothScoStateChangedListener> mOnBluetoothScoStateChangedListeners;
    /**
     * Set to START by startBluetoothSco and to STOP by stopBluetoothSco;
     * notifyBluetoothScoStateChanged does not change it.
     */
    private BluetoothScoState mBluetoothScoState;

    public interface OnBluetoothScoStateChangedListener {
        void onStateChanged(BluetoothScoState state);
    }

    public enum AudioType {
        HEADSET,
        SPEAKER,
        BLUETOOTH,
        TEMPORARY_BLUETOOTH_OFF
    }

    private PhoneAudioManager(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mOnBluetoothScoStateChangedListeners = new ArrayList<>();
        mBluetoothScoState = BluetoothScoState.STOP;
        mAudioType = AudioType.HEADSET;
        // Final for the instance's lifetime, and every CallConnectionManager branch below depends
        // on it.
        mIsConnectionServiceSupported = false;
    }

    public static void init(Context context) {
        // The static field must be assigned before reset runs, because reset reaches the instance
        // through it.
        sPhoneAudioManager = new PhoneAudioManager(context);
        reset();
    }

    /**
     * Throws NullPointerException if called before init. The mode is set here directly because
     * turnSpeakerModeOn(false) returns early when the speakerphone is already off.
     */
    public static void reset() {
        sPhoneAudioManager.mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        sPhoneAudioManager.turnSpeakerModeOn(false);
        sPhoneAudioManager.muteMicrophone(false);
    }

    public void addOnBluetoothScoStateChangedListener(OnBluetoothScoStateChangedListener listener) {
        XLogger.d(TAG+"::addOnBluetoothScoStateChangedListener","");
        // contains compares with equals, so registering the same listener twice keeps a single
        // entry.
        if (!mOnBluetoothScoStateChangedListeners.contains(listener)) {
            mOnBluetoothScoStateChangedListeners.add(listener);
        }
    }

    public void removeOnBluetoothScoStateChangedListener(OnBluetoothScoStateChangedListener listener) {
        XLogger.d(TAG+"::removeOnBluetoothScoStateChangedListener","");
        mOnBluetoothScoStateChangedListeners.remove(listener);
    }

    /**
     * Only forwards the state. Callers that also want isBluetoothScoRunning to change must call
     * startBluetoothSco or stopBluetoothSco as well.
     */
    public void notifyBluetoothScoStateChanged(BluetoothScoState state) {
        String stateString = (state == BluetoothScoState.START) ? "START" : "STOP";
        XLogger.d(TAG+"::notifyBluetoothScoStateChanged","state " + stateString);
        XLogger.d(TAG+"::notifyBluetoothScoStateChanged","current state " + ((mBluetoothScoState != BluetoothScoState.START) ? "STOP" : "START"));
        for (OnBluetoothScoStateChangedListener listener : mOnBluetoothScoStateChangedListeners) {
            listener.onStateChanged(state);
        }
    }

    /**
     * True when this class started SCO. Otherwise, and only when the connection service is
     * supported, CallConnectionManager is asked whether call audio is on Bluetooth.
     */
    public boolean isBluetoothScoRunning() {
        var result = mBluetoothScoState == BluetoothScoState.START;
        if (!result && mIsConnectionServiceSupported) {
            result = CallConnectionManager.getInstance().isCallAudioBluetoothMode();
        }
        return result;
    }

    //turns speaker mode on or off
    public void turnSpeakerModeOn(boolean on) {
        XLogger.d(TAG+"::turnSpeakerModeOn","on " + on);
        //Disable Bluetooth default false in call
        SettingsPreference.setPreferBluetooth(false);

        //route audio through the call connection service while it is running
        var state = ServiceStateManager.find("CallConnectionService");
        // The delegated branch returns before AudioManager is touched, so the system speakerphone
        // flag is left as it is.
        if (state != null && state.isRunning() && mIsConnectionServiceSupported) {
            if (on) {
                mAudioType = AudioType.SPEAKER;
                CallConnectionManager.getInstance().setCallAudioModeSpeaker();
            } else {
                mAudioType = AudioType.HEADSET;
                CallConnectionManager.getInstance().setCallAudioModeHeadset();
            }
            XLogger.d(TAG+"::turnSpeakerModeOn","callConnectionService is alive with speakerMode? " + on);
            return;
        }

        // When the system already matches, mAudioType and the mode are left unchanged. For
        // example, a BLUETOOTH mAudioType survives turnSpeakerModeOn(false) if the speakerphone
        // was already off.
        if (mAudioManager.isSpeakerphoneOn() == on)
            return;

        if (on) {
            mAudioType = AudioType.SPEAKER;
            // The mode is put into communication before the speakerphone flag is set, in both
            // branches.
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.setSpeakerphoneOn(true);
            return;
        }
        mAudioType = AudioType.HEADSET;
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.setSpeakerphoneOn(false);
    }

    public boolean isAudioSpeakerPhoneOn() {
        XLogger.d(TAG+"::isAudioSpeakerPhoneOn","");
        return mAudioManager.isSpeakerphoneOn();
    }

    //mutes or unmutes the microphone
    public void muteMicrophone(boolean mute) {
        XLogger.d(TAG+"::muteMicrophone","mute " + mute);
        mAudioManager.setMicrophoneMute(mute);
    }

    public boolean isMicrophoneMute() {
        XLogger.d(TAG+"::isMicrophoneMute","");
        return mAudioManager.isMicrophoneMute();
    }

    /**
     * The guard reads the system SCO flag, not mBluetoothScoState, so a link opened elsewhere
     * skips the start and leaves mBluetoothScoState untouched. The speaker is turned off first
     * through turnSpeakerModeOn, which also clears the Bluetooth preference and sets mAudioType to
     * HEADSET. mAudioType becomes BLUETOOTH only through setBluetoothScoOn.
     */
    public void startBluetoothSco() {
        XLogger.d(TAG+"::startBluetoothSco","startBluetoothSco PhoneBluetoothManager");
        if (!isBluetoothScoOn()) {
            if (isAudioSpeakerPhoneOn()) {
                turnSpeakerModeOn(false);
            }
            XLogger.d(TAG+"::startBluetoothSco","StartBluetoothSco PhoneBluetoothManager");

            //route audio through the call connection service while it is running
            var state = ServiceStateManager.find("CallConnectionService");
            if (state != null && state.isRunning() && mIsConnectionServiceSupported) {
                XLogger.d(TAG+"::startBluetoothSco","call connection turn on bluetooth, isBluetoothScoConnected?");
                XLogger.d(TAG+"::startBluetoothSco","turn on bluetooth via call connection");
                CallConnectionManager.getInstance().setCallAudioModeBluetooth();
            } else {
                XLogger.d(TAG+"::startBluetoothSco","turn on bluetooth via startBluetoothSco");
                mAudioManager.startBluetoothSco();
            }

            // Recorded as soon as the request is issued. AudioManager.startBluetoothSco is
            // asynchronous, so the link may not be up yet.
            mBluetoothScoState = BluetoothScoState.START;
        } else {
            XLogger.d(TAG+"::startBluetoothSco","BluetoothSco is already ON");
        }
    }

    public void stopBluetoothSco() {

        XLogger.d(TAG+"::stopBluetoothSco","stopBluetoothSco PhoneBluetoothManager " + mBluetoothScoState);
        // && binds tighter than ||, so this reads START || (isCallAudioBluetoothMode &&
        // supported). CallConnectionManager is therefore queried whenever the state is not START,
        // before the supported flag is checked.
        if (mBluetoothScoState == BluetoothScoState.START || CallConnectionManager.getInstance().isCallAudioBluetoothMode() && mIsConnectionServiceSupported) {
            XLogger.d(TAG+"::stopBluetoothSco","PhoneBluetoothManager stopping from isBluetoothScoRunning");

            //route audio through the call connection service while it is running
            var state = ServiceStateManager.find("CallConnectionService");
            XLogger.d(TAG+"::stopBluetoothSco","calls count: " + CallManager.getActiveCallList());
            if (state != null && state.isRunning() && mIsConnectionServiceSupported) {
                XLogger.d(TAG+"::stopBluetoothSco","call connection turn on headset");
                XLogger.d(TAG+"::stopBluetoothSco","turn on headset via call connection");
                CallConnectionManager.getInstance().setCallAudioModeHeadset();
            } else {
                XLogger.d(TAG+"::stopBluetoothSco","turn off bluetooth via stopBluetoothSco");
                mAudioManager.stopBluetoothSco();
            }
            mBluetoothScoState = BluetoothScoState.STOP;


        }
        // Reset to HEADSET even when no SCO link was stopped.
        mAudioType = AudioType.HEADSET;
    }

    /**
     * Reports the system flag, which can differ from mBluetoothScoState.
     */
    public boolean isBluetoothScoOn() {

        return mAudioManager.isBluetoothScoOn();

    }

    /**
     * on must not be null, because it is unboxed when passed to AudioManager and in the if.
     */
    public void setBluetoothScoOn(Boolean on) {
        XLogger.d(TAG+"setBluetoothScoOn","on " + on);
        mAudioManager.setBluetoothScoOn(on);
        if (on) {
            mAudioType = AudioType.BLUETOOTH;
        } else {
            mAudioType = AudioType.HEADSET;
        }
    }

    /**
     * Logging only. None of the code shown assigns TEMPORARY_BLUETOOTH_OFF.
     */
    public void showCurrentPhoneAudioMode() {
        XLogger.d(TAG+"::showCurrentPhoneAudioMode","");
        switch (mAudioType) {
            case HEADSET:
                XLogger.d(TAG+"::showCurrentPhoneAudioMode","Headset mode");
                break;
            case SPEAKER:
                XLogger.d(TAG+"::showCurrentPhoneAudioMode","Speaker mode");
                break;
            case BLUETOOTH:
                XLogger.d(TAG+"::showCurrentPhoneAudioMode","Bluetooth mode");
                break;
            case TEMPORARY_BLUETOOTH_OFF:
                XLogger.d(TAG+"::showCurrentPhoneAudioMode","Temporary Bluetooth mode off");
                break;
        }
    }

    /**
     * True after stopBluetoothSco, setBluetoothScoOn(false), turning the speaker off, or at
     * construction.
     */
    public Boolean isHeadsetMode() {
        return mAudioType == AudioType.HEADSET;
    }

    public void showAudioDevice() {
        XLogger.d(TAG+"::showAudioDevice","");
        // The communication-device API exists from Android 12 (API 31). On older versions this
        // method logs only its entry line.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            final var devices = mAudioManager.getAvailableCommunicationDevices();
            final var device = mAudioManager.getCommunicationDevice();
            for (var availableDevice : devices) {
                XLogger.d(TAG+"::showAudioDevice","device " + availableDevice.getProductName());
            }

            if (device != null) {
                XLogger.d(TAG+"::showAudioDevice","info " + device.getProductName());
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    XLogger.d(TAG+"::showAudioDevice","bluetooth sco device");
                }
            }
        }
    }
}
