// Stand-in for the Mapbox Maps SDK's LineLayer: a line layer held in memory; unset properties read as the style-spec defaults.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class LineLayer extends Layer {

    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public void setFilter(Expression filter) {
        this.filter = filter;
    }

    public PropertyValue<String> getLineCap() {
        return getProperty("line-cap", "butt");
    }

    public PropertyValue<String> getLineJoin() {
        return getProperty("line-join", "miter");
    }

    public PropertyValue<Float> getLineMiterLimit() {
        return getProperty("line-miter-limit", 2f);
    }

    public PropertyValue<Float> getLineRoundLimit() {
        return getProperty("line-round-limit", 1.05f);
    }

    public PropertyValue<Float> getLineOpacity() {
        return getProperty("line-opacity", 1f);
    }

    public PropertyValue<String> getLineColor() {
        return getProperty("line-color", "rgba(0, 0, 0, 1)");
    }

    public PropertyValue<Float> getLineWidth() {
        return getProperty("line-width", 1f);
    }

    public PropertyValue<Float> getLineBlur() {
        return getProperty("line-blur", 0f);
    }

    public PropertyValue<Float[]> getLineDasharray() {
        return getProperty("line-dasharray", null);
    }
}
