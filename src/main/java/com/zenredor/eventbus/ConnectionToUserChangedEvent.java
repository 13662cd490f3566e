/*
 * Empty event type; nothing travels with it except its class.
 */
package com.zenredor.eventbus;

public class ConnectionToUserChangedEvent {
}
