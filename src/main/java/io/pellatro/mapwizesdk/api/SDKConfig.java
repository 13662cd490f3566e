/*
 * Immutable holder of a single whiteLabel flag set in the constructor.
 */
package io.pellatro.mapwizesdk.api;

public class SDKConfig {

    private boolean whiteLabel;

    public SDKConfig(boolean whiteLabel) {
        this.whiteLabel = whiteLabel;
    }

    public boolean isWhiteLabel() {
        return whiteLabel;
    }
}
