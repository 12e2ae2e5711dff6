/*
 * Turns accelerometer readings into a coarse face-up or face-down orientation and passes changes
 * to registered callbacks. init builds one process-wide instance, and getInstance returns null
 * until init has run. Registering a callback also registers this object with the system sensor
 * service, once. Each sensor event is classified by getSensorState, and onSensorChanged notifies
 * callbacks only when the result differs from the last state stored. Unregistering any callback
 * drops all of them and detaches from the sensor service.
 */
package com.dortevo.xclsoftphone.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

public class PhoneSensorManager implements SensorEventListener {
    private static final String TAG = "PhoneSensorManager";

    public enum SensorState {
        UNKNOWN, FACE_UP, FACE_DOWN
    }

    public interface OnSensorChangedListener {
        void onSensorChanged(SensorState state);
    }

    private final SensorManager mSensorManager;
    private final Sensor mAccelerometer;

    /**
     * Set once by init; later init calls keep the instance built from the first context.
     */
    private static PhoneSensorManager sPhoneSensorManager;
    private final ArrayList<OnSensorChangedListener> mOnSensorChangedListeners;
    /**
     * Holds the last FACE_UP or FACE_DOWN reported. UNKNOWN readings never overwrite it, so after
     * its starting UNKNOWN it only moves between those two.
     */
    private SensorState mCurrentSensorState;
    /**
     * Stops this object from being registered with the sensor service twice; only
     * unregisterAccelerometerListener resets it.
     */
    private boolean isAccelerometerListenerRegistered;

    private PhoneSensorManager(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mOnSensorChangedListeners = new ArrayList<>();
        mCurrentSensorState = SensorState.UNKNOWN;
        isAccelerometerListenerRegistered = false;
    }

    public static void init(Context context) {
        if (null == sPhoneSensorManager) {
            sPhoneSensorManager = new PhoneSensorManager(context);
        }
    }

    public static PhoneSensorManager getInstance() {
        return sPhoneSensorManager;
    }

    public boolean isAccelerometerAvailable() {
        return null != mAccelerometer;
    }

    /**
     * The sensor service is registered once, at normal delay. The callback is still added to the
     * list when no accelerometer exists, and then it never receives events. Duplicates are found
     * with contains, so equals decides, and the from tag only appears in logs.
     */
    public void registerAccelerometerListener(OnSensorChangedListener listener, String from) {
        if (isAccelerometerAvailable() && !isAccelerometerListenerRegistered) {
            XLogger.d(TAG + "::registerAccelerometerListener", "register listener to sensorManager.");
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            isAccelerometerListenerRegistered = true;
        } else {
            XLogger.d(TAG + "::registerAccelerometerListener", "already registered in sensorManager.");
        }
        if (!mOnSensorChangedListeners.contains(listener)) {
            XLogger.d(TAG + "::registerAccelerometerListener", "register lister success: " + from);
            mOnSensorChangedListeners.add(listener);
        } else {
            XLogger.d(TAG + "::registerAccelerometerListener", "register lister failed." + from);
            XLogger.d(TAG + "::registerAccelerometerListener", "isAccelerometerAvailable? " + isAccelerometerAvailable());
        }
        XLogger.d(TAG + "::registerAccelerometerListener", "size: " + mOnSensorChangedListeners.size());
    }

    /**
     * Removing one callback then clears the whole list and unregisters from the sensor service, so
     * every other callback stops hearing changes too; a later register call attaches again.
     */
    public void unregisterAccelerometerListener(OnSensorChangedListener listener) {
        mOnSensorChangedListeners.remove(listener);
        XLogger.d(TAG + "::unregisterAccelerometerListener", "size: " + mOnSensorChangedListeners.size());
        //clean up all.
        XLogger.d(TAG + "::unregisterAccelerometerListener", "clean up all sensor listener");
        mOnSensorChangedListeners.clear();
        mSensorManager.unregisterListener(this);
        isAccelerometerListenerRegistered = false;
    }

    /**
     * Callbacks run synchronously on the calling thread, in registration order.
     */
    public void notifySensorStateChanged(SensorState sensorState) {
        XLogger.d(TAG + "::notifySensorStateChanged", String.valueOf(sensorState));
        for (OnSensorChangedListener listener : mOnSensorChangedListeners) {
            listener.onSensorChanged(sensorState);
        }
    }

    private SensorState getSensorState(SensorEvent event) {
        if (null == event || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER || event.values.length != 3) {
            return SensorState.UNKNOWN;
        }

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Any non-negative z counts as face up, whatever x and y are. Face down needs the device
        // nearly flat, screen down: x=0, y=0, z=-9.8 gives FACE_DOWN, while z=-8.5, or x=2 with
        // z=-9.5, falls outside the box and gives UNKNOWN.
        if (z >= 0) {
            return SensorState.FACE_UP;
        } else if (x >= -3 && x <= 1 && y >= -2 && y <= 1 && z >= -10 && z < -9) {
            return SensorState.FACE_DOWN;
        }
        return SensorState.UNKNOWN;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];
        // Readings classified UNKNOWN reach the default branch and leave mCurrentSensorState
        // alone, so a sequence FACE_UP, UNKNOWN, FACE_UP notifies only once.
        SensorState sensorState = getSensorState(sensorEvent);
        switch (sensorState) {
            case FACE_UP:
                if (mCurrentSensorState != SensorState.FACE_UP) {
                    XLogger.d(TAG + "::onSensorChanged", "FACE UP " + x + " y: " + y + " z: " + z);
                    mCurrentSensorState = SensorState.FACE_UP;
                    notifySensorStateChanged(SensorState.FACE_UP);
                }
                break;
            case FACE_DOWN:
                if (mCurrentSensorState != SensorState.FACE_DOWN) {
                    mCurrentSensorState = SensorState.FACE_DOWN;
                    XLogger.d(TAG + "::onSensorChanged", "FACE DOWN " + x + " y: " + y + " z: " + z);
                    notifySensorStateChanged(SensorState.FACE_DOWN);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        //do nothing
    }
}
