/*
 * Event with no data; subscribers only learn that it was posted.
 */
package com.zenredor.eventbus;

public class CommunitiesLoadedEvent {
}
