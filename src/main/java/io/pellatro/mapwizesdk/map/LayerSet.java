/*
 * Holds map sources and style layers built from plain specs. LayerLoader produces SourceSpec and
 * LayerSpec data wrapped in a LayerSpecBundle. Its build method turns each raster or GeoJSON
 * source spec into a RasterSource or GeoJsonSource, and each layer spec into one or three Mapbox
 * layers. commonSourceIds compares two built sets by source id.
 */
package io.pellatro.mapwizesdk.map;

import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.style.sources.TileSet;

import java.util.ArrayList;
import java.util.List;

import static com.mapbox.mapboxsdk.style.expressions.Expression.has;

class LayerSet {

    /**
     * Marker interfaces; build dispatches on the concrete class with instanceof and skips any
     * other implementation.
     */
    interface SourceSpec {}

    /**
     * geoJson is the GeoJSON text the source is created with; LayerLoader fills it from the
     * layer's features.
     */
    static class GeoJsonSpec implements SourceSpec {
        String geoJson;
        String sourceId;

        GeoJsonSpec(String sourceId, String geoJson) {
            this.sourceId = sourceId;
            this.geoJson = geoJson;
        }
    }

    static class RasterSourceSpec implements SourceSpec {
        String sourceId;
        TileSet tileSet;
        int tileSize;

        RasterSourceSpec(String sourceId, TileSet tileSet, int tileSize) {
            this.sourceId = sourceId;
            this.tileSet = tileSet;
            this.tileSize = tileSize;
        }
    }

    interface LayerSpec {}

    /**
     * One fill spec becomes three layers on the same source, and the fill color expression feeds
     * both the fill layer and the extrusion layer.
     */
    static class FillStyleSpec implements LayerSpec {
        String layerId;
        Expression fillColor;
        Expression fillOpacity;
        Expression strokeColor;
        Expression strokeOpacity;
        /**
         * A null zoom bound leaves that layer's default range in place.
         */
        Float minZoom;
        Float maxZoom;

        FillStyleSpec(Expression fillColor, Expression fillOpacity, Expression strokeColor, Expression strokeOpacity, String layerId, Float minZoom, Float maxZoom) {
            this.fillColor = fillColor;
            this.fillOpacity = fillOpacity;
            this.strokeColor = strokeColor;
            this.strokeOpacity = strokeOpacity;
            this.layerId = layerId;
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
        }
    }

    static class RasterLayerSpec implements LayerSpec {
        String sourceId;
        Float minZoom;
        Float maxZoom;

        RasterLayerSpec(String sourceId, Float minZoom, Float maxZoom) {
            this.sourceId = sourceId;
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
        }
    }

    static class LayerSpecBundle {

        List<SourceSpec> sourceSpecs;
        List<LayerSpec> layerSpecs;

        public LayerSpecBundle(List<SourceSpec> sourceSpecs, List<LayerSpec> layerSpecs) {
            this.sourceSpecs = sourceSpecs;
            this.layerSpecs = layerSpecs;
        }

