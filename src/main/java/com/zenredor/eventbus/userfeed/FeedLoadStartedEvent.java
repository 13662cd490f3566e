/*
 * Has no fields or methods; an instance holds no data.
 */
package com.zenredor.eventbus.userfeed;

public class FeedLoadStartedEvent {
}
