/*
 * Declares no fields or methods, so an instance carries no data.
 */
package com.zenredor.eventbus.userfeed;

public class FeedLoadedEvent {
}
