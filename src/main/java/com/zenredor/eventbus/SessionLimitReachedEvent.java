/*
 * Fieldless; instances are interchangeable, and only the type matters.
 */
package com.zenredor.eventbus;

public class SessionLimitReachedEvent {
}
