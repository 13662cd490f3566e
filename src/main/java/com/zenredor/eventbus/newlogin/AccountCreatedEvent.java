/*
 * Fieldless class; its type is the full content of the event.
 */
package com.zenredor.eventbus.newlogin;

public class AccountCreatedEvent {
}
