/*
 * Enumerates the two supported beacon formats: iBeacon and Eddystone.
 */
package net.pelvevik.android.core.modules;

public enum BeaconType {
    IBEACON,
    EDDYSTONE
}
