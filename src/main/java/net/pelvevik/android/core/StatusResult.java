package net.pelvevik.android.core;

/**
 * A class encapsulating status information; used to provide information about the current status
 * of the SDK
 */
public final class StatusResult {

    private final int code;
    private final boolean enabled;
    private final boolean ready;

    public StatusResult(int code, boolean enabled, boolean ready) {
        this.code = code;
        this.enabled = enabled;
        this.ready = ready;
    }

    /**
     * Indicates the state of the SDK. Use this value
     * in order to check the current status of the SDK
     *
     * @return the SDK status code
     *
     */
    public int getCode() {
        return code;
    }

    /**
     * Indicates whether the SDK is enabled
     *
     * @return true if enabled
     *
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Indicates whether the SDK is ready to be used at the moment
     *
     * @return true provided the SDK is ready to be used
     *
     */
    public boolean isReady() {
        return ready;
    }
}
