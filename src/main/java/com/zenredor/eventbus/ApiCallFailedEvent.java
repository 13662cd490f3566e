/*
 * Event carrying the tag of a failed request, so subscribers can match their call.
 */
package com.zenredor.eventbus;

public class ApiCallFailedEvent {

    private final String tag;

    public ApiCallFailedEvent(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
