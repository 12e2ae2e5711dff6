/*
 * Listens for two Bluetooth broadcasts and routes each one by its action. SCO audio state updates
 * connect or disconnect SCO through the PhoneBluetoothManager singleton. Headset connection
 * changes either drop SCO, or, on a connect with a headset present, turn off speaker mode through
 * PhoneAudioManager. Other actions are ignored, and SCO itself is not started when a device
 * connects.
 */
package com.dortevo.xclsoftphone.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.dortevo.xclsoftphone.util.PhoneAudioManager;
import com.dortevo.xclsoftphone.util.PhoneBluetoothManager;
import com.dortevo.xclsoftphone.util.XLogger;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "BluetoothBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        XLogger.d(TAG + "::onReceive", "");
        // A null intent is dropped before its action is read.
        if (intent == null) {
            return;
        }
        if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
            handleBluetoothAudioState(intent);
        } else if (intent.getAction().equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
            handleBluetoothState(intent);
        }
    }

    private void handleBluetoothAudioState(Intent intent) {
        XLogger.d(TAG + "::handleBluetoothAudioState", "");
        // The default -1 equals AudioManager.SCO_AUDIO_STATE_ERROR, so a broadcast without the
        // extra is logged as an SCO error rather than ignored.
        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) { // 1
            XLogger.d(TAG + "::handleBluetoothAudioState", "Bluetooth SCO connection connected.");
            PhoneBluetoothManager.getInstance().connectSco();
        } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) { // 0
            XLogger.d(TAG + "::handleBluetoothAudioState", "Bluetooth SCO connection disconnected.");
            PhoneBluetoothManager.getInstance().disconnectSco();
        } else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) { // 2
            XLogger.d(TAG + "::handleBluetoothAudioState", "Bluetooth SCO connection connecting.");
        } else if (state == AudioManager.SCO_AUDIO_STATE_ERROR) {
            Log.e(TAG + "::handleBluetoothAudioState", "Bluetooth SCO connection error.");
        }
    }

    private void handleBluetoothState(Intent intent) {
        XLogger.d(TAG + "::handleBluetoothState", "");

        // Here the default -1 matches none of the adapter states, so a missing extra only reaches
        // the final log line; connecting (1) and disconnecting (3) also just log.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE , -1);
        if (state == BluetoothAdapter.STATE_DISCONNECTED) {//0
            XLogger.d(TAG + "::handleBluetoothState", "State is disconnected. Bluetooth device is disconnected.");
            PhoneBluetoothManager.getInstance().disconnectSco();
        } else if (state == BluetoothAdapter.STATE_CONNECTED) { // 2
            XLogger.d(TAG + "::handleBluetoothState", "State is connected, lets connect to bluetooth device");
            // Speaker mode is turned off only when the connected device is a headset and the
            // speaker is on at that moment.
            if (PhoneBluetoothManager.getInstance().isBluetoothHeadsetConnected()) {
                XLogger.d(TAG + "::handleBluetoothState", "bluetooth headset device is on and connected");

                if (PhoneAudioManager.getInstance().isAudioSpeakerPhoneOn()) {
                    XLogger.d(TAG + "::handleBluetoothState", "turn off speaker mode");
                    PhoneAudioManager.getInstance().turnSpeakerModeOn(false);
                }

                // This branch only logs; an SCO connection is not requested here even when SCO is
                // down.
                if(!PhoneBluetoothManager.getInstance().isBluetoothScoConnected()) {
                    XLogger.d(TAG + "::handleBluetoothState", "try to connect now!!!!!!");
                    XLogger.d(TAG + "::handleBluetoothState", "not now. only when we have active call.");
                }
            }
        }

        XLogger.d(TAG + "::handleBluetoothState", "state " + state);
    }
}
