/*
 * Works out whether a Bluetooth headset can carry call audio, and moves audio onto or off SCO
 * through the shared PhoneAudioManager. init must follow PhoneAudioManager.init, because the
 * constructor captures PhoneAudioManager.getInstance() once and most methods dereference it. The
 * constructor also registers a device callback that only logs and requests the headset profile
 * proxy asynchronously. So mBluetoothHeadset stays null until onServiceConnected arrives and
 * becomes null again on disconnect. There are two routing paths: a legacy SCO path through
 * PhoneAudioManager, in which connectSco and disconnectSco also notify listeners, and the Android
 * 12 communication-device path in connectBluetoothDevice. On Android 12 and later, several checks
 * return false without the BLUETOOTH_CONNECT permission.
 */
package com.dortevo.xclsoftphone.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.dortevo.xclsoftphone.data.SettingsPreference;

public class PhoneBluetoothManager {

    private static final String TAG = "PhoneBluetoothManager";

    public static PhoneBluetoothManager getInstance() {
        return sPhoneBluetoothManager;
    }

    /**
     * Null until init runs.
     */
    private static PhoneBluetoothManager sPhoneBluetoothManager;

    private final Context mContext;
    /**
     * Captured once at construction, so a later PhoneAudioManager.init leaves this pointing at the
     * earlier instance.
     */
    private final PhoneAudioManager mPhoneAudioManager;
    /**
     * Null on devices without Bluetooth. isBluetoothSupported and isBluetoothEnabled test for this
     * before use.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Written from the profile listener, so it can still be null when isBluetoothDeviceAvailable
     * runs soon after init.
     */
    private BluetoothHeadset mBluetoothHeadset;

    private AudioManager mAudioManager;


