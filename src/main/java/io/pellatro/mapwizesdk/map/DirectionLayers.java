/*
 * Draws routes on the map through two GeoJSON sources and three line layers. The direction source
 * feeds a wide line in a darker shade with a narrower main-color line drawn over it, and the
 * navigation source feeds a white line. The constructor adds all of them to the map's current
 * style, then snapshots each layer's line properties as defaults. The show methods replace a
 * source's GeoJSON, the clear methods swap in an empty FeatureCollection, and setDirectionOptions
 * restyles the three layers, falling back property by property to the snapshots. The map must
 * already have a style, since the constructor calls getStyle() for every addition.
 */
package io.pellatro.mapwizesdk.map;

import android.graphics.Color;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import io.pellatro.mapwizesdk.api.GeoJSONBuilder;
import io.pellatro.mapwizesdk.api.Route;
import io.pellatro.mapwizesdk.utils.ColorUtils;

import java.util.List;

import org.json.JSONException;

class DirectionLayers {

    /**
     * Sources and layers are kept so later calls can change data and paint properties without
     * looking them up by id.
     */
    private GeoJsonSource navigationSource;
    private LineLayer navigationLayer;
    private GeoJsonSource directionSource;
    private LineLayer directionLineLayer;
    private LineLayer directionDashLayer;
    private MapboxMap map;

    /**
     * Snapshots taken once at the end of the constructor and never reassigned; they are the
     * fallback values used by setDirectionOptions.
     */
    private LineOptions backgroundOptions;
    private LineOptions foregroundOptions;
    private LineOptions progressOptions;

    /**
     * mainColor must be a string Color.parseColor accepts, such as "#1a2b3c"; otherwise parseColor
     * throws IllegalArgumentException while the first layer is being configured.
     */
    DirectionLayers(MapView mapView, MapboxMap map, String mainColor) {
        this.map = map;


        directionSource = new GeoJsonSource("direction-line-layer");
        this.map.getStyle().addSource(directionSource);
        // Layer id and source id are both "direction-line-layer"; the dash layer below uses this
        // id both as its source and as the layer it is placed above.
        directionLineLayer = new LineLayer("direction-line-layer", "direction-line-layer");
        directionLineLayer.setProperties(
                PropertyFactory.lineColor(ColorUtils.darkerColor(Color.parseColor(mainColor))),
                PropertyFactory.lineWidth(6f),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND)
        );
        // Inserted below the layer with id "connector-plac-symbol-layer" so the route renders
        // under that layer.
        this.map.getStyle().addLayerBelow(directionLineLayer, "connector-plac-symbol-layer");

