/*
 * Feeds beacon sightings and step headings into the native engine held by CWrapper, and turns its
 * output into Position objects. setBeacons must run first, because observations are forwarded only
 * for beacons in the rfid map it builds. computePosition then reads the engine's estimate and
 * stamps it with a sequence number that advances only when a position is returned.
 */
package net.pelvevik.android.ips;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Step;

final class PositionEngine {
    /**
     * Used when the constructor receives a null defaultRssi.
     */
    private static final double DEFAULT_RSSI = -40.0;

    private final TimeHandler timeHandler;
    private final CWrapper wrapper;
    private final Map<String, Beacon> beaconsByRfid = new HashMap<>();
    private int sequence = 0;

    public Position computePosition() {
        long currentTime = timeHandler.getCurrentTime();
        long startTime = SystemClock.elapsedRealtime();
        wrapper.d(wrapper.getHandle(), currentTime);
        long endTime = SystemClock.elapsedRealtime();
        String surfaceId = wrapper.h(wrapper.getHandle());

        // A surface id that matches the decoded marker, ignoring case, yields null and leaves
        // sequence unchanged. A null id does not match, so it still produces a Position.
        if (!PositionProcessor.decode("").equalsIgnoreCase(surfaceId)) {
            // The second-to-last argument is the elapsed realtime, in milliseconds, spent in the d
            // call.
            Position position = new Position(currentTime, wrapper.e(wrapper.getHandle()),
                                    wrapper.f(wrapper.getHandle()), surfaceId, endTime - startTime, sequence);
            incrementSequence();
            return position;
        }
        return null;
    }

    public void addStep(Step step) {
        // Steps without a heading never reach the engine.
        if (step.getHeading() != null) {
            wrapper.c(wrapper.getHandle(), step.getObservationTimestamp(), step.getHeading());
        }
    }

    public boolean addBluetoothObservation(BluetoothObservation observation) {
        // Returns true only for ids present in the latest setBeacons map; PositionProcessor uses
        // that result to decide whether to compute a position.
        Beacon beacon = beaconsByRfid.get(observation.getObservedId());
        if (beacon != null) {
            wrapper.b(wrapper.getHandle(), beacon.getEncryptedString(),
                    beacon.getPreEncryptedValueLength(), observation.getObservationTimestamp(),
                    observation.getRssi());
            return true;
        } else {
            return false;
        }
    }

    public PositionEngine(TimeHandler timeHandler, Double defaultRssi)
            throws NativeLoadException {
        this.timeHandler = timeHandler;
        double RSSI = defaultRssi == null ? DEFAULT_RSSI : defaultRssi;
        wrapper = new CWrapper(RSSI);
    }

    public void setBeacons(Beacons beacons) {
        beaconsByRfid.clear();
        // Clearing first drops beacons that are absent from the new list. With duplicate rfids,
        // the last one in the list wins.
        for (Beacon beacon : beacons.getBeaconList()) {
            beaconsByRfid.put(beacon.getRfid(), beacon);
        }
    }

    private void incrementSequence() {
        // Wraps to 0 instead of overflowing to a negative value.
        if (sequence == Integer.MAX_VALUE) {
            sequence = 0;
        } else {
            sequence += 1;
        }
    }

    public void reset() {
        wrapper.g(wrapper.getHandle());
    }
}
