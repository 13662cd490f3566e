// Stand-in for the Mapbox Maps SDK's Layer: a style layer drawing a source, with its properties, filter and zoom range held in memory.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.HashMap;
import java.util.Map;

public abstract class Layer {

    private final String id;
    private final String sourceId;
    private final Map<String, Object> properties = new HashMap<>();
    Expression filter;
    private float minZoom = 0;
    private float maxZoom = 24;

    Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public Expression getFilter() {
        return filter;
    }

    /**
     * Records each name and value without the calling-thread check that the real SDK's Layer
     * makes; a repeated name keeps the last value.
     */
    public void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> property : properties) {
            this.properties.put(property.name, property.value);
        }
    }

    @SuppressWarnings("unchecked")
    <T> PropertyValue<T> getProperty(String name, T defaultValue) {
        return new PropertyValue<>(name, properties.containsKey(name) ? (T) properties.get(name) : defaultValue);
    }

    public float getMinZoom() {
        return minZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMinZoom(float zoom) {
        minZoom = zoom;
    }

    public void setMaxZoom(float zoom) {
        maxZoom = zoom;
    }
}