        // Second layer on the same source: a 4-px line in the unmodified main color over the 6-px
        // darker line, so a (6 - 4) / 2 = 1-px darker border shows on each side.
        directionDashLayer = new LineLayer("direction-dash-layer", "direction-line-layer");
        directionDashLayer.setProperties(
                PropertyFactory.lineColor(mainColor),
                PropertyFactory.lineWidth(4f),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND)
        );
        this.map.getStyle().addLayerAbove(directionDashLayer, "direction-line-layer");

        // A separate source lets the navigation line be replaced or cleared without touching the
        // direction lines.
        navigationSource = new GeoJsonSource("navigation-layer");
        this.map.getStyle().addSource(navigationSource);
        navigationLayer = new LineLayer("navigation-layer", "navigation-layer");
        navigationLayer.setProperties(
                PropertyFactory.lineColor("white"),
                PropertyFactory.lineWidth(6f),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND)
        );
        this.map.getStyle().addLayerBelow(navigationLayer, "place-symbol-layer");

        // Must run after the setProperties calls above, so the snapshots hold the width, color,
        // join and cap set here.
        backgroundOptions = readLineOptions(directionLineLayer);
        foregroundOptions = readLineOptions(directionDashLayer);
        progressOptions = readLineOptions(navigationLayer);
    }

    /**
     * Replaces all navigation features with the GeoJSON built from routes; on a JSONException the
     * trace is printed and the source keeps its previous data.
     */
    void showNavigationRoutes(List<List<LatLng>> routes) {
        try {
            navigationSource.setGeoJson(GeoJSONBuilder.getRoutes(routes));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both direction layers read this source, so one call updates the border line and the inner
     * line together.
     */
    void showDirectionRoutes(List<Route> routes) {
        try {
            directionSource.setGeoJson(GeoJSONBuilder.getRoute(routes).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty FeatureCollection hides the line while the source and layer stay in the style for
     * the next show call.
     */
    void clearNavigation() {
        navigationSource.setGeoJson("{\"type\":\"FeatureCollection\", \"features\":[]}");
    }

    /**
     * Null resets all three layers to their snapshots; otherwise each layer gets its own option
     * group, and a null group resets just that layer.
     */
    public void setDirectionOptions(DirectionOptions directionOptions) {

        if (directionOptions == null) {
            applyLineOptions(null, backgroundOptions, directionLineLayer);
            applyLineOptions(null, foregroundOptions, directionDashLayer);
            applyLineOptions(null, progressOptions, navigationLayer);
            return;
        }

        applyLineOptions(directionOptions.getBackgroundLineOptions(), backgroundOptions, directionLineLayer);
        applyLineOptions(directionOptions.getForegroundLineOptions(), foregroundOptions, directionDashLayer);
        applyLineOptions(directionOptions.getProgressLineOptions(), progressOptions, navigationLayer);
    }

    void clearDirection() {
        directionSource.setGeoJson("{\"type\":\"FeatureCollection\", \"features\":[]}");
    }

    /**
     * Reads the layer's current value for nine line properties into a new LineOptions, so the
     * result reflects whatever setProperties last applied.
     */
    public LineOptions readLineOptions(LineLayer lineLayer) {

        return new LineOptions.Builder().
                lineWidth(lineLayer.getLineWidth().value).
                lineColor(lineLayer.getLineColor().value).
                lineBlur(lineLayer.getLineBlur().value).
                lineOpacity(lineLayer.getLineOpacity().value).
                lineMiterLimit(lineLayer.getLineMiterLimit().value).
                lineRoundLimit(lineLayer.getLineRoundLimit().value).
                lineJoin(lineLayer.getLineJoin().value).
                lineCap(lineLayer.getLineCap().value).
                lineDashPattern(lineLayer.getLineDasharray().value).
                build();
    }

    /**
     * Every call sets all nine properties, so nothing from an earlier custom call survives. A null
     * field falls back to defaultOptions, not to the layer's current value: options with only
     * lineWidth 8 give width 8, with every other property taken from the snapshot.
     */
    private void applyLineOptions(LineOptions lineOptions, LineOptions defaultOptions, LineLayer lineLayer) {

        if (lineOptions != null) {
            lineLayer.setProperties(
                    PropertyFactory.lineWidth(lineOptions.getLineWidth() != null ? lineOptions.getLineWidth() : defaultOptions.getLineWidth()),
                    PropertyFactory.lineColor(lineOptions.getLineColor() != null ? lineOptions.getLineColor() : defaultOptions.getLineColor()),
                    PropertyFactory.lineBlur(lineOptions.getLineBlur() != null ? lineOptions.getLineBlur() : defaultOptions.getLineBlur()),
                    PropertyFactory.lineOpacity(lineOptions.getLineOpacity() != null ? lineOptions.getLineOpacity() : defaultOptions.getLineOpacity()),
                    PropertyFactory.lineMiterLimit(lineOptions.getLineMiterLimit() != null ? lineOptions.getLineMiterLimit() : defaultOptions.getLineMiterLimit()),
                    PropertyFactory.lineRoundLimit(lineOptions.getLineRoundLimit() != null ? lineOptions.getLineRoundLimit() : defaultOptions.getLineRoundLimit()),
                    PropertyFactory.lineJoin(lineOptions.getLineJoin() != null ? lineOptions.getLineJoin() : defaultOptions.getLineJoin()),
                    PropertyFactory.lineCap(lineOptions.getLineCap() != null ? lineOptions.getLineCap() : defaultOptions.getLineCap()),
                    PropertyFactory.lineDasharray(lineOptions.getLineDashPattern() != null ? lineOptions.getLineDashPattern() : defaultOptions.getLineDashPattern())
            );
        } else { // set to defaults
            lineLayer.setProperties(
                    PropertyFactory.lineWidth(defaultOptions.getLineWidth()),
                    PropertyFactory.lineColor(defaultOptions.getLineColor()),
                    PropertyFactory.lineBlur(defaultOptions.getLineBlur()),
                    PropertyFactory.lineOpacity(defaultOptions.getLineOpacity()),
                    PropertyFactory.lineMiterLimit(defaultOptions.getLineMiterLimit()),
                    PropertyFactory.lineRoundLimit(defaultOptions.getLineRoundLimit()),
                    PropertyFactory.lineJoin(defaultOptions.getLineJoin()),
                    PropertyFactory.lineCap(defaultOptions.getLineCap()),
                    PropertyFactory.lineDasharray(defaultOptions.getLineDashPattern())
            );
        }
    }

}
