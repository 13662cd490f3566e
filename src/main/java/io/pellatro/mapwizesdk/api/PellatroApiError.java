package io.pellatro.mapwizesdk.api;

/**
 * Error answered by the server (or raised locally with an HTTP status code).
 */
public class PellatroApiError extends Exception {

    private int errorCode;

    public PellatroApiError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
