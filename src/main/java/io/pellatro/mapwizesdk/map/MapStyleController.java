/*
 * Owns the map style's venue, place, marker and direction-marker sources and layers, and swaps in
 * sets of extra layers built from api Layer lists. The constructor builds everything through
 * MapLayerFactory in an order that satisfies each layer's placement. After that, the setters only
 * replace source GeoJSON, and the title methods replace label expressions for a locale. loadLayers
 * passes layers to LayerLoader, whose result is posted to the main thread and handed to
 * swapLayerSet. swapLayerSet removes what the previous set does not share, adds the new layers and
 * cross-fades raster layers over 500 ms.
 */
package io.pellatro.mapwizesdk.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import io.pellatro.mapwizesdk.api.Layer;

import java.util.ArrayList;
import java.util.List;

class MapStyleController {

	private MapboxMap mapboxMap;
	private GeoJsonSource venueSource;

	private GeoJsonSource placeSource;

	private GeoJsonSource markerSymbolSource;
	private GeoJsonSource directionMarkerSource;
	private GeoJsonSource markerLineSource;

	/**
	 * Turns api Layer lists into LayerSets, which it delivers through a callback.
	 */
	private LayerLoader layerLoader;
	/**
	 * The set last passed to swapLayerSet; it stays null until the first load, which makes the
	 * first swap add everything.
	 */
	private LayerSet currentLayerSet;
	/**
	 * The running cross-fade, kept so that a new swap can cancel it.
	 */
	private ValueAnimator fadeAnimator;


	private SymbolLayer venueLayer;
	private SymbolLayer placeSymbolLayer;

	String textColor;

	/**
	 * Requires a loaded style: without one, every factory call returns null and the stored sources
	 * and layers stay null. The call order matters because layers are placed against ones created
	 * earlier, e.g. place-stroke-layer above place-fill-layer.
	 */
	MapStyleController(MapView mapView, MapboxMap mapboxMap, String textColor) {
		this.mapboxMap = mapboxMap;
		this.layerLoader = new LayerLoader(mapView.getContext());
		this.textColor = textColor;

		this.venueSource = MapLayerFactory.createVenueSource(mapboxMap);

		this.venueLayer = MapLayerFactory.createVenueLayer(mapView.getContext(), mapboxMap);

		this.placeSource = MapLayerFactory.createPlaceSymbolSource(mapboxMap);

		this.placeSymbolLayer = MapLayerFactory.createPlaceSymbolLayer(mapView.getContext(), mapboxMap);

		MapLayerFactory.createPlaceFillLayer(mapboxMap);
		MapLayerFactory.createConnectorPlaceLayer(mapboxMap);
		MapLayerFactory.createPlaceStrokeLayer(mapboxMap);
		MapLayerFactory.createVenuePolygonLayer(mapboxMap);

		this.markerSymbolSource = MapLayerFactory.createMarkerSymbolSource(mapboxMap);
		this.directionMarkerSource = MapLayerFactory.createDirectionMarkerSource(mapboxMap);
		this.markerLineSource = MapLayerFactory.createMarkerLineSource(mapboxMap);
		MapLayerFactory.createMarkerSymbolLayer(mapView.getContext(), mapboxMap, this.textColor);
		MapLayerFactory.createOneMarkerLayer(mapView.getContext(), mapboxMap, this.textColor);
		MapLayerFactory.createDirectionMarkerLayer(mapView.getContext(), mapboxMap, this.textColor);
		MapLayerFactory.createMarkerStrokeLayer(mapboxMap, this.textColor);
	}

	/**
	 * Update the venue layer with the title given as locale
	 */
	void updateVenueTitle(String locale) {
		// Replaces the label chain with the override title, then title_<locale>, then title. With
		// locale fr, a venue that has title_fr shows it; otherwise it shows its plain title.
		venueLayer.setProperties(
				PropertyFactory.textField(
					Expression.coalesce(
							Expression.get(PellatroConstants.overridePropertyKey("title_")),
							Expression.get("title_" + locale),
							Expression.get("title")
					)
				)
		);
	}

