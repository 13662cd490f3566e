package net.pelvevik.android.core;

/**
 * Implement this interface to be told why the SDK failed to start
 */
public interface StatusCallback {
    void onStartUpFailure(String message);
}
