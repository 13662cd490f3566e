/*
 * Carries a list of metadata value strings; the constructor keeps the list it is given and
 * getMetadataValues returns that same object, so changes made through it are shared.
 */
package com.zenredor.eventbus.onboarding;

import java.util.ArrayList;

public class UserMetadataValuesLoadedEvent {

    private final ArrayList<String> metadataValues;

    public UserMetadataValuesLoadedEvent(ArrayList<String> metadataValues) {
        this.metadataValues = metadataValues;
    }

    public ArrayList<String> getMetadataValues() {
        return metadataValues;
    }
}
