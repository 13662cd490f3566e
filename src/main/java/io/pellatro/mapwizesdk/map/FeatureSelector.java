/*
 * Picks one polygon feature from a collection and reports its "_id" to a listener. The choice
 * depends on the visible bounds, a location with a floor, and the zoom. Each call to select
 * cancels the task still pending and queues a new SelectionTask on a single background thread. The
 * task reads and writes the shared volatile selectedFeature, and calls the listener on that thread
 * only when the chosen id changes, or with null when the selection is cleared.
 */
package io.pellatro.mapwizesdk.map;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.utils.GeometryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class FeatureSelector {
    interface SelectionListener {
        void onIdSelected(String id);
    }

    /**
     * One selection pass: keep the zoom-eligible polygons, keep the current choice if it still
     * applies, then prefer a feature whose bounding box meets the bounds over one that contains
     * the location.
     */
    class SelectionTask implements Runnable {
        FeatureCollection features;
        LatLngBounds bounds;
        LatLngFloor floor;
        Double zoom;
        SelectionListener listener;

        SelectionTask(FeatureCollection features, LatLngBounds bounds, LatLngFloor location, Double zoom, SelectionListener listener) {
            this.features = features;
            this.bounds = bounds;
            this.floor = location;
            this.zoom = zoom;
            this.listener = listener;
        }

        @Override
        public void run() {

            // Remove symbols from the list
            List<Feature> filteredFeatures = new ArrayList<>();
            // Point features are dropped. A polygon with "entering-zoom" stays only when that
            // value is below zoom, so 17 is dropped at zoom 16.5 and kept at zoom 18. A polygon
            // without it stays only at zoom 15 or more.
            for (int i = 0; i< features.features().size(); i++) {
                Feature feature = features.features().get(i);
                if (!(feature.geometry() instanceof Point)) {
                    if (feature.hasNonNullValueForProperty("entering-zoom") && feature.getNumberProperty("entering-zoom").doubleValue() >= zoom) {
                        continue;
                    }
                    if (!feature.hasNonNullValueForProperty("entering-zoom") && zoom < 15) {
                        continue;
                    }
                    filteredFeatures.add(feature);
                }
            }

            // With no candidates, a previous selection is cleared and null is reported once; with
            // none, nothing is reported.
            if (filteredFeatures.size() == 0) {
                if (selectedFeature != null) {
                    selectedFeature = null;
                    listener.onIdSelected(null);
                }
                return;
            }


            // These checks let cancel(true) from select stop a stale pass before it changes the
            // selection or notifies.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            // Check the current selected feature
            if (selectedFeature != null) {

                // The selection is kept only if its "_id" is still among the candidates and the
                // location lies inside its polygon.
                boolean found = false;
                for (Feature feature : filteredFeatures) {
                    if (selectedFeature.hasNonNullValueForProperty("_id") && feature.hasNonNullValueForProperty("_id")) {
                        if (selectedFeature.getStringProperty("_id").equals(feature.getStringProperty("_id"))) {
                            found = true;
                        }
                    }
                }
                if (found) {
                    // The cast relies on the selected feature always being one of the non-Point
                    // candidates kept earlier.
                    Polygon polygon = (Polygon) selectedFeature.geometry();

                    List<LatLng> coordinates = toLatLngs(polygon);

                    if (GeometryUtils.pointInside(floor, coordinates)) {
                        return;
                    }
                }
            }

            if (Thread.currentThread().isInterrupted()) {
                return;
            }


            List<Feature> intersectFeatures = new ArrayList<>();
            List<Feature> insideFeatures = new ArrayList<>();


            // Builds two lists in collection order: features whose bounding box intersects bounds,
            // and features whose polygon contains the location.
            for (int i = 0; i< filteredFeatures.size(); i++) {
                LatLngBounds featureBounds;
                Feature feature = filteredFeatures.get(i);
                if (feature.geometry() instanceof Point) {
                    continue;
                }
                Polygon polygon = (Polygon) feature.geometry();

                // A feature with no geometry ends the whole pass, leaving the selection unchanged.
                if (polygon == null) {
                    return;
                }

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                // Only the outer ring (index 0) is used, so holes are ignored.
                List<Point> points = polygon.coordinates().get(0);
                List<LatLng> locationList = new ArrayList<>();
                for (Point point : points) {
                    locationList.add(new LatLng(point.latitude(), point.longitude()));
                }

                featureBounds = new LatLngBounds.Builder().includes(locationList).build();

                if (bounds.intersect(featureBounds) != null) {
                    intersectFeatures.add(feature);
                }

                List<LatLng> coordinates = toLatLngs(polygon);

                if (GeometryUtils.pointInside(floor, coordinates)) {
                    insideFeatures.add(feature);
                }
            }

            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // Find a space that intersects and does not contain the location
            if (intersectFeatures.size() > 0 && insideFeatures.size() == 0) {
                if (selectedFeature == null || !Objects.equals(selectedFeature.getStringProperty("_id"), intersectFeatures.get(0).getStringProperty("_id"))) {
                    selectedFeature = intersectFeatures.get(0);
                    listener.onIdSelected(selectedFeature.getStringProperty("_id"));
                }
                return;
            }
            //Find a space that contains the location
            if (insideFeatures.size() > 0) {
                if (selectedFeature == null || !Objects.equals(selectedFeature.getStringProperty("_id"), insideFeatures.get(0).getStringProperty("_id"))) {
                    selectedFeature = insideFeatures.get(0);
                    listener.onIdSelected(selectedFeature.getStringProperty("_id"));
                }
                return;
            }

            // If selected feature has to be changed
            if (selectedFeature != null) {
                selectedFeature = null;
                listener.onIdSelected(null);
            }
        }
    }

    /**
     * A single thread runs the tasks one at a time, in the order they were submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written on the executor thread and reset by clearSelection from the caller's thread.
     */
    private volatile Feature selectedFeature;
    private Future pendingTask;

    void select(FeatureCollection features, LatLngBounds bounds, LatLngFloor floor, Double zoom, SelectionListener listener) {
        if (pendingTask != null) {
            // Interrupting only stops a running task at its interrupt checks; a task still queued
            // never runs.
            pendingTask.cancel(true);
        }
        pendingTask = executor.submit(new SelectionTask(features, bounds, floor, zoom, listener));
    }

    /**
     * Resets without notifying, so the next pass reports even a feature with the same id as
     * before.
     */
    void clearSelection() {
        selectedFeature = null;
    }

    /**
     * Converts the outer ring to LatLng for GeometryUtils.pointInside, keeping latitude and
     * longitude in that order.
     */
    private List<LatLng> toLatLngs(Polygon polygon) {
        List<Point> coordinates = polygon.coordinates().get(0);
        List<LatLng> latLngs = new ArrayList<>();
        for (Point point: coordinates) {
            latLngs.add(new LatLng(point.latitude(), point.longitude()));
        }
        return latLngs;
    }
}
