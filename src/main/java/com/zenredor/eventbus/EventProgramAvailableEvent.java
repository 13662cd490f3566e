/*
 * An empty class: receivers tell it apart by its type alone.
 */
package com.zenredor.eventbus;

public class EventProgramAvailableEvent {
}
