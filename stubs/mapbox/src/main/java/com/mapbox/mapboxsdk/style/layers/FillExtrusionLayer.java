// Stand-in for the Mapbox Maps SDK's FillExtrusionLayer: a fill-extrusion layer held in memory.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class FillExtrusionLayer extends Layer {

    public FillExtrusionLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public void setFilter(Expression filter) {
        this.filter = filter;
    }
}
