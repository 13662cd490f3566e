/*
 * Has no state; only the class identifies what it signals.
 */
package com.zenredor.eventbus;

public class SessionChangedEvent {
}
