/*
 * Once Mapbox creates the region, onCreate attaches an observer and activates the download.
 * Creation errors, download errors and completion then all report to one MapboxDownloadCallback.
 * The two AtomicBooleans are supplied by the caller and may be shared, so the single report holds
 * across every callback that shares them.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts the download of a created Mapbox region and reports its end (or first error) once.
 */
class RegionCreateCallback implements com.mapbox.mapboxsdk.offline.OfflineManager.CreateOfflineRegionCallback {

    private final AtomicBoolean isCallbackSent;
    private final OfflineManager.MapboxDownloadCallback callback;
    private final AtomicBoolean wasDownloadSuccessful;

    RegionCreateCallback(OfflineManager manager, AtomicBoolean isCallbackSent, OfflineManager.MapboxDownloadCallback callback,
                         AtomicBoolean wasDownloadSuccessful) {
        this.isCallbackSent = isCallbackSent;
        this.callback = callback;
        this.wasDownloadSuccessful = wasDownloadSuccessful;
    }

    @Override
    public void onCreate(com.mapbox.mapboxsdk.offline.OfflineRegion region) {
        // The observer is set before the download is activated, so status updates from the start
        // of the download reach it.
        region.setObserver(new com.mapbox.mapboxsdk.offline.OfflineRegion.OfflineRegionObserver() {
            @Override
            public void onStatusChanged(OfflineRegionStatus status) {
                if (status.isComplete()) {
                    // On completion the download is switched off. The success flag is set before
                    // reporting, so a later error is dropped by fail.
                    region.setDownloadState(com.mapbox.mapboxsdk.offline.OfflineRegion.STATE_INACTIVE);
                    wasDownloadSuccessful.set(true);
                    // getAndSet checks and marks in one atomic step, so only the first of
                    // completion or error is reported, even across threads.
                    if (!isCallbackSent.getAndSet(true)) {
                        callback.onComplete();
                    }
                }
            }

            @Override
            public void onError(OfflineRegionError error) {
                fail(error.getReason() + ": " + error.getMessage());
            }

            @Override
            public void mapboxTileCountLimitExceeded(long limit) {
                fail("Mapbox tile count limit exceeded: " + limit);
            }
        });
        region.setDownloadState(com.mapbox.mapboxsdk.offline.OfflineRegion.STATE_ACTIVE);
    }

    @Override
    public void onError(String error) {
        fail(error);
    }

    private void fail(String message) {
        // Errors are dropped once the download has succeeded or a report was sent. For example,
        // completion followed by a tile limit error yields only onComplete.
        if (!wasDownloadSuccessful.get() && !isCallbackSent.getAndSet(true)) {
            callback.onError(new Exception(message, new Throwable(message)));
        }
    }
}
