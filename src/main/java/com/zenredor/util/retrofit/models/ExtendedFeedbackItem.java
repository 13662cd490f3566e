/*
 * Gson-mapped, read-only feedback option with an id, a score, a label and an active flag, whose
 * getters keep the underscored field names. When their keys are missing, the numbers default to 0
 * and active defaults to false.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ExtendedFeedbackItem implements Serializable {

    @Expose
    @SerializedName("extended_feedback_id")
    private int extended_feedback_id;

    @Expose
    @SerializedName("feedback_score")
    private int feedback_score;

    @Expose
    @SerializedName("label")
    private String label;

    @Expose
    @SerializedName("active")
    private boolean active;

    public int getExtended_feedback_id() {
        return extended_feedback_id;
    }

    public int getFeedback_score() {
        return feedback_score;
    }

    public String getLabel() {
        return label;
    }

    public boolean isActive() {
        return active;
    }
}
