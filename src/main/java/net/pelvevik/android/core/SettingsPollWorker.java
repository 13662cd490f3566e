package net.pelvevik.android.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import net.pelvevik.android.core.modules.Settings;

/**
 * WorkManager job that fetches settings from the server API, saves them and then hands them on
 * through transferConfig. It fails when no PelveVik instance exists or the API returns null.
 */
public final class SettingsPollWorker extends Worker {

    public SettingsPollWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        PelveVik pelveVik = PelveVik.getInstance();
        if (pelveVik == null) {
            return Result.failure();
        }

        Settings settings = pelveVik.getCore().getApi().getSettings();
        // Null settings: nothing is saved or transferred, and the work reports failure.
        if (settings == null) {
            return Result.failure();
        }

        pelveVik.getCore().save(settings);
        pelveVik.getCore().transferConfig(settings);
        return Result.success();
    }
}
