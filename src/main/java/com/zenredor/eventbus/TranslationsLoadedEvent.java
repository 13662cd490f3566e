/*
 * An empty class, recognised by receivers through its type alone.
 */
package com.zenredor.eventbus;

public class TranslationsLoadedEvent {
}