	/**
	 * Set the markers from the given featureCollection
	 */
	void setMarkerFeatures(FeatureCollection markerFeatures) {
		markerSymbolSource.setGeoJson(markerFeatures);
	}

	/**
	 * Set the places from the given featureCollection
	 */
	void setPlaceFeatures(FeatureCollection placeFeatures) {
		placeSource.setGeoJson(placeFeatures);
	}

	/**
	 * Set the venues from the given featureCollection
	 */
	void setVenueFeatures(FeatureCollection venueFeatures) {
		venueSource.setGeoJson(venueFeatures);
	}

	/**
	 * Set the marker-line features from the given featureCollection
	 */
	void setMarkerLineFeatures(FeatureCollection lineFeatures) {
		markerLineSource.setGeoJson(lineFeatures);
	}

	/**
	 * Update the place symbol layer with the title given as locale
	 */
	void updatePlaceTitle(String locale) {
		// Works like updateVenueTitle but stays inside the title-display switch, so places whose
		// titles are hidden keep an empty label.
		this.placeSymbolLayer.setProperties(
				PropertyFactory.textField(
						Expression.switchCase(
								Expression.toBool(MapStyleExpressions.propertyExpression("title-display")),
								Expression.coalesce(
										Expression.get(PellatroConstants.overridePropertyKey("title_")),
										Expression.get("title_" + locale),
										Expression.get("title")
								),
								Expression.literal("")
						)
				)
		);
	}

	/**
	 * Clear the place source by setting an empty feature collection
	 */
	void clearPlaceFeatures() {
		// An empty FeatureCollection literal clears places from every layer that reads
		// place-symbol-source.
		placeSource.setGeoJson("{\"type\":\"FeatureCollection\", \"features\":[]}");
	}

	/**
	 * Set the source for the direction marker layer
	 */
	public void setDirectionMarkerFeatures(FeatureCollection markerFeatures) {
		directionMarkerSource.setGeoJson(markerFeatures);
	}

	/**
	 * Replace all layers and sources currently added with layers in parameters
	 */
	void loadLayers(List<Layer> layers) {
		// The callback posts to the main looper so style edits happen on the main thread.
		// currentLayerSet is read when the post runs, so consecutive loads chain from whichever
		// set was swapped in last.
		this.layerLoader.load(layers, (layerSet) -> new Handler(Looper.getMainLooper()).post(() -> swapLayerSet(currentLayerSet, layerSet.build())));
	}

	/**
	 * Remove all additional layers
	 */
	void clearLayers() {
		// Loading an empty list makes the swap drop the current set's layers, except those whose
		// ids LayerSet.commonSourceIds reports as shared.
		loadLayers(new ArrayList<>());
	}

