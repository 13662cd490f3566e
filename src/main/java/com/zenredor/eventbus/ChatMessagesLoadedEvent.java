/*
 * Empty event type; subscribers react to its arrival alone.
 */
package com.zenredor.eventbus;

public class ChatMessagesLoadedEvent {
}