    /**
     * Only logs. The two Bluetooth types get readable names, and any other type is logged as its
     * integer value.
     */
    private final AudioDeviceCallback mAudioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            for (var device : addedDevices) {
                var type = String.valueOf(device.getType());
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    type = "TYPE_BLUETOOTH_SCO";
                } else if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    type = "TYPE_BLUETOOTH_A2DP";
                }
                XLogger.d(TAG+"::onAudioDevicesAdded","added device " + device.getProductName() + " type: " + type);
            }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            for (var device : removedDevices) {
                XLogger.d(TAG+"::onAudioDevicesRemoved","removed device " + device.getProductName() + " type: " + device.getType());
            }
        }
    };

    /**
     * Called once the proxy requested in the constructor becomes available, or when it is lost.
     */
    private BluetoothProfile.ServiceListener mBluetoothProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            XLogger.d(TAG+"::onServiceConnected","onServiceConnected profile: " + profile);
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;

                // The proxy is stored before this check, so it is kept even without
                // BLUETOOTH_CONNECT (a runtime permission from Android 12). Only the device count
                // is skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    XLogger.d(TAG+"::onServiceConnected","Need permission before checking connected bluetooth connected device count.");
                    return;
                }

                // Only logs the count; apart from the proxy itself, no state is kept.
                if (!mBluetoothHeadset.getConnectedDevices().isEmpty()) {
                    XLogger.d(TAG+"::onServiceConnected","Bluetooth device is connected. count: " + mBluetoothHeadset.getConnectedDevices().size());
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            XLogger.d(TAG+"::onServiceDisconnected","onServiceDisconnected profile: " + profile);
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
            }
        }
    };

    private PhoneBluetoothManager(Context context) {
        this.mContext = context;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mPhoneAudioManager = PhoneAudioManager.getInstance();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Device additions and removals are logged from construction on, whether or not an adapter
        // exists.
        mAudioManager.registerAudioDeviceCallback(mAudioDeviceCallback, null);

        //Get the headset proxy to manage connections with the headset. A device without Bluetooth
        // has no adapter; init reports that.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.getProfileProxy(context, mBluetoothProfileListener, BluetoothProfile.HEADSET);
        }
    }

    /**
     * The instance is created even without Bluetooth, so getInstance is non-null and the query
     * methods simply return false.
     */
    public static void init(Context context) {
        sPhoneBluetoothManager = new PhoneBluetoothManager(context);
        if (sPhoneBluetoothManager.mBluetoothAdapter == null) {
            XLogger.d(TAG+"::init","Device does not support Bluetooth");
        }
    }

    /**
     * Returns false until the headset proxy has connected, and on Android 12 and later whenever
     * BLUETOOTH_CONNECT is not granted.
     */
    public boolean isBluetoothDeviceAvailable() {
        XLogger.d(TAG+"::isBluetoothDeviceAvailable","");
        if (mBluetoothHeadset != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                XLogger.d(TAG+"::isBluetoothDeviceAvailable","Need permission before checking connected bluetooth connected device count.");
                return false;
            }
            XLogger.d(TAG+"::isBluetoothDeviceAvailable","bluetooth device count: " + mBluetoothHeadset.getConnectedDevices().size());
            // True as soon as the headset profile lists at least one connected device.
            return !mBluetoothHeadset.getConnectedDevices().isEmpty();
        } else {
            XLogger.d(TAG+"::isBluetoothDeviceAvailable","bluetoothHeadset is null!");
        }
        return false;
    }

    public void registerBluetoothScoStateChangedListener(PhoneAudioManager.OnBluetoothScoStateChangedListener listener) {
        mPhoneAudioManager.addOnBluetoothScoStateChangedListener(listener);
    }

    public void unregisterBluetoothScoStateChangedListener(PhoneAudioManager.OnBluetoothScoStateChangedListener listener) {
        mPhoneAudioManager.removeOnBluetoothScoStateChangedListener(listener);
    }

    public boolean isBluetoothSupported() {
        return mBluetoothAdapter != null;
    }

    public boolean isBluetoothEnabled() {
        //Ensures Bluetooth is available on the device and it is enabled.
        return isBluetoothSupported() && mBluetoothAdapter.isEnabled();
    }


    public boolean isBluetoothHeadsetConnected() {
        XLogger.d(TAG+"::isBluetoothHeadsetConnected","");
        // On Android 12 and later, getProfileConnectionState needs BLUETOOTH_CONNECT, so the
        // permission is checked first.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            XLogger.d(TAG+"::isBluetoothHeadsetConnected","BLUETOOTH_CONNECT permission is required for Android Version S and higher.");
            return false;
        }

        return isBluetoothEnabled() && mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
    }

    public boolean isBluetoothScoOn() {
        return mPhoneAudioManager.isBluetoothScoOn();
    }

    /**
     * Requires both the headset profile to be connected and the system SCO flag to be on; either
     * alone gives false.
     */
    public boolean isBluetoothScoConnected() {
        return isBluetoothHeadsetConnected() && isBluetoothScoOn();
    }

    /**
     * True means the SCO request was issued, not that the link is up. Listeners are not notified
     * here, unlike connectSco.
     */
    public boolean startBluetoothHeadsetConnection() {
        XLogger.d(TAG+"::startBluetoothHeadsetConnection","");
        if (isBluetoothHeadsetConnected()) {
            XLogger.d(TAG+"::startBluetoothHeadsetConnection","bluetooth is enabled and bluetooth headset is connected.");
            XLogger.d(TAG+"::startBluetoothHeadsetConnection","start establish bluetooth sco connection!!!!!!!!!!!!!!!!!!!!!!");
            mPhoneAudioManager.startBluetoothSco();
            return true;
        } else {
            XLogger.d(TAG+"::startBluetoothHeadsetConnection","bluetooth is might be disabled or bluetooth headset is not connected");
            return false;
        }
    }

    /**
     * Returns false without acting below Android 12 (S). If the current communication device is
     * already SCO, it is kept. Otherwise the loop's last SCO entry is chosen, since each match
     * overwrites scoDevice. The result is whatever setCommunicationDevice returns, and false when no
     * SCO device exists.
     */
    public boolean connectBluetoothDevice() {
        boolean isConnected = false;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {

            var devices = mAudioManager.getAvailableCommunicationDevices();
            AudioDeviceInfo scoDevice = null;
            for (final var availableDevice : devices) {
                XLogger.d(TAG+"::connectBluetoothDevice","device " + availableDevice.getProductName() + " type: " + availableDevice.getType());
                if (availableDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    scoDevice = availableDevice;
                }
            }
            // getConnectedBluetoothDevice returns the current communication device only when it is
            // SCO. That device is set again, with communication mode reapplied first.
            AudioDeviceInfo device = getConnectedBluetoothDevice();
            if (device != null) {
                XLogger.d(TAG+"::connectBluetoothDevice","current connected bt device found " + device.getProductName());
                // The mode is switched to communication before setCommunicationDevice, in both
                // branches.
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                isConnected = mAudioManager.setCommunicationDevice(device);
            } else {
                XLogger.d(TAG+"::connectBluetoothDevice","bluetooth device not found");
                if (scoDevice != null) {
                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    // Blue tooth is preferred communication device.
                    isConnected = mAudioManager.setCommunicationDevice(scoDevice);
                    XLogger.d(TAG+"::connectBluetoothDevice","bluetooth device found: " + scoDevice.getProductName() + " isConnected: " + isConnected);
                }
            }
        }
        return isConnected;
    }

    /**
     * On Android 12 and later, true when the communication device is SCO. Otherwise it falls back
     * to the system SCO flag on any version. For example, on Android 12 with a speaker as
     * communication device but the SCO flag on, this still returns true.
     */
    public boolean isBluetoothDeviceConnected() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            var device = getConnectedBluetoothDevice();
            if (device != null && device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return true;
            }
        }
        return isBluetoothScoOn();
    }

    /**
     * Returns null below Android 12, when there is no communication device, and when that device
     * is not SCO.
     */
    public AudioDeviceInfo getConnectedBluetoothDevice() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            var device = mAudioManager.getCommunicationDevice();
            if (device != null && device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return device;
            }
        }
        return null;
    }

    /**
     * Acts only when isBluetoothScoConnected holds. Without BLUETOOTH_CONNECT on Android 12 and
     * later that check fails, and false is returned with SCO left running. On success it stops SCO
     * and then tells listeners STOP.
     */
    public boolean disconnectBluetoothHeadsetConnection() {
        XLogger.d(TAG+"::disconnectBluetoothHeadsetConnection","");
        if (isBluetoothScoConnected()) {
            XLogger.d(TAG+"::disconnectBluetoothHeadsetConnection","disconnecting Bluetooth SCO...");
            mPhoneAudioManager.stopBluetoothSco();
            mPhoneAudioManager.notifyBluetoothScoStateChanged(PhoneAudioManager.BluetoothScoState.STOP);
            return true;
        } else {
            XLogger.d(TAG+"::disconnectBluetoothHeadsetConnection","failed to disconnect Bluetooth SCO. Might be SCO is not connected");
            return false;
        }
    }

    /**
     * Sets the system SCO flag if it is off, marks Bluetooth as preferred, and notifies START. It
     * does not call startBluetoothSco, so mBluetoothScoState and isBluetoothScoRunning are
     * unchanged.
     */
    public void connectSco() {
        XLogger.d(TAG+"::connectSco","connectSco...");
        XLogger.d(TAG+"::connectSco","on " + mPhoneAudioManager.isBluetoothScoOn());
        if (!mPhoneAudioManager.isBluetoothScoOn()) {
            XLogger.d(TAG+"::connectSco","setting bluetoothScoOn true");
            mPhoneAudioManager.setBluetoothScoOn(true);
        }
        // Any later turnSpeakerModeOn call clears this preference again.
        SettingsPreference.setPreferBluetooth(true);
        mPhoneAudioManager.notifyBluetoothScoStateChanged(PhoneAudioManager.BluetoothScoState.START);
    }

    /**
     * stopBluetoothSco runs first, stopping the link if one is recorded and setting the route to
     * HEADSET. The system flag is then cleared if still on, and STOP is always sent to listeners.
     */
    public void disconnectSco() {
        XLogger.d(TAG+"::disconnectSco","on " + mPhoneAudioManager.isBluetoothScoOn() + " disconnect SCO !!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // stop bluetooth
        mPhoneAudioManager.stopBluetoothSco();
        if (mPhoneAudioManager.isBluetoothScoOn()) {
            XLogger.d(TAG+"::disconnectSco","setting bluetoothScoOn false PhoneBluetoothManager");
            mPhoneAudioManager.setBluetoothScoOn(false);
        }
        mPhoneAudioManager.notifyBluetoothScoStateChanged(PhoneAudioManager.BluetoothScoState.STOP);
    }

}
