/*
 * Mutable snapshot holding the latest Bluetooth time and lists of BeaconLastSeen and
 * BeaconBatteryLevel entries; it also has a static decode helper used for separators. The setters
 * store the given list references directly, so later changes to those lists show through the
 * getters. The lists are null and latestBt is 0 until they are set.
 */
package net.pelvevik.android.core.modules;

import java.util.List;

public final class MonitoringInfo {
    private long latestBt;
    private List<BeaconLastSeen> beaconsLastSeen;
    private List<BeaconBatteryLevel> beaconBatteryLevels;

    public static String text(Object o) { return decode(o); }

    /**
     * Uses the same back-to-front alternating XOR as EventTask.decode, with 91 for the last index
     * and 122 for the one before it.
     */
    public static String decode(Object o) {
        String str = (String) o;
        char[] out = new char[str.length()];
        int v = out.length - 1;
        while (v >= 0) {
            out[v] = (char) (str.charAt(v) ^ 91);
            v -= 1;

            if (v < 0) {
                break;
            } else {
                out[v] = (char) (str.charAt(v) ^ 122);
            }
            v -= 1;
        }
        return new String(out);
    }

    public long getLatestBt() {
        return this.latestBt;
    }

    public List<BeaconLastSeen> getBeaconsLastSeen() {
        return this.beaconsLastSeen;
    }

    public List<BeaconBatteryLevel> getBeaconBatteryLevels() {
        return this.beaconBatteryLevels;
    }

    public void setLatestBt(long latestBt) {
        this.latestBt = latestBt;
    }

    public void setBeaconsLastSeen(List<BeaconLastSeen> beaconsLastSeen) {
        this.beaconsLastSeen = beaconsLastSeen;
    }

    public void setBeaconBatteryLevels(List<BeaconBatteryLevel> beaconBatteryLevels) {
        this.beaconBatteryLevels = beaconBatteryLevels;
    }

}
