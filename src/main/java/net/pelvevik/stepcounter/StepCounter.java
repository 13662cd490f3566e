package net.pelvevik.stepcounter;

import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects steps from accelerometer samples turned to the world frame with the device's rotation
 * vector, and reports each step with the heading the device points to.
 */
public final class StepCounter {
    // Smoothing of the vertical acceleration (low-pass filter weight of a new sample)
    private static final float ALPHA = 0.2f;
    // Vertical acceleration above gravity, in m/s^2, that marks a step
    private static final float STEP_THRESHOLD = 1.0f;
    private static final long MIN_STEP_INTERVAL_NANOS = 250000000L;

    private final List<OnStepUpdateListener> listeners = new ArrayList<>();
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    private float verticalAcceleration;
    private boolean aboveThreshold;
    private long lastStepTimestamp;

    public interface OnStepUpdateListener {
        /**
         * @param timestamp sensor time of the step, in nanoseconds since boot
         * @param heading   degrees clockwise from the rotation vector's reference direction
         */
        void onStepUpdate(long timestamp, double heading);
    }

    public void addOnStepUpdateListener(OnStepUpdateListener listener) {
        listeners.add(listener);
    }

    public void processSample(long timestamp, float[] acceleration, float[] rotationVector) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
        // Third row of the rotation matrix gives the world's vertical axis in device coordinates
        float vertical = rotationMatrix[6] * acceleration[0] + rotationMatrix[7] * acceleration[1]
                + rotationMatrix[8] * acceleration[2] - SensorManager.GRAVITY_EARTH;
        verticalAcceleration += ALPHA * (vertical - verticalAcceleration);

        if (!aboveThreshold && verticalAcceleration > STEP_THRESHOLD) {
            aboveThreshold = true;
            if (timestamp - lastStepTimestamp >= MIN_STEP_INTERVAL_NANOS) {
                lastStepTimestamp = timestamp;
                SensorManager.getOrientation(rotationMatrix, orientation);
                double heading = (Math.toDegrees(orientation[0]) + 360) % 360;
                for (OnStepUpdateListener listener : listeners) {
                    listener.onStepUpdate(timestamp, heading);
                }
            }
        } else if (aboveThreshold && verticalAcceleration < 0) {
            aboveThreshold = false;
        }
    }
}
