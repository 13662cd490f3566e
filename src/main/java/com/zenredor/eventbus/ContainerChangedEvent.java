/*
 * Has no fields or methods, so only its type carries meaning.
 */
package com.zenredor.eventbus;

public class ContainerChangedEvent {
}
