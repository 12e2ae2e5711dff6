/*
 * Telecom's entry point for the self-managed account. When Telecom handles an incoming call that
 * CallConnectionManager requested, it calls onCreateIncomingConnection here. That method reads the
 * call id from the request extras, clears the manager's pending-request flag and asks the manager
 * to build the connection. The service reports its running state to ServiceStateManager on
 * construction, on failure and on unbind. On unbind it also turns off Bluetooth SCO once no calls
 * remain.
 */
package com.dortevo.xclsoftphone.service;

import android.content.Intent;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.xclsoftphone.data.SettingsPreference;
import com.dortevo.xclsoftphone.util.PhoneBluetoothManager;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.List;

public class CallConnectionService extends ConnectionService {

    public static final String TAG = "CallConnectionService";


    public CallConnectionService() {
        super();
        XLogger.d("CallConnectionService::CallConnectionService", "CallConnectionService init");
        // Marks the service as running as soon as the system creates it.
        ServiceStateManager.findOrCreate(TAG, true);
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {

        XLogger.d("CallConnectionService::onCreateIncomingConnection", "onCreateIncomingConnection" + request);

        // Without an address no connection is built, and null is returned to Telecom.
        if (request.getAddress() == null) {
            XLogger.d("CallConnectionService::onCreateIncomingConnection", "address is null");
            return null;
        }

        String address = request.getAddress().toString();
        Bundle extras = request.getExtras();

        // log extras
        for (String key : extras.keySet()) {
            XLogger.d("CallConnectionService::onCreateIncomingConnection", "key: " + key + " value: " + extras.get(key));
        }

        // CALL_ID is the id that CallConnectionManager put in the incoming-call bundle.
        // Bundle.getLong returns 0 when the key is absent.
        long callId = extras.getLong("CALL_ID");
        // Only the account handle is passed on as the connection's extras; the request's own
        // extras are not copied.
        Bundle bundle = new Bundle();
        bundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, request.getAccountHandle());

        XLogger.d("CallConnectionService::onCreateIncomingConnection", "address:" + address);
        XLogger.d("CallConnectionService::onCreateIncomingConnection", "callId: " + callId);
        // The flag is cleared before the connection is built so that the next incoming call can be
        // requested.
        CallConnectionManager.setCallConnectionCreationInProgress(false);
        // Depends on CallConnectionManager.init having run, because getInstance returns null
        // before that.
        return CallConnectionManager.getInstance().createCallConnection(CallManager.findCall(callId),  bundle);

    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request);
        XLogger.d("CallConnectionService::onCreateIncomingConnectionFailed", "onCreateIncomingConnectionFailed");
        // Clears the pending flag so later incoming calls are not blocked, and marks the service
        // as stopped.
        CallConnectionManager.setCallConnectionCreationInProgress(false);
        ServiceStateManager.findOrCreate(TAG, false);
    }

    @Override
    public void onConnectionServiceFocusLost() {
        super.onConnectionServiceFocusLost();
        XLogger.d("CallConnectionService::onConnectionServiceFocusLost", "onConnectionServiceFocusLost");
    }

    @Override
    public void onConnectionServiceFocusGained() {
        super.onConnectionServiceFocusGained();
        XLogger.d("CallConnectionService::onConnectionServiceFocusGained", "onConnectionServiceFocusGained");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        XLogger.d("CallConnectionService::onUnbind", "CallConnectionService onUnbind");
        // Marks the service as stopped before the Bluetooth cleanup runs.
        ServiceStateManager.findOrCreate(TAG, false);
        // disconnect bluetooth if it's running.
        closeBluetoothConnection();
        return super.onUnbind(intent);
    }

    private void closeBluetoothConnection() {
        XLogger.d("CallConnectionService::closeBluetoothConnection", "closeBluetoothConnection");
        List<Call> callList = CallManager.getActiveCallList();

        XLogger.d("CallConnectionService::closeBluetoothConnection", "CallConnectionServicedebug "
                + "isHeadSet? " + PhoneBluetoothManager.getInstance().isBluetoothHeadsetConnected()
                + " isScoOn? " + PhoneBluetoothManager.getInstance().isBluetoothScoOn());
        // SCO is dropped only when a headset is connected, SCO is on and CallManager lists no
        // active calls. In any other case audio routing is left alone.
        if (PhoneBluetoothManager.getInstance().isBluetoothHeadsetConnected() &&
                PhoneBluetoothManager.getInstance().isBluetoothScoOn() &&
                callList.isEmpty()) {
            XLogger.d("CallConnectionService::closeBluetoothConnection", "CallConnectionService turn off bluetooth sco when all calls ended.");
            PhoneBluetoothManager.getInstance().disconnectBluetoothHeadsetConnection();
            // After the disconnect, Bluetooth is stored as the preferred route in the settings.
            SettingsPreference.setPreferBluetooth(true);
        }
    }
}
