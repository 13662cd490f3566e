/*
 * Routes sensor events to its StepTracker. Rotation readings replace the tracker's latest rotation
 * values, and accelerometer samples are queued on the tracker's single-thread executor for the
 * step counter. Each handled kind triggers its own event.
 */
package net.pelvevik.android.ips;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import net.pelvevik.android.core.events.EventType;

final class StepSensorListener implements SensorEventListener {

    final StepTracker tracker;

    @Override
    public void onSensorChanged(final SensorEvent event) {
        if (event != null && event.sensor != null) {
            int type = event.sensor.getType();
            // The platform reuses each event, so what the queued step task reads is copied here.
            if (type == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                tracker.rotationValues = event.values.clone();
                tracker.eventManager.eventTrigger(EventType.ROTATION_VECTOR);
            } else if (type == Sensor.TYPE_ACCELEROMETER && tracker.rotationValues != null) {
                final long timestamp = event.timestamp;
                final float[] values = event.values.clone();
                // tracker.rotationValues is read when the task runs, so each sample is paired with
                // the newest rotation at that moment, not the one current at submission.
                tracker.executor.submit(() -> tracker.stepCounter.processSample(timestamp,
                        values, tracker.rotationValues));
                tracker.eventManager.eventTrigger(EventType.ACCELEROMETER);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing
    }

    StepSensorListener(StepTracker tracker) {
        this.tracker = tracker;
    }
}
