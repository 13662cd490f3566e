// Stand-in for the Mapbox Maps SDK's MapboxMap: camera, style and listeners in memory; queries hit-test GeoJSON features with plain geometry math.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.turf.TurfJoins;
import com.mapbox.turf.TurfMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MapboxMap {

    private static final float HIT_RADIUS_DP = 16;

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Projection projection = new Projection(this);
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent(this);
    private final List<OnCameraIdleListener> cameraIdleListeners = new ArrayList<>();
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> mapLongClickListeners = new ArrayList<>();
    private final Runnable cameraIdle = () -> {
        for (OnCameraIdleListener listener : new ArrayList<>(cameraIdleListeners)) {
            listener.onCameraIdle();
        }
    };
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private Style style;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setStyle(String uri, final Style.OnStyleLoaded callback) {
        // Nothing is read from the URI in this stub. The style starts with no sources, layers or
        // images and is marked loaded on the next main-looper turn, whereas the SDK loads all of
        // these from the style document.
        final Style loading = new Style(uri);
        style = loading;
        handler.post(() -> {
            if (style == loading && !mapView.isDestroyed()) {
                loading.fullyLoaded = true;
                if (callback != null) {
                    callback.onStyleLoaded(loading);
                }
            }
        });
    }

    public Style getStyle() {
        return style != null && style.fullyLoaded ? style : null;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    public void moveCamera(CameraUpdate update) {
        jumpTo(update.getCameraPosition(this));
        handler.removeCallbacks(cameraIdle);
        handler.post(cameraIdle);
    }

    /** Moves at once; the camera counts as idle when the animation time is over. */
    public void animateCamera(CameraUpdate update, int durationMs) {
        jumpTo(update.getCameraPosition(this));
        handler.removeCallbacks(cameraIdle);
        handler.postDelayed(cameraIdle, durationMs);
    }

    private void jumpTo(CameraPosition position) {
        CameraPosition current = cameraPosition;
        cameraPosition = new CameraPosition(
                position.target != null ? position.target : current.target,
                position.zoom >= 0 ? Math.min(25.5, position.zoom) : current.zoom,
                position.tilt >= 0 ? position.tilt : current.tilt,
                position.bearing >= 0 ? position.bearing : current.bearing);
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.add(listener);
    }

    void onClick(PointF point, boolean longClick) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (Object listener : new ArrayList<Object>(longClick ? mapLongClickListeners : mapClickListeners)) {
            boolean consumed = longClick ? ((OnMapLongClickListener) listener).onMapLongClick(latLng)
                    : ((OnMapClickListener) listener).onMapClick(latLng);
            if (consumed) {
                return;
            }
        }
    }

    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        return queryRenderedFeatures(coordinates, null, layerIds);
    }

    /** Features of the named (or all) layers' GeoJSON sources under the point, topmost layer first. */
    public List<Feature> queryRenderedFeatures(PointF coordinates, Expression filter, String... layerIds) {
        List<Feature> result = new ArrayList<>();
        Style current = getStyle();
        if (current == null) {
            return result;
        }
        List<String> wanted = layerIds == null ? new ArrayList<String>() : Arrays.asList(layerIds);
        List<Layer> layers = current.getLayers();
        double zoom = cameraPosition.zoom;
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            Source source = current.getSource(layer.getSourceId());
            if ((!wanted.isEmpty() && !wanted.contains(layer.getId())) || !(source instanceof GeoJsonSource)
                    || zoom < layer.getMinZoom() || zoom >= layer.getMaxZoom()) {
                continue;
            }
            boolean area = layer instanceof FillLayer || layer instanceof FillExtrusionLayer;
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(null)) {
                if (passes(layer.getFilter(), feature, zoom) && passes(filter, feature, zoom)
                        && hits(feature.geometry(), coordinates, area)) {
                    result.add(feature);
                }
            }
        }
        return result;
    }

    private static boolean passes(Expression filter, Feature feature, double zoom) {
        return filter == null || Boolean.TRUE.equals(filter.evaluate(feature, zoom));
    }

    private boolean hits(Geometry geometry, PointF point, boolean area) {
        if (geometry == null) {
            return false;
        }
        LatLng latLng = projection.fromScreenLocation(point);
        Point at = Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude());
        if (area && geometry instanceof Polygon) {
            return TurfJoins.inside(at, (Polygon) geometry);
        }
        if (area && geometry instanceof MultiPolygon) {
            return TurfJoins.inside(at, (MultiPolygon) geometry);
        }
        // Points and lines count as hit within a fixed 16 dp of the tap here. The SDK instead
        // tests each feature against what its layer actually draws, such as circle radius, line
        // width or icon size.
        float radius = HIT_RADIUS_DP * pixelRatio();
        List<Point> points = coordinates(geometry);
        boolean line = !geometry.type().endsWith("Point");
        PointF previous = null;
        for (Point p : points) {
            PointF screen = projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
            if (Math.hypot(screen.x - point.x, screen.y - point.y) <= radius
                    || (line && previous != null && segmentDistance(point, previous, screen) <= radius)) {
                return true;
            }
            previous = screen;
        }
        return false;
    }

    private static List<Point> coordinates(Geometry geometry) {
        return TurfMeta.coordAll(Feature.fromGeometry(geometry), false);
    }

    private static double segmentDistance(PointF p, PointF a, PointF b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSquared));
        return Math.hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy));
    }

    float width() {
        return mapView.getWidth();
    }

    float height() {
        return mapView.getHeight();
    }

    float pixelRatio() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    void onStart() {
        locationComponent.onStart();
    }

    void onStop() {
        locationComponent.onStop();
    }

    void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        locationComponent.onStop();
    }

    public interface OnCameraIdleListener {

        void onCameraIdle();
    }

    public interface OnMapClickListener {

        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {

        boolean onMapLongClick(LatLng point);
    }
}
