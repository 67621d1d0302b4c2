/*
 * Picks one motion sensor and passes its readings to a single listener, all through static state
 * shared by the whole process. isSupported must run first: it fetches the SensorManager and caches
 * the sensor, and startListening does nothing until both are set. Each event passes the raw axes
 * and a force value to the listener. stopListening unregisters from the sensor and drops the
 * listener.
 */
package com.app.LiveGPSTracker.app.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

/**
 * The device's acceleration without gravity, for one listener at a time. It reads the linear
 * acceleration sensor, or else the accelerometer less the calibration value (gravity).
 */
public class LinearAcceleration {

    private static SensorManager sensorManager;
    private static Sensor sensor;
    private static AccelerometerListener listener;
    private static boolean running = false;
    private static float calibration = SensorManager.GRAVITY_EARTH;

    /** true when the device has a sensor to read; keeps it for startListening. */
    public static boolean isSupported(Context context) {
        // The sensor is looked up only once; later calls reuse it and ignore the context.
        if (sensor == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_LINEAR_ACCELERATION);
                // The linear sensor comes first since it already leaves out gravity; the plain
                // accelerometer is the fallback, and onSensorChanged corrects its readings.
                if (sensors.isEmpty()) {
                    sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
                }
                if (!sensors.isEmpty()) {
                    sensor = sensors.get(0);
                }
            }
        }
        return sensor != null;
    }

    /** The gravity taken off the accelerometer's readings, m/s². */
    public static void configure_calibration(float value) {
        calibration = value;
    }

    public static boolean isListening() {
        return running;
    }

    public static void startListening(AccelerometerListener accelerometerListener) {
        if (sensorManager == null || sensor == null) {
            return;
        }
        // Replaces any earlier listener, so only one receives events.
        listener = accelerometerListener;
        // registerListener returns false when registration fails, and isListening then reports
        // false.
        running = sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public static void stopListening() {
        running = false;
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
        listener = null;
    }

    private static final SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events can still arrive after stopListening has cleared the listener; they are
            // dropped here.
            if (listener == null) {
                return;
            }
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            float force = (float) Math.sqrt(x * x + y * y + z * z);
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Example: at rest an accelerometer reads about (0, 0, 9.81), so force is about
                // 0.003 with the default calibration, while (3, 4, 0) from a linear sensor gives
                // force 5 unchanged. The absolute value keeps force positive in free fall, when
                // the magnitude drops below gravity.
                force = Math.abs(force - calibration);
            }
            listener.onAccelerationChanged(x, y, z);
            listener.onShake(force);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}
