// Stand-in for the Mapbox Maps SDK's OfflineRegionStatus: how far an offline region's download is.
package com.mapbox.mapboxsdk.offline;

/**
 * Unlike the Mapbox class, this stub has no getters for the download state or the resource counts.
 */
public class OfflineRegionStatus {

    private final int downloadState;
    private final long completedResourceCount;
    private final long requiredResourceCount;

    OfflineRegionStatus(int downloadState, long completedResourceCount, long requiredResourceCount) {
        this.downloadState = downloadState;
        this.completedResourceCount = completedResourceCount;
        this.requiredResourceCount = requiredResourceCount;
    }

    public boolean isComplete() {
        return completedResourceCount >= requiredResourceCount;
    }

    @Override
    public String toString() {
        return "OfflineRegionStatus{state=" + downloadState + ", " + completedResourceCount + "/" + requiredResourceCount + "}";
    }
}
