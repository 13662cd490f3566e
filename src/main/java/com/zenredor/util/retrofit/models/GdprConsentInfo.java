package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class GdprConsentInfo {
    /**
     * Leaves both flags at 0, so hasSeenConsent returns false.
     */
    public GdprConsentInfo() {}

    /**
     * Marks the notice as seen and stores consent as 1 or 0.
     */
    public GdprConsentInfo(boolean consent_research_processing) {
        this.consent_research_processing = consent_research_processing ? 1 : 0;
        this.gdpr_notice = 1;
    }

    @SerializedName("gdpr_notice")
    @Expose
    private int gdpr_notice;

    @SerializedName("consent_research_processing")
    @Expose
    private int consent_research_processing;

    /**
     * Returns whether GDPR notice has been displayed already or not
     *
     * @return True if yes, False otherwise
     */
    public boolean hasSeenConsent() {
        return gdpr_notice > 0;
    }
}
