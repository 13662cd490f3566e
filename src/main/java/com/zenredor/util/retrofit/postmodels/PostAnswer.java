/*
 * Holds an answer string together with the container and user IDs it belongs to. All three values
 * can be changed after construction, and the class is Serializable.
 */
package com.zenredor.util.retrofit.postmodels;

import java.io.Serializable;

public class PostAnswer implements Serializable {
    /**
     * The fields are package-private, so code in this package can also read and change them
     * directly.
     */
    long containerId;
    String answerString;
    long userId;

    public PostAnswer(long containerId, String answerString, long userId) {
        this.containerId = containerId;
        this.answerString = answerString;
        this.userId = userId;
    }

    public long getContainerId() {
        return containerId;
    }

    public void setContainerId(long containerId) {
        this.containerId = containerId;
    }

    public String getAnswerString() {
        return answerString;
    }

    public void setAnswerString(String answerString) {
        this.answerString = answerString;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
