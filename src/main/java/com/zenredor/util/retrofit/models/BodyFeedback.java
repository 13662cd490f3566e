/*
 * Request body that Gson writes with "feedback" and "extended_feedback_ids", with values fixed at
 * construction because there are no setters.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BodyFeedback {

    @SerializedName("feedback")
    @Expose
    private int feedback;

    @SerializedName("extended_feedback_ids")
    @Expose
    private List<Integer> extendedFeedbackIds;

    @SerializedName("feedback_message")
    @Expose
    private String feedbackMessage;

    /**
     * Keeps the caller's list reference itself, so changes to that list before serialization show
     * up in the body.
     */
    public BodyFeedback(int feedback, List<Integer> extendedFeedbackIds) {
        this.feedback = feedback;
        this.extendedFeedbackIds = extendedFeedbackIds;
    }

    public int getFeedback() {
        return feedback;
    }

    public List<Integer> getExtendedFeedbackIds() {
        return extendedFeedbackIds;
    }
}
