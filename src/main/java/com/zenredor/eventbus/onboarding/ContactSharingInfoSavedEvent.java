/*
 * Empty; ProfileContactSharingFragment closes its screen when one arrives.
 */
package com.zenredor.eventbus.onboarding;

public class ContactSharingInfoSavedEvent {
}
