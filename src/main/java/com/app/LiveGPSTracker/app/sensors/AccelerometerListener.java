package com.app.LiveGPSTracker.app.sensors;

/**
 * Receives the readings of {@link LinearAcceleration}.
 */
public interface AccelerometerListener {

    /** The acceleration along the device axes, m/s². */
    void onAccelerationChanged(float x, float y, float z);

    /** The size of the acceleration without gravity, m/s². */
    void onShake(float force);
}
