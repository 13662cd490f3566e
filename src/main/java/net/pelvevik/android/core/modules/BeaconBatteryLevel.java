/*
 * Battery reading for one label. The label is fixed at construction; level and timestamp are set
 * later and print as 0 until then. toString joins the three with separators from the decode
 * helpers.
 */
package net.pelvevik.android.core.modules;

public final class BeaconBatteryLevel {
    private final String label;
    private int level;
    private long timestamp;

    public BeaconBatteryLevel(String label) {
        this.label = label;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String toString() {
        return label + BeaconLastSeen.decode("") + level + Surface.decode("") + timestamp;
    }

}
