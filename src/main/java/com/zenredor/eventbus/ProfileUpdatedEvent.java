/*
 * Carries no fields; any meaning comes from the class itself.
 */
package com.zenredor.eventbus;

public class ProfileUpdatedEvent {
}
