/*
 * Fieldless event class; its type is the only information it gives.
 */
package com.zenredor.eventbus;

public class ColorChangedEvent {
}
