package com.dortevo.xclsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.widget.ImageView;

import com.dortevo.Call;
import com.dortevo.xclsoftphone.util.PhoneAudioManager;
import com.dortevo.xclsoftphone.util.PhoneBluetoothManager;
import com.dortevo.xclsoftphone.util.PhoneSensorManager;
import com.dortevo.xclsoftphone.util.RingManager;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

/** Job 25: face down silences ringing; proximity turns the screen off in a connected call; a headset takes the call's audio over SCO and gives it back, and takes the next call by itself. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(application = AudioDevicesTest.Device.class)
public class AudioDevicesTest {

    /** The app on a device with an accelerometer and a proximity sensor (both read when the app starts). */
    public static class Device extends MainApplication {
        @Override
        public void onCreate() {
            // The accelerometer and proximity wake-lock support are added before super.onCreate,
            // since the app reads them while starting.
            shadowOf(getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            shadowOf(getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
            super.onCreate();
        }
    }

    /** The app on a device without Bluetooth. */
    public static class NoBluetooth extends MainApplication {
        @Override
        public void onCreate() {
            // Bluetooth support is switched off before the app's own onCreate can query it.
            ShadowBluetoothAdapter.setIsBluetoothSupported(false);
            super.onCreate();
        }
    }

    /**
     * Overrides the class-level application so this launch has no Bluetooth.
     */
    @Test
    @Config(application = NoBluetooth.class)
    public void startsOnADeviceWithoutBluetooth() {
        AppHarness.launch();
        assertFalse(PhoneBluetoothManager.getInstance().isBluetoothSupported());
    }

    @Test
    public void faceDownProximityAndBluetoothHeadset() throws Exception {
        AppHarness.startServer();
        ActivityController<MainActivity> c = AppHarness.launch();
        MainActivity a = c.get();
        AppHarness.login(a, "alice", "alice-pass");
        SignalPeer bob = new SignalPeer(70202);
        // The InboundCallTest helper has the peer ring in and returns the ringing call.
        Call call = InboundCallTest.ringing(bob, 5);
        MediaPlayer ring = RingManager.findMediaPlayerForCallId(call.getCallId());
        assertTrue(ring.isPlaying());
        // While ringing, no wake lock may be held yet.
        assertFalse(ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());
        SensorManager sensors = a.getApplication().getSystemService(SensorManager.class);
        // z of -5 leaves the ring playing; about -9.8, gravity flat face down, silences it.
        tilt(sensors, -5);
        assertTrue(ring.isPlaying());
        tilt(sensors, -9.8f);
        assertFalse(ring.isPlaying());

        a.findViewById(R.id.answer_button).performClick();
        bob.waitFor("answer");
        AppHarness.idle();
        // Once connected the accelerometer listener is gone and a proximity wake lock with the
        // app's tag is held instead.
        assertFalse(shadowOf(sensors).hasListener(PhoneSensorManager.getInstance()));
        PowerManager.WakeLock proximity = ShadowPowerManager.getLatestWakeLock();
        assertEquals("com.dortevo.xclsoftphone::SensorWakeLock", shadowOf(proximity).getTag());
        assertTrue(proximity.isHeld());

        // The permission and an enabled adapter come first; connecting a headset with the speaker
        // on is expected to turn the speaker off.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = a.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        AudioManager audio = a.getApplication().getSystemService(AudioManager.class);
        audio.setSpeakerphoneOn(true);
        headset(a, adapter, BluetoothAdapter.STATE_CONNECTED);
        assertFalse(audio.isSpeakerphoneOn());
        // Choosing Bluetooth in the route menu only shows as SCO on after the system's
        // SCO-connected broadcast, and the route button then shows the Bluetooth icon.
        InCallControlsTest.route(a, R.id.bluetooth_button);
        sco(a);
        assertTrue(audio.isBluetoothScoOn());
        ImageView route = a.findViewById(R.id.audio_button);
        assertEquals(R.drawable.ic_bluetooth_24dp, shadowOf(route.getDrawable()).getCreatedFromResId());

        // Losing the headset drops SCO and puts the route icon back to the speaker's.
        headset(a, adapter, BluetoothAdapter.STATE_DISCONNECTED);
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(R.drawable.ic_volume_up_24dp, shadowOf(route.getDrawable()).getCreatedFromResId());

        // Going to the background releases the proximity lock and coming back takes it again;
        // waitFor is used because both happen asynchronously.
        c.pause().stop();
        assertTrue(AppHarness.waitFor(() -> !proximity.isHeld(), 3000));
        c.start().resume();
        assertTrue(AppHarness.waitFor(proximity::isHeld, 3000));
        a.findViewById(R.id.hangup_button).performClick();
        bob.waitFor("hangup");
        // Hanging up releases the lock.
        assertFalse(proximity.isHeld());

        // With the headset connected before the next call rings, SCO is expected to start during
        // ringing and stop after hangup.
        headset(a, adapter, BluetoothAdapter.STATE_CONNECTED);
        InboundCallTest.ringing(bob, 6);
        assertTrue(PhoneAudioManager.getInstance().isBluetoothScoRunning());
        sco(a);
        a.findViewById(R.id.answer_button).performClick();
        bob.waitFor("answer");
        a.findViewById(R.id.hangup_button).performClick();
        bob.waitFor("hangup");
        assertFalse(PhoneAudioManager.getInstance().isBluetoothScoRunning());
    }

    /** The accelerometer's reading of a phone lying flat, z < 0 being face down. */
    private static void tilt(SensorManager sensors, float z) {
        // Every registered listener gets an accelerometer event with x and y at 0 and z as given.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, z}).build());
    }

    /** The system's word that the SCO link is up. */
    private static void sco(MainActivity a) {
        // Followed by idle so the app's receiver runs before the caller asserts.
        a.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        AppHarness.idle();
    }

    /**
     * Sets the adapter's headset profile state and broadcasts the matching change, so a query and
     * the receiver see the same state.
     */
    private static void headset(MainActivity a, BluetoothAdapter adapter, int state) {
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, state);
        a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state));
        AppHarness.idle();
    }
}
