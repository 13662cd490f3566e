/*
 * No state at all; receivers can act only on its class.
 */
package com.zenredor.eventbus;

public class ObsoleteTokenEvent {
}
