/*
 * Checked exception that keeps a message and the cause it wraps.
 */
package io.pellatro.mapwizesdk.api;

public class OfflineException extends Exception {

    public OfflineException(String message, Throwable cause) {
        super(message, cause);
    }
}
