/*
 * Wraps a beacon list as a Transferable so it can be handed to modules as configuration.
 */
package net.pelvevik.android.core.modules;

import java.util.List;

public final class Beacons implements Transferable {
    private final List<Beacon> beaconList;

    public Beacons(List<Beacon> beaconList) {
        this.beaconList = beaconList;
    }

    public List<Beacon> getBeaconList() {
        return beaconList;
    }
}
