/*
 * WorkManager job that sends pending data through the running core. It fails when no PelveVik
 * instance exists; otherwise it runs four send steps in a fixed order and reports success, because
 * none of those calls returns a result here.
 */
package net.pelvevik.android.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class SendDataWorker extends Worker {

    public SendDataWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        PelveVik pelveVik = PelveVik.getInstance();
        if (pelveVik == null) {
            return Result.failure();
        }

        Core core = pelveVik.getCore();
        core.sendObservations();
        core.sendMonitoringInfo();
        core.sendStoredAliases();
        core.heartbeat();
        return Result.success();
    }
}
