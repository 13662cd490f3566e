/*
 * Carries the message PersonalMessageFragment posts on save, already trimmed of surrounding
 * whitespace.
 */
package com.zenredor.eventbus;

public class PersonalMessageSavedEvent {

    private final String personalMessage;

    public PersonalMessageSavedEvent(String personalMessage) {
        this.personalMessage = personalMessage;
    }

    public String getPersonalMessage() {
        return personalMessage;
    }
}
