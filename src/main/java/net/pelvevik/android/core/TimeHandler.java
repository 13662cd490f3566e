package net.pelvevik.android.core;

import android.os.SystemClock;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.MonitoringInfo;

/**
 * This acts as the common time base for pelvevik.
 */
public final class TimeHandler {
    private static final long TOLERANCE_MS = 4000L;

    private final SimpleDateFormat dateFormat;

    private long timeOffset;

    public TimeHandler() {
        dateFormat = new SimpleDateFormat(MonitoringInfo.decode(""));
        timeOffset =  System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    // Use the current time returned by the API to update the offset between time returned by
    // SystemClock and UTC time
    public void processAPITime(String apiTime, long rtt) {
        try {
            Date currentServerDate  = dateFormat.parse(apiTime);
            long currentServerTime = currentServerDate.getTime();

            long initialTimeEstimate = getCurrentTime();

            long diff = Math.abs(currentServerTime - initialTimeEstimate);
            long tolerance = (rtt / 2) + TOLERANCE_MS;

            if (diff > tolerance) {
                timeOffset = currentServerTime + (rtt / 2) - SystemClock.elapsedRealtime();
            }

        } catch (NullPointerException | ParseException e) {
            Log.e(BeaconLastSeen.decode(""), MonitoringInfo.decode(""), e);
        }
    }

    public long getObservationTime(long beaconElapsedRealtimeNanos) {
        // (the time now) - (time since the observation was made)
        return getCurrentTime() - ((SystemClock.elapsedRealtimeNanos() - beaconElapsedRealtimeNanos) / 1000000L);
    }

    public long getCurrentTime() {
        return timeOffset + SystemClock.elapsedRealtime();
    }
}
