/*
 * An empty type, so an instance says nothing beyond its class.
 */
package com.zenredor.eventbus;

public class ProfilePhoneNumberUpdatedEvent {
}
