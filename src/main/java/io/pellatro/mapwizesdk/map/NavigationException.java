package io.pellatro.mapwizesdk.map;

/**
 * Navigation cannot start: the user's indoor location (with its floor) is unknown.
 */
public class NavigationException extends Exception {

    public NavigationException() {
        super("Navigation needs the user location with a floor");
    }
}