        /**
         * Creates new Mapbox objects on each call, with sources in spec order. A raster spec adds
         * one layer named after its source. A fill spec for id "floors" adds "fill-floors",
         * "fillExtrusion-floors" and "line-floors", in that order.
         */
        LayerSet build() {
            List<Source> sources = new ArrayList<>();
            List<Layer> layers = new ArrayList<>();

            for (SourceSpec spec : sourceSpecs) {
                if (spec instanceof RasterSourceSpec) {
                    RasterSourceSpec rasterSpec = (RasterSourceSpec) spec;
                    sources.add(new RasterSource(
                        rasterSpec.sourceId,
                        rasterSpec.tileSet,
                        rasterSpec.tileSize
                    ));
                } else if (spec instanceof GeoJsonSpec) {
                    GeoJsonSpec geoJsonSpec = (GeoJsonSpec) spec;
                    sources.add(new GeoJsonSource(geoJsonSpec.sourceId, geoJsonSpec.geoJson));
                }
            }

            for (LayerSpec spec : layerSpecs) {
                if (spec instanceof RasterLayerSpec) {
                    RasterLayerSpec rasterSpec = (RasterLayerSpec) spec;
                    RasterLayer layer = new RasterLayer(rasterSpec.sourceId, rasterSpec.sourceId);
                    if (rasterSpec.minZoom != null) {
                        layer.setMinZoom(rasterSpec.minZoom);
                    }
                    if (rasterSpec.maxZoom != null) {
                        layer.setMaxZoom(rasterSpec.maxZoom);
                    }
                    layers.add(layer);
                } else if (spec instanceof FillStyleSpec) {
                    FillStyleSpec fillStyleSpec = (FillStyleSpec) spec;
                    FillLayer fillLayer = new FillLayer("fill-" + fillStyleSpec.layerId, fillStyleSpec.layerId);

                    fillLayer.setProperties(
                            PropertyFactory.fillColor(fillStyleSpec.fillColor),
                            PropertyFactory.fillOpacity(fillStyleSpec.fillOpacity)
                    );
                    if (fillStyleSpec.minZoom != null) {
                        fillLayer.setMinZoom(fillStyleSpec.minZoom);
                    }
                    if (fillStyleSpec.maxZoom != null) {
                        fillLayer.setMaxZoom(fillStyleSpec.maxZoom);
                    }
                    layers.add(fillLayer);


                    FillExtrusionLayer fillExtrusionLayer = new FillExtrusionLayer(
                            "fillExtrusion-" + fillStyleSpec.layerId, fillStyleSpec.layerId);

                    // Only features with a "height" property are extruded, and that property sets
                    // the extrusion height; the unfiltered fill layer still draws those features
                    // flat as well.
                    fillExtrusionLayer.setFilter(
                            has("height")
                    );

                    fillExtrusionLayer.setProperties(
                            PropertyFactory.fillExtrusionColor(fillStyleSpec.fillColor),
                            PropertyFactory.fillExtrusionOpacity(1.0f),
                            PropertyFactory.fillExtrusionHeight(Expression.get("height"))
                    );
                    if (fillStyleSpec.minZoom != null) {
                        fillExtrusionLayer.setMinZoom(fillStyleSpec.minZoom);
                    }
                    if (fillStyleSpec.maxZoom != null) {
                        fillExtrusionLayer.setMaxZoom(fillStyleSpec.maxZoom);
                    }
                    layers.add(fillExtrusionLayer);



                    // The outline uses the stroke expressions, so a class with no stroke color
                    // gets line opacity 0.
                    LineLayer lineLayer = new LineLayer("line-" + fillStyleSpec.layerId, fillStyleSpec.layerId);
                    lineLayer.setProperties(
                            PropertyFactory.lineColor(fillStyleSpec.strokeColor),
                        PropertyFactory.lineOpacity(fillStyleSpec.strokeOpacity)
                    );
                    if (fillStyleSpec.minZoom != null) {
                        lineLayer.setMinZoom(fillStyleSpec.minZoom);
                    }
                    if (fillStyleSpec.maxZoom != null) {
                        lineLayer.setMaxZoom(fillStyleSpec.maxZoom);
                    }
                    layers.add(lineLayer);
                }
            }

            return new LayerSet(sources, layers);
        }
    }

    List<Source> sources;
    List<Layer> layers;

    public LayerSet(List<Source> sources, List<Layer> layers) {
        this.sources = sources;
        this.layers = layers;
    }

    /**
     * Returns the ids of a's sources that also appear in b, in a's order; a null on either side
     * gives an empty list. With a = [x, y] and b = [y, z] the result is [y]; an id listed twice in
     * a appears twice.
     */
    static List<String> commonSourceIds(LayerSet a, LayerSet b) {
        List<String> ids = new ArrayList<>();
        if (a == null || b == null) {
            return ids;
        }
        for (Source sa : a.sources) {
            boolean found = false;
            for (Source sb: b.sources) {
                if (sa.getId().equals(sb.getId())) {
                    found = true;
                }
            }
            if (found) {
                ids.add(sa.getId());
            }
        }
        return ids;
    }

}
