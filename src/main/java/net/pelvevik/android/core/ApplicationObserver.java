/*
 * Ties the shared Core to the process lifecycle, so that modules run while the app is visible and
 * a foreground service may keep them running after it is hidden. onStart starts the modules (or
 * sends them a heartbeat if they are already running). Unless the observer is in no-service mode,
 * onStart also notes the start time and asks the API for status on a background thread. onStop
 * uses that status and the latest Bluetooth time to choose between stopping everything and
 * starting the foreground service.
 */
package net.pelvevik.android.core;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApplicationObserver implements DefaultLifecycleObserver {

    private final boolean noService;
    private final Core core;
    private long startTime;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Stays null until a status call returns a non-null result. It is written on the executor
     * thread, so an onStop that comes before the call finishes still sees null or the earlier
     * value.
     */
    private Boolean versionValid;

    public ApplicationObserver(Core core, boolean noService) {
        this.core = core;
        this.noService = noService;
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        core.setForeground(true);
        if (noService) {
            core.startModules();
        } else {
            startTime = System.currentTimeMillis();
            core.startModules();

            executor.execute(() -> {
                StatusResult versionResult = core.getApi().getStatus();
                if (versionResult != null) {
                    versionValid = versionResult.isEnabled();
                }
            });
        }
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        core.setForeground(false);
        if (noService) {
            core.stopModules();
        } else if (versionValid != null && !versionValid || core.getBTLastSeen() <= startTime) {
            core.stopModules();
            core.stopForegroundService();
        } else {
            core.startForegroundService();
        }
    }
}
