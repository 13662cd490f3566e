/*
 * Holds no data; its class is the whole message.
 */
package com.zenredor.eventbus;

public class FinishAllEvent {
}
