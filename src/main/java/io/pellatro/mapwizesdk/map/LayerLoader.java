/*
 * Converts API layer descriptions into source and layer specs on one background thread and hands
 * the result to a callback. Each load call cancels the previous task by interrupting it, and the
 * task checks the interrupt flag before and after conversion, so a run cancelled before either
 * check does not report. Tiles layers become a raster source plus a raster layer, preferring tiles
 * stored under the app's files directory. GeoJSON layers become a GeoJSON source plus a fill style
 * whose colors and opacities are chosen per feature by its "class" property. The callback is
 * invoked on the executor thread, not the caller's.
 */
package io.pellatro.mapwizesdk.map;

import android.content.Context;
import android.graphics.Color;

import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.sources.TileSet;

import io.pellatro.mapwizesdk.api.Layer;
import io.pellatro.mapwizesdk.api.StyleClass;
import io.pellatro.mapwizesdk.api.StyleSheet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;

class LayerLoader {

    /**
     * Future of the latest submission; only this one is cancelled by the next load.
     */
    private Future loadTask;
    private ExecutorService executor;
    private Context context;

    LayerLoader(Context context) {
        this.context = context;
        // A single thread runs tasks in submission order, so at most one conversion runs at a
        // time.
        executor = Executors.newSingleThreadExecutor();
    }

    interface LayerLoadCallback {
        void onLayersLoaded(LayerSet.LayerSpecBundle bundles);
    }

    /**
     * Holds its own layer list and callback, so a later load cannot change what an earlier task
     * reports.
     */
    class LoadTask implements Runnable {

        private List<Layer> layers;
        LayerLoadCallback callback;

        LoadTask(List<Layer> layerList, LayerLoadCallback layerLoadCallback) {
            layers = layerList;
            callback = layerLoadCallback;
        }

        /**
         * Future.cancel(true) interrupts the running thread, and this flag is what the task polls;
         * a task cancelled while still queued never starts.
         */
        private boolean isCancelled() {
            return Thread.currentThread().isInterrupted();
        }


