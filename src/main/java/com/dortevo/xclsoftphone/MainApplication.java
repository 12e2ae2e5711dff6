package com.dortevo.xclsoftphone;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.dortevo.WebPhone;
import com.dortevo.WebPhoneRTC;
import com.dortevo.xclsoftphone.data.SettingsPreference;
import com.dortevo.xclsoftphone.service.ApplicationLifecycleObserver;
import com.dortevo.xclsoftphone.service.BluetoothBroadcastReceiver;
import com.dortevo.xclsoftphone.service.CallConnectionManager;
import com.dortevo.xclsoftphone.service.WebPhoneBroadcastReceiver;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.NetworkManager;
import com.dortevo.xclsoftphone.util.PhoneAudioManager;
import com.dortevo.xclsoftphone.util.PhoneBluetoothManager;
import com.dortevo.xclsoftphone.util.PhoneSensorManager;
import com.dortevo.xclsoftphone.util.RingManager;
import com.dortevo.xclsoftphone.util.SharedPreferenceHelper;
import com.dortevo.xclsoftphone.util.WebPhoneServiceStub;
import com.dortevo.xclsoftphone.util.XLogger;

/**
 * Process-wide setup, run once per process before any activity, service or receiver of the app
 * starts.
 */
public class MainApplication extends Application {

    private static final String TAG = "MainApplication";

    @Override
    public void onCreate() {
        super.onCreate();

        XLogger.d("MainApplication::onCreate", "");
        //SharedPreferenceHelper depends on Context
        SharedPreferenceHelper.init(getApplicationContext());

        //Reset the preference for using bluetooth
        SettingsPreference.setPreferBluetooth(false);
        // Runs after SharedPreferenceHelper.init, so the preferences helper is ready first; the
        // managers below are then initialised in this fixed order.
        WebPhone.init(new WebPhoneRTC(getApplicationContext()));
        AppUtils.init(this);
        WebPhoneServiceStub.init(this);
        PhoneAudioManager.init(this);
        PhoneBluetoothManager.init(this);
        NetworkManager.init(this);
        CallConnectionManager.init(this);
        RingManager.init(this);
        PhoneSensorManager.init(this);

        // register WebPhoneBroadcastReceiver dynamically.
        IntentFilter intentFilter = getWebPhoneBroadcastReceiverIntentFilter();
        // Registered on the application context and never unregistered, so it lives as long as the
        // process. RECEIVER_NOT_EXPORTED keeps other apps from sending these app-private actions.
        ContextCompat.registerReceiver(
                getApplicationContext(),
                new WebPhoneBroadcastReceiver(),
                intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // SCO audio and Bluetooth connection changes are system broadcasts, so they still reach a
        // receiver that is not exported.
        IntentFilter btAudioIntentFilter = new IntentFilter();
        btAudioIntentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        btAudioIntentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        ContextCompat.registerReceiver(
                getApplicationContext(),
                new BluetoothBroadcastReceiver(),
                btAudioIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        /*
         ProcessLifecycleOwner.get().getLifecycle().addObserver() adds the ApplicationLifecycleObserver
         as an observer to the lifecycle of the process. This means that the ApplicationLifecycleObserver
         will be notified of lifecycle events for the entire process (rather than for a single Activity
         or Fragment).This allows the ApplicationLifecycleObserver to respond to events
         regardless of which specific Activity or Fragment is currently in the foreground.
         */
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new ApplicationLifecycleObserver());
    }

    /**
     * The platform calls onTerminate only in emulated processes; on a device the process is killed
     * without it, so this flush cannot be relied on.
     */
    @Override
    public void onTerminate() {
        XLogger.d("MainApplication::onTerminate", "");
        XLogger.getInstance().flushLog();
        super.onTerminate();
    }

    /**
     * Every action WebPhoneBroadcastReceiver handles must be listed here; an intent whose action
     * is missing from this filter is never delivered to it.
     */
    private static IntentFilter getWebPhoneBroadcastReceiverIntentFilter() {
        /*
         * Add all action string here if you want to catch it up in WebPhoneBroadcastReceiver
         * */

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.dortevo.xclsoftphone.service.ACTION_HANGUP_CALL");
        intentFilter.addAction("com.dortevo.xclsoftphone.service.ACTION_RESUME_CALL");
        intentFilter.addAction("com.dortevo.xclsoftphone.service.ACTION_HOLD_CALL");
        intentFilter.addAction("com.dortevo.xclsoftphone.service.ACTION_ANSWER_CALL");
        intentFilter.addAction("com.dortevo.xclsoftphone.service.ACTION_SILENCE_CALL");

        //From Firebase
        intentFilter.addAction("com.dortevo.xclsoftphone.service.ACTION_FIREBASE_ANSWER_CALL");
        intentFilter.addAction("com.dortevo.xclsoftphone.service.ACTION_FIREBASE_REJECT_CALL");

        return intentFilter;
    }
}