	private void swapLayerSet(LayerSet fromLayerSet, LayerSet toLayerSet) {
		// Cancelling an Android ValueAnimator also calls onAnimationEnd, so the previous fade's
		// cleanup runs now. Its new rasters jump to full opacity and its old rasters are removed
		// before this swap collects its own.
		if (this.fadeAnimator != null && this.fadeAnimator.isRunning()) {
			this.fadeAnimator.cancel();
		}

		// Layers and sources whose ids both sets share are left in place, so they are neither
		// removed nor added again.
		List<String> sourceIdsInCommon = LayerSet.commonSourceIds(fromLayerSet, toLayerSet);

		// Remove all old layers and sources if needed
		// keep rasterSource and rasterLayer for animation
		final List<RasterLayer> oldRasterLayers = new ArrayList<>();
		final List<RasterSource> oldRasterSources = new ArrayList<>();
		final List<RasterLayer> newRasterLayers = new ArrayList<>();
		if (fromLayerSet != null) {
			for (com.mapbox.mapboxsdk.style.layers.Layer olderLayer : fromLayerSet.layers) {
				// Layer ids are matched to source ids by stripping the type prefixes, e.g.
				// fillExtrusion-abc becomes abc; a match keeps the layer.
				if (toLayerSet != null && sourceIdsInCommon.contains(olderLayer.getId().replace("fill-", "").replace("fillExtrusion-", "").replace("line-", "")))
					continue;
				// Old raster layers stay in the style for now so they can fade out.
				if (olderLayer instanceof RasterLayer) {
					oldRasterLayers.add((RasterLayer) olderLayer);
				}
				// Only fill, fill-extrusion and line layers are removed at once; rasters wait for
				// the end of the fade.
				if (olderLayer instanceof FillLayer || olderLayer instanceof FillExtrusionLayer || olderLayer instanceof LineLayer) {
					mapboxMap.getStyle().removeLayer(olderLayer.getId());
				}
			}
			for (Source oldSource : fromLayerSet.sources) {
				if (toLayerSet != null && sourceIdsInCommon.contains(oldSource.getId())) continue;
				if (oldSource instanceof RasterSource) {
					oldRasterSources.add((RasterSource) oldSource);
				}
				// GeoJSON sources are removed at once; raster sources go after the fade, once
				// their layers are gone.
				if (oldSource instanceof GeoJsonSource) {
					mapboxMap.getStyle().removeSource(oldSource.getId());
				}

			}
		}

		// Add all new sources and layers
		if (toLayerSet != null) {
			for (Source newSource : toLayerSet.sources) {
				// On the first swap every source is added. Later, ids already in the style are
				// skipped so addSource never receives a duplicate.
				if (fromLayerSet == null || mapboxMap.getStyle().getSource(newSource.getId()) == null)
					mapboxMap.getStyle().addSource(newSource);
			}

			for (com.mapbox.mapboxsdk.style.layers.Layer newLayer : toLayerSet.layers) {
				if (fromLayerSet == null || mapboxMap.getStyle().getLayer(newLayer.getId()) == null) {
					// New rasters start transparent below venue-layer and fade in.
					if (newLayer instanceof RasterLayer) {
						newRasterLayers.add((RasterLayer) newLayer);
						newLayer.setProperties(
								PropertyFactory.rasterOpacity(0f)
						);
						mapboxMap.getStyle().addLayerBelow(newLayer, "venue-layer");
					}
					if (newLayer instanceof FillLayer || newLayer instanceof LineLayer) {
						mapboxMap.getStyle().addLayerBelow(newLayer, "venue-layer");
					}
					// Extrusions go below place-symbol-layer so place icons and labels stay on top
					// of them.
					if (newLayer instanceof FillExtrusionLayer) {
						mapboxMap.getStyle().addLayerBelow(newLayer, "place-symbol-layer");
					}
				}
			}
		}
		this.fadeAnimator = ValueAnimator.ofFloat(0, 1);
		this.fadeAnimator.setDuration(500);

		// t runs from 0 to 1: new rasters take opacity t and old ones 1 - t, so halfway through
		// both sit at 0.5.
		this.fadeAnimator.addUpdateListener(animation -> {
			float t = (float) animation.getAnimatedValue();
			float t2 = 1 - t;

			for (RasterLayer newLayer : newRasterLayers) {
				newLayer.setProperties(
						PropertyFactory.rasterOpacity(t)
				);
			}
			for (RasterLayer oldLayer : oldRasterLayers) {
				oldLayer.setProperties(
						PropertyFactory.rasterOpacity(t2)
				);
			}
		});
		this.fadeAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// Also reached on cancel. It pins new rasters at full opacity, then drops the
				// faded-out layers before their sources, since a source still used by a layer
				// cannot be removed.
				for (RasterLayer newLayer : newRasterLayers) {
					newLayer.setProperties(
							PropertyFactory.rasterOpacity(1f)
					);
				}
				for (RasterLayer oldLayer : oldRasterLayers) {
					mapboxMap.getStyle().removeLayer(oldLayer.getId());
				}
				for (RasterSource oldSource : oldRasterSources) {
					mapboxMap.getStyle().removeSource(oldSource.getId());
				}
			}
		});
		this.fadeAnimator.start();
		// Set as soon as the fade starts, not when it ends, so a swap during the fade treats this
		// set as the current one.
		currentLayerSet = toLayerSet;
	}


}
