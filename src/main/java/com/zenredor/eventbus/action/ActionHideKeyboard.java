/*
 * Empty class; its type alone is what a receiver reacts to.
 */
package com.zenredor.eventbus.action;

public class ActionHideKeyboard {
}
