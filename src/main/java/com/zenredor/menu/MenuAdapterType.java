package com.zenredor.menu;

/**
 * Which set of pages the main menu pager shows.
 */
public enum MenuAdapterType {
    REGULAR,
    HOME_FEED,
    HOSTED_BUYER
}
