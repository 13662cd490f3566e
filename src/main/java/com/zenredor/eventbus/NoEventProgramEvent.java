/*
 * Fieldless, so its type is the only information it conveys.
 */
package com.zenredor.eventbus;

public class NoEventProgramEvent {
}
