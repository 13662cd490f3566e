package net.pelvevik.android.core;

/**
 * Data stored locally and uploaded in batches, identified by its sequence number
 */
public interface PositionData {
    int getSequenceNumber();
}
