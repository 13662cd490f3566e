// Stand-in for the Mapbox Maps SDK's LocationComponentCompassEngine: heading from the rotation vector sensor.
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class LocationComponentCompassEngine implements CompassEngine, SensorEventListener {

    private final SensorManager sensorManager;
    private final Runnable onHeading;
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];
    private float lastHeading;
    private boolean started;

    LocationComponentCompassEngine(Context context, Runnable onHeading) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.onHeading = onHeading;
    }

    void start() {
        // Without a rotation vector sensor the heading stays 0; the SDK engine falls back to the
        // accelerometer and magnetometer.
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (!started && sensor != null) {
            started = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    void stop() {
        if (started) {
            sensorManager.unregisterListener(this);
            started = false;
        }
    }

    @Override
    public float getLastHeading() {
        return lastHeading;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        SensorManager.getOrientation(rotation, orientation);
        lastHeading = ((float) Math.toDegrees(orientation[0]) + 360) % 360;
        onHeading.run();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
