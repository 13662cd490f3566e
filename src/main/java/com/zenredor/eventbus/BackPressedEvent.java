/*
 * Event class with no fields; being posted is its whole message.
 */
package com.zenredor.eventbus;

public class BackPressedEvent {
}
