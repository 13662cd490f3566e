/*
 * Receives Bluetooth observations and steps and can store them through a single-thread database
 * executor. It forwards each one to the PositionEngine unless it is more than 10 timestamp units
 * older than the previous input of the same kind. After an accepted input, a position is computed
 * on a second single-thread executor, at most once per 1000 ms of elapsed realtime.
 * publishPosition fills the floor and, when the matching surface asks for it, latitude and
 * longitude, then optionally stores the result and hands it to Core.
 */
package net.pelvevik.android.ips;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.LogLine;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.core.modules.Surfaces;

public final class PositionProcessor {
    private final Core core;
    private final AppDatabaseWrapper database;
    private final PositionEngine positionEngine;
    private final TimeHandler timeHandler;
    private final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
    private Map<String, Surface> surfacesById = new HashMap<>();
    /**
     * Both flags stay true until applySettings runs.
     */
    private boolean sendRawData = true;
    private boolean sendPositionData = true;
    private long lastPositionTime = 0;
    private long observationTimestamp;
    private int logSequence;
    private long stepTimestamp;

    public PositionProcessor(Core core, PositionEngine positionEngine, TimeHandler timeHandler,
                             Surfaces surfaces) {
        this.core = core;
        this.database = core.getAppDatabaseWrapper();
        this.positionEngine = positionEngine;
        this.timeHandler = timeHandler;
        setSurfaces(surfaces);
    }

    public void setSurfaces(Surfaces surfaces) {
        // A null argument keeps the previous map.
        if (surfaces != null) {
            // Replace the map rather than clearing the existing one
            surfacesById = new HashMap<>();
            for (Surface surface : surfaces.getSurfaceList()) {
                surfacesById.put(surface.getSurfaceId(), surface);
            }
        }
    }

    public void applySettings(Settings settings) {
        // A null setting counts as enabled, so only an explicit false turns storing off.
        sendRawData = settings.getSendRawData() == null || settings.getSendRawData();
        sendPositionData = settings.getSendPositionData() == null || settings.getSendPositionData();
    }

    public void handleBluetoothObservation(BluetoothObservation observation) {
        if (sendRawData) {
            // Raw observations are stored even when they are then rejected as out of order.
            dbExecutor.submit(() -> {
                database.bluetoothObservationDao().insert(observation);
            });
        }
        // Rejects inputs that arrive out of order. With a previous timestamp of 1000, one at 985
        // gives 15 and is only logged, while one at 995 gives 5 and goes to the engine.
        if (observationTimestamp - observation.getObservationTimestamp() > 10) {
            String errorMessage = String.valueOf(BuildConfig.decode("") + (observationTimestamp - observation.getObservationTimestamp()) + decode(""));
            Log.w(BuildConfig.decode(""), errorMessage);
            logMessage(errorMessage);
        } else {
            // The throttle is checked only when the engine accepted the observation.
            // lastPositionTime is set before submitting, so the one-second window counts from
            // scheduling, not from completion.
            if (positionEngine.addBluetoothObservation(observation) && throttleElapsed()) {
                lastPositionTime = SystemClock.elapsedRealtime();
                callbackExecutor.submit(() -> {
                    publishPosition(positionEngine.computePosition());
                });
            }
        }
        // Updated even for rejected inputs, so the next one is compared with the rejected
        // timestamp: after 985, a reading at 990 passes.
        observationTimestamp = observation.getObservationTimestamp();
    }

    public void handleStep(Step step) {
        if (sendRawData) {
            dbExecutor.submit(() -> {
                database.stepDao().insert(step);
            });
        }
        if (stepTimestamp - step.getObservationTimestamp() > 10) {
            String errorMessage = decode("") + String.valueOf((stepTimestamp - step.getObservationTimestamp())) + BuildConfig.decode("");
            Log.w(decode(""), errorMessage);
            logMessage(errorMessage);
        } else {
            // Steps are passed on whether or not they carry a heading, and a computation may be
            // scheduled either way.
            positionEngine.addStep(step);
            if (throttleElapsed()) {
                lastPositionTime = SystemClock.elapsedRealtime();
                callbackExecutor.submit(() -> {
                    publishPosition(positionEngine.computePosition());
                });
            }
        }
        stepTimestamp = step.getObservationTimestamp();
    }

    private void publishPosition(Position position) {
        // Runs on callbackExecutor. A null result from computePosition publishes nothing, and a
        // position whose surface is unknown is stored and sent unchanged.
        if (position != null) {
            Surface surface = surfacesById.get(position.getSurfaceId());
            if (surface != null) {
                if (surface.getFloor() != null) {
                    position.setFloor(surface.getFloor());
                }
                if (surface.isGeoConversion()) {
                    double[] geoPoint = toLatLng(position, surface);
                    position.setLat(geoPoint[0]);
                    position.setLng(geoPoint[1]);
                }
            }
            if (sendPositionData) {
                // The insert is only queued, so core may receive the position before it is stored.
                dbExecutor.submit(() -> {
                    database.positionDao().insert(position);
                });
            }
            core.processPosition(position);
        }
    }

    private double[] toLatLng(Position position, Surface surface) {
        // Local y maps to latitude and x to longitude: divide by the correction scale, then by
        // metres per degree, then add the origin. With y = 110.57428, a correction of 1.0 and an
        // origin latitude of 0, the latitude becomes about 0.001.
        double latitude = position.getY() / surface.getYCorrectionScale() / surface.getLatScale()
                + surface.getOriginLat();
        double longitude = position.getX() / surface.getXCorrectionScale() / surface.getLngScale()
                + surface.getOriginLng();
        return new double[] { latitude, longitude };
    }

    private void incrementLogSequence() {
        // Wraps to 0 instead of overflowing to a negative value.
        if (logSequence == Integer.MAX_VALUE) {
            logSequence = 0;
        } else {
            logSequence += 1;
        }
    }

    public void logMessage(String message) {
        // The log line is written on the database executor, not on the calling input thread.
        dbExecutor.submit(() -> {
            LogLine logLine = new LogLine(message, timeHandler.getCurrentTime(), logSequence);
            database.logLineDao().insert(logLine);
        });
        incrementLogSequence();
    }

    private boolean throttleElapsed() {
        // Uses elapsedRealtime, which is unaffected by wall-clock changes. Because
        // lastPositionTime starts at 0, the first check passes once the device has been up for a
        // second.
        return SystemClock.elapsedRealtime() - lastPositionTime >= 1000;
    }

    /**
     * Same scheme as Surface.decode, but with 0x0c on the last character and 0x43 on the one
     * before it, alternating backward.
     */
    public static String decode(Object obj) {
        String str = (String) obj;
        char[] newString = new char[str.length()];
        for (int i = newString.length-1; i >= 0;) {
            newString[i] = (char) (str.charAt(i--) ^ 0x0c);
            if (i < 0)
                break;
            newString[i] = (char) (str.charAt(i--) ^ 0x43);
        }
        return new String(newString);
    }
}
