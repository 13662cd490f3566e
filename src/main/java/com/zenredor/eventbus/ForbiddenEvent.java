/*
 * Carries nothing beyond its type, which is what receivers match on.
 */
package com.zenredor.eventbus;

public class ForbiddenEvent {
}
