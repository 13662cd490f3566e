/*
 * Lists four event kinds: accelerometer, rotation vector, step and poll.
 */
package net.pelvevik.android.core.events;

public enum EventType {
    ACCELEROMETER,
    ROTATION_VECTOR,
    STEP,
    POLL
}
