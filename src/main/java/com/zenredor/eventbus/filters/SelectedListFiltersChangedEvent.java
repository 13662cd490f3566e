/*
 * Holds no data; receivers learn only that this type was sent.
 */
package com.zenredor.eventbus.filters;

public class SelectedListFiltersChangedEvent {
}
