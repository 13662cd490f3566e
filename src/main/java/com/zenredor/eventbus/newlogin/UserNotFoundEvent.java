/*
 * Has no fields; what it signals comes from its type.
 */
package com.zenredor.eventbus.newlogin;

public class UserNotFoundEvent {
}
