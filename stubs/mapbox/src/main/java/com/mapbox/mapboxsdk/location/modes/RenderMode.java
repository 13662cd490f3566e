// Stand-in for the Mapbox Maps SDK's RenderMode: how the user location is drawn.
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {

    public static final int NORMAL = 18;

    public static final int COMPASS = 4;
}
