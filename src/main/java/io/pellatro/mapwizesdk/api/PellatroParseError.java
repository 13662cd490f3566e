package io.pellatro.mapwizesdk.api;

/**
 * A server answer that could not be parsed.
 */
public class PellatroParseError extends Exception {

    public PellatroParseError(String message, Throwable cause) {
        super(message, cause);
    }
}
