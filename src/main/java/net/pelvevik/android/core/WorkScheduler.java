/*
 * Registers periodic background jobs with WorkManager. Settings polling and data sending are
 * always scheduled, and beacon polling only when beacons are used. Each job repeats every 15
 * minutes and carries a tag so cancelAll can remove it by tag. The beacon and send-data jobs can
 * also be scheduled directly, outside scheduleAll.
 */
package net.pelvevik.android.core;

import android.content.Context;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.MonitoringInfo;

/**
 * Internal class that takes care of the scheduling of various background work types, such as
 * forwarding collected data, polling for beacons and updating service settings
 */
final class WorkScheduler {
    private final Context context;

    public WorkScheduler (Context context) {
        this.context = context;
    }

    public void cancelAll() {
        WorkManager.getInstance(context).cancelAllWorkByTag(BeaconLastSeen.decode(""));
        WorkManager.getInstance(context).cancelAllWorkByTag(MonitoringInfo.decode(""));
        WorkManager.getInstance(context).cancelAllWorkByTag(BeaconLastSeen.decode(""));
    }

    /**
     * Each enqueue adds a new request, so calling this again without cancelAll first leaves the
     * earlier periodic requests running beside the new ones.
     */
    public void scheduleAll(boolean usesBeacons) {
        scheduleSettingsPoll();
        if (usesBeacons) {
            scheduleBeaconsPoll();
        }
        scheduleSendData();
    }

    private void scheduleSettingsPoll() {
        // 15 minutes is the shortest interval WorkManager allows for periodic work, and the system
        // may run each job later than that.
        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(SettingsPollWorker.class, 15, TimeUnit.MINUTES)
                        .addTag(MonitoringInfo.decode(""))
                        .build();

        WorkManager.getInstance(context).enqueue(workRequest);
    }

    public void scheduleBeaconsPoll() {
        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(BeaconsPollWorker.class, 15, TimeUnit.MINUTES)
                        .addTag(BeaconLastSeen.decode(""))
                        .build();

        WorkManager.getInstance(context).enqueue(workRequest);
    }

    public void scheduleSendData() {
        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(SendDataWorker.class, 15, TimeUnit.MINUTES)
                        .addTag(MonitoringInfo.decode(""))
                        .build();

        WorkManager.getInstance(context).enqueue(workRequest);
    }
}