        @Override
        public void run() {
            try {
                List<LayerSet.SourceSpec> sourceSpecs = new ArrayList<>();
                List<LayerSet.LayerSpec> layerSpecs = new ArrayList<>();

                if (isCancelled()) { return; }

                for (Layer layer : layers) {
                    // Layer types other than "Tiles" and "GeoJSON" are skipped. Each accepted
                    // layer adds one source spec and one layer spec under the same id. A layer
                    // that fails to convert is skipped.
                    try {
                        if (layer.getType().equals("Tiles")) {
                            LayerSet.SourceSpec sourceSpec = toRasterSourceSpec(layer);
                            LayerSet.LayerSpec layerSpec = toRasterLayerSpec(layer);
                            sourceSpecs.add(sourceSpec);
                            layerSpecs.add(layerSpec);
                        }
                        if (layer.getType().equals("GeoJSON")) {
                            LayerSet.SourceSpec sourceSpec = toGeoJsonSpec(layer);
                            LayerSet.LayerSpec layerSpec = toFillStyleSpec(layer);
                            sourceSpecs.add(sourceSpec);
                            layerSpecs.add(layerSpec);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (isCancelled()) { return; }

                if (!isCancelled()) {
                    // Specs are plain data; LayerSpecBundle.build is what turns them into Mapbox
                    // sources and layers, so none are created on this thread.
                    LayerSet.LayerSpecBundle bundle = new LayerSet.LayerSpecBundle(sourceSpecs, layerSpecs);
                    callback.onLayersLoaded(bundle);
                }



            } catch (Exception e) {
                // An exception thrown by the callback itself is also caught here and only printed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancelling a task that has already finished has no effect; loadTask then points to the new
     * submission.
     */
    void load(List<Layer> newLayers, LayerLoadCallback callback) {
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = executor.submit(new LoadTask(newLayers, callback));
    }

    /**
     * Builds four match expressions on the feature's "class" property, with one stop per style
     * class. An empty fill or stroke color maps that class to white at opacity 0, which hides it;
     * classes not listed fall back to green at opacity 1. For classes room (fill "#ff0000",
     * opacity 0.5) and wall (no fill), fill color maps room to "#ff0000" and wall to "#FFFFFF",
     * and fill opacity maps room to 0.5 and wall to 0.
     */
    private LayerSet.FillStyleSpec toFillStyleSpec(Layer layer) {
        StyleSheet sheet = layer.getStyleSheet();

        // The arrays are sized to the class count and filled in step with i, so index i in all
        // four arrays belongs to the same class.
        Expression.Stop[] fillColors = new Expression.Stop[sheet.getStyleClasses().size()];
        Expression.Stop[] fillOpacities = new Expression.Stop[sheet.getStyleClasses().size()];
        Expression.Stop[] strokeColors = new Expression.Stop[sheet.getStyleClasses().size()];
        Expression.Stop[] strokeOpacities = new Expression.Stop[sheet.getStyleClasses().size()];

        int i = 0;
        for (StyleClass styleClass : sheet.getStyleClasses()) {
            // A null color string throws here, and the catch in run then drops the whole layer.
            if (styleClass.getFillColor().length() > 0) {
                fillColors[i] = Expression.stop(
                    literal(styleClass.getName()),
                    literal(styleClass.getFillColor())
                );
                fillOpacities[i] = Expression.stop(
                    literal(styleClass.getName()),
                    literal(styleClass.getFillOpacity())
                );
            } else {
                fillColors[i] = Expression.stop(
                    literal(styleClass.getName()),
                    literal("#FFFFFF")
                );
                fillOpacities[i] = Expression.stop(
                    literal(styleClass.getName()),
                    literal(0f)
                );
            }

            if (styleClass.getStrokeColor().length() > 0) {
                strokeColors[i] = Expression.stop(
                    literal(styleClass.getName()),
                    literal(styleClass.getStrokeColor())
                );
                strokeOpacities[i] = Expression.stop(
                    literal(styleClass.getName()),
                    literal(styleClass.getStrokeOpacity())
                );
            } else {
                strokeColors[i] = Expression.stop(
                    literal(styleClass.getName()),
                    literal("#FFFFFF")
                );
                strokeOpacities[i] = Expression.stop(
                    literal(styleClass.getName()),
                    literal(0f)
                );
            }

            ++i;
        }



        Expression fillColor = Expression.match(
            Expression.get("class"),
            Expression.color(Color.GREEN),
            fillColors
        );
        Expression fillOpacity = Expression.match(
            Expression.get("class"),
            Expression.literal(1.0f),
            fillOpacities
        );
        Expression strokeColor = Expression.match(
                Expression.get("class"),
                Expression.color(Color.GREEN),
                strokeColors
        );
        Expression strokeOpacity = Expression.match(
            Expression.get("class"),
            Expression.literal(1.0f),
            strokeOpacities
        );

        return new LayerSet.FillStyleSpec(
            fillColor,
            fillOpacity,
            strokeColor,
            strokeOpacity,
            layer.getId(),
            layer.getMinZoom(),
            layer.getMaxZoom()
        );
    }


    private LayerSet.RasterSourceSpec toRasterSourceSpec(Layer layer) {
        String tilesUrlTemplate;

        if (new File(context.getFilesDir() + "/layers/" + layer.getId()).exists()) {
            tilesUrlTemplate = "file://" + context.getFilesDir() + "/layers/" + layer.getId() + "/{z}/{x}/{y}.png";
        } else {
            tilesUrlTemplate = layer.getTilesUrlTemplate();
        }

        // TileSet takes the TileJSON version string and the URL template. Bounds are given as west
        // longitude, south latitude, east longitude, north latitude, narrowed to float.
        TileSet tileSet = new TileSet("2.1.0", tilesUrlTemplate);
        float latSW = (float) layer.getBounds().getSouthWest().getLatitude();
        float latNE = (float) layer.getBounds().getNorthEast().getLatitude();
        float lngSW = (float) layer.getBounds().getSouthWest().getLongitude();
        float lngNE = (float) layer.getBounds().getNorthEast().getLongitude();
        tileSet.setBounds(lngSW, latSW, lngNE, latNE);
        // A null tile zoom limit throws on intValue, and run then drops the layer.
        tileSet.setMaxZoom(layer.getTilesMaxZoom().intValue());
        tileSet.setMinZoom(layer.getTilesMinZoom().intValue());
        return new LayerSet.RasterSourceSpec(
            layer.getId(),
            tileSet,
            256
        );
    }

    /**
     * The raster spec carries the layer id as its source id, and LayerSet.build also uses it as
     * the raster layer's id.
     */
    private LayerSet.RasterLayerSpec toRasterLayerSpec(Layer layer) {
        return new LayerSet.RasterLayerSpec(
            layer.getId(),
                layer.getMinZoom(),
                layer.getMaxZoom()
        );
    }

    private LayerSet.GeoJsonSpec toGeoJsonSpec(Layer layer) {
        return new LayerSet.GeoJsonSpec(
                layer.getId(),
                layer.getFeatures()
        );
    }

}
