/*
 * No data is attached; the type is the signal.
 */
package com.zenredor.eventbus.newlogin;

public class EmailNotFoundEvent {
}
