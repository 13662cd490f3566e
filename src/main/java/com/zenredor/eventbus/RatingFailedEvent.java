/*
 * Empty class whose type alone is the signal it gives.
 */
package com.zenredor.eventbus;

public class RatingFailedEvent {
}
