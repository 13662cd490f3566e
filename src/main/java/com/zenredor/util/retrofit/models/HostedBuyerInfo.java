/*
 * Gson-mapped holder for a mode string and a phase string, with boolean checks that classify the
 * phase by substring match.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class HostedBuyerInfo {

    @SerializedName("mode")
    @Expose
    private String mode;

    @SerializedName("phase")
    @Expose
    private String phase;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public boolean isPrePhase() {
        return phase != null ? phase.contains("pre-") : false;
    }

    public boolean isClosedPhase() {
        return phase != null ? phase.contains("closed-") : false;
    }

    /**
     * Any phase that matches here also contains "closed-", so isClosedPhase returns true as well.
     */
    public boolean isClosedScheduledPhase() {
        return phase != null ? phase.contains("closed-scheduled") : false;
    }

    /**
     * This is a substring match, not a prefix match: a phase like "pre-open" is true here and in
     * isPrePhase, while a null phase gives false.
     */
    public boolean isOpenPhase() {
        return phase != null ? phase.contains("open") : false;
    }
}
