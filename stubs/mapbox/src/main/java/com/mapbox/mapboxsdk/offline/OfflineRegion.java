// Stand-in for the Mapbox Maps SDK's OfflineRegion: no tiles are rendered here, so an active download needs no resources and completes at once.
package com.mapbox.mapboxsdk.offline;

import android.os.Handler;

public class OfflineRegion {

    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private final long id;
    private final OfflineRegionDefinition definition;
    private final byte[] metadata;
    private final Handler handler;
    private OfflineRegionObserver observer;

    OfflineRegion(long id, OfflineRegionDefinition definition, byte[] metadata, Handler handler) {
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
        this.handler = handler;
    }

    @Override
    public String toString() {
        return "OfflineRegion " + id + " " + definition + " " + (metadata == null ? null : new String(metadata));
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    public void setDownloadState(final int state) {
        final OfflineRegionObserver target = observer;
        // In this stub STATE_INACTIVE does nothing, and no error or tile-limit callback is ever
        // made. The one status sent reports 0 of 0 resources, which isComplete counts as complete.
        if (target != null && state == STATE_ACTIVE) {
            handler.post(() -> target.onStatusChanged(new OfflineRegionStatus(state, 0, 0)));
        }
    }

    public interface OfflineRegionObserver {

        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }
}
