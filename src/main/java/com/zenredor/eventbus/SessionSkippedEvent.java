/*
 * Holds nothing, so every instance means the same thing.
 */
package com.zenredor.eventbus;

public class SessionSkippedEvent {
}
