// Stand-in for the Mapbox Maps SDK's TileSet: the TileJSON description of a tiled source.
package com.mapbox.mapboxsdk.style.sources;

import java.util.Arrays;

public class TileSet {

    private final String tilejson;
    private final String[] tiles;
    private float minZoom;
    /**
     * Defaults to 22 here; the SDK's TileSet leaves max zoom unset until setMaxZoom.
     */
    private float maxZoom = 22;
    private Float[] bounds;

    public TileSet(String tilejson, String... tiles) {
        this.tilejson = tilejson;
        this.tiles = tiles;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setBounds(Float... bounds) {
        this.bounds = bounds;
    }

    @Override
    public String toString() {
        return "TileSet " + tilejson + " " + Arrays.toString(tiles) + " z" + minZoom + "-" + maxZoom + " " + Arrays.toString(bounds);
    }
}
