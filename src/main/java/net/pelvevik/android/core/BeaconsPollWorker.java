/*
 * A periodic WorkManager job that refreshes the beacon list from the API. It stores the list,
 * pushes it to every module as config and fires a POLL event.
 */
package net.pelvevik.android.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.Beacons;

public final class BeaconsPollWorker extends Worker {

    public BeaconsPollWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        PelveVik pelveVik = PelveVik.getInstance();
        if (pelveVik == null) {
            // Fails when the SDK is not started or has been stopped, since the static instance is
            // then null.
            return Result.failure();
        }

        List<Beacon> beaconsList = pelveVik.getCore().getApi().getBeacons();
        // A null list means the request failed. The cache and the modules keep their previous
        // beacons.
        if (beaconsList == null) {
            return Result.failure();
        }

        Beacons beacons = new Beacons(beaconsList);
        pelveVik.getCore().save(beacons);
        pelveVik.getCore().transferConfig(beacons);
        pelveVik.getCore().getEventManager().eventTrigger(EventType.POLL);
        return Result.success();
    }
}
