/*
 * Builds the GeoJSON sources and the symbol, fill and line layers that draw venues, places,
 * markers and direction markers on a Mapbox style. Each static method checks that the map and its
 * style exist and returns null if not. Otherwise it creates one source or layer with a fixed id,
 * sets its filter and its paint or layout properties, and adds it to the style. Layers are tied to
 * sources by id strings and placed above or below other layers by id. MapStyleController therefore
 * adds each layer after any layer from this class that it is placed against.
 */
package io.pellatro.mapwizesdk.map;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import static com.mapbox.mapboxsdk.style.expressions.Expression.coalesce;
import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.expressions.Expression.toNumber;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAnchor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconIgnorePlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOffset;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.symbolSortKey;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.symbolZOrder;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textAnchor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textField;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textFont;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textHaloColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textHaloWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textIgnorePlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textOffset;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textOptional;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textSize;

/**
 * Holds no state: every method is static and package-private, and callers get null back whenever
 * the map or its style is missing.
 */
class MapLayerFactory {

	/**
	 * Create the place symbol layer and add it to the style
	 */
	static SymbolLayer createPlaceSymbolLayer(Context context, MapboxMap mapboxMap) {
		// Without a loaded style there is nowhere to add the layer, so the method returns null and
		// the caller must handle that.
		if (mapboxMap == null || mapboxMap.getStyle() == null) {
			return null;
		}
		// Reads features from place-symbol-source, made by createPlaceSymbolSource. Other layers
		// here use this layer's id as a placement anchor.
		SymbolLayer placeSymbolLayer = new SymbolLayer("place-symbol-layer", "place-symbol-source");


		// A feature shows only when its marker-display flag (the override key first, else the
		// plain property) is true, its object-class is place, and it is a Point. It must also
		// either have a zoom within [min-zoom, max-zoom) or carry isPromoted. Missing bounds
		// default to 15 and 50, so a place without them passes at zoom 16, and at zoom 14 it shows
		// only if isPromoted is present.
		placeSymbolLayer.setFilter(
				Expression.all(
						Expression.toBool(Expression.coalesce(
								Expression.get(PellatroConstants.overridePropertyKey("marker-display")),
								Expression.get("marker-display")
						)),
						Expression.toBool(Expression.eq(Expression.get("object-class"), "place")),
						Expression.eq(Expression.geometryType(), "Point"),
						Expression.any(
								Expression.all(
										Expression.gte(
												Expression.zoom(),
												Expression.coalesce(Expression.get("min-zoom"), Expression.literal(15.0))
										),
										Expression.lt(
												Expression.zoom(),
												Expression.coalesce(Expression.get("max-zoom"), Expression.literal(50.0))
										)
								),
								Expression.has("isPromoted")
						)
				)
		);
		// Converts 0.7 dp to pixels using the screen density and passes the result as the icon
		// scale; at density 3 this gives 2.1, at density 1 it gives 0.7.
		float iconSizeInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.7f,
				context.getResources().getDisplayMetrics());

		// The label is the title_ property only when title-display is true, and an empty string
		// otherwise. textOptional lets the icon still be placed when its label collides, and
		// symbolSortKey orders overlapping symbols by the order property.
		placeSymbolLayer.setProperties(
				textOptional(true),
				iconImage(MapStyleExpressions.propertyExpression("icon-url")),
				iconSize(iconSizeInPx),
				textField(Expression.switchCase(Expression.toBool(MapStyleExpressions.propertyExpression("title-display")), MapStyleExpressions.propertyExpression("title_"), Expression.literal(""))),
				textAnchor("left"),
				textSize(PellatroConstants.TITLE_SIZE_PROPERTY),
				textOffset(PellatroConstants.LABEL_OFFSET),
				textHaloColor("white"),
				textHaloWidth(PellatroConstants.TITLE_HALO_WIDTH_PROPERTY),
				textFont(PellatroConstants.TEXT_FONTS_PROPERTY),
				symbolSortKey(MapStyleExpressions.propertyExpression("order"))
		);

		// Requires venue-layer to be in the style already, so createVenueLayer must run first.
		mapboxMap.getStyle().addLayerAbove(placeSymbolLayer, "venue-layer");
		return placeSymbolLayer;
	}

	/**
	 * Create the venue title layer and add it to the style
	 */
	static SymbolLayer createVenueLayer(Context context, MapboxMap mapboxMap) {
		if (mapboxMap == null || mapboxMap.getStyle() == null) {
			return null;
		}
		// Shares venue-source with the venue polygon fill layer; this layer takes its Points.
		SymbolLayer venueLayer = new SymbolLayer("venue-layer", "venue-source");
		float iconSizeInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.7f,
				context.getResources().getDisplayMetrics());
		// The title comes from the override title_ key and falls back to title; updateVenueTitle
		// later replaces this with a locale-aware chain. Text size steps on zoom: 0 below zoom 14
		// (18 - 4) and 12 from 14 up, so venue labels vanish when zoomed out.
		venueLayer.setProperties(
				iconImage("{icon-url}"),
				textField(Expression.coalesce(
						Expression.get(PellatroConstants.overridePropertyKey("title_")),
						Expression.get("title")
				)),
				textAnchor("left"),
				iconSize(iconSizeInPx),
				textSize(Expression.step(Expression.zoom(), Expression.literal(0f),
						Expression.stop(18 - 4f, 12))),
				textOffset(PellatroConstants.LABEL_OFFSET),
				textOptional(true),
				textHaloColor("white"),
				textHaloWidth(PellatroConstants.TITLE_HALO_WIDTH_PROPERTY),
				textFont(PellatroConstants.TEXT_FONTS_PROPERTY)
		);

		// Hides features whose is-hidden converts to true and keeps only Points; a missing
		// is-hidden converts to false, so such a feature stays visible.
		venueLayer.setFilter(
				Expression.all(
						Expression.neq(Expression.toBool(Expression.get("is-hidden")), true),
						Expression.eq(Expression.geometryType(), "Point")
				)
		);
		// Placing it below the layer named com.mapbox.annotations.points keeps that layer's
		// symbols drawn over venue titles.
		mapboxMap.getStyle().addLayerBelow(venueLayer, "com.mapbox.annotations.points");
		return venueLayer;
	}

	/**
	 * Create the one marker layer and add it to the style
	 */
	static SymbolLayer createOneMarkerLayer(Context context, MapboxMap mapboxMap, String textColor) {
		if (mapboxMap == null || mapboxMap.getStyle() == null) {
			return null;
		}
		// Draws from marker-line-source, which also feeds the marker stroke layer: this layer
		// takes its Points and the stroke layer takes its Polygons.
		SymbolLayer oneMarkerLayer = new SymbolLayer("one-marker-symbol-layer", "marker-line-source");

		oneMarkerLayer.setFilter(
				Expression.all(
						Expression.eq(Expression.geometryType(), "Point")
				)
		);
		// Scales 0.3 dp by the density; at density 2 the icon scale is 0.6.
		float iconSizeInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.3f,
				context.getResources().getDisplayMetrics());
		// symbolZOrder viewport-y draws symbols lower on screen over higher ones, and
		// iconAllowOverlap keeps the icon even when it collides. The label uses the caller's
		// textColor, a bold font and a fixed offset of 1 em right and 1 em up.
		oneMarkerLayer.setProperties(
				textOptional(true),
				iconImage(get("marker-icon-name")),
				symbolZOrder("viewport-y"),
				iconSize(iconSizeInPx),
				textField(get("title_")),
				iconAllowOverlap(true),
				textAnchor("left"),
				textSize(PellatroConstants.TITLE_SIZE_PROPERTY),
				textColor(literal(textColor)),
				textOffset(new Float[]{1.0f, -1.0f}),
				textHaloColor("white"),
				textHaloWidth(PellatroConstants.TITLE_HALO_WIDTH_PROPERTY),
				textFont(PellatroConstants.TEXT_FONTS_PROPERTY_BOLD)
		);

		// Needs marker-symbol-layer present, so createMarkerSymbolLayer must run before this.
		mapboxMap.getStyle().addLayerAbove(oneMarkerLayer, "marker-symbol-layer");
		return oneMarkerLayer;
	}

	/**
	 * Create the place symbol source and add it to the style
	 */
	static GeoJsonSource createPlaceSymbolSource(MapboxMap mapboxMap) {
		if (mapboxMap == null || mapboxMap.getStyle() == null) {
			return null;
		}
		// Created empty; features arrive later when MapStyleController calls setGeoJson on the
		// returned source.
		GeoJsonSource placeSource =  new GeoJsonSource("place-symbol-source");
		mapboxMap.getStyle().addSource(placeSource);
		return placeSource;
	}

	/**
	 * Create the venue polygon layer and add it to the style
	 */
	static FillLayer createVenuePolygonLayer(MapboxMap mapboxMap) {
		if (mapboxMap == null || mapboxMap.getStyle() == null) {
			return null;
		}
		// Added below venue-layer before its properties are set. The red fill at opacity 0 draws
		// nothing visible over venue-source shapes.
		FillLayer fillLayer = new FillLayer("venue-polygon-layer", "venue-source");
		mapboxMap.getStyle().addLayerBelow(fillLayer, "venue-layer");

		fillLayer.setProperties(
				fillColor(Expression.color(Color.RED)),
				fillOpacity(Expression.literal(0.0))
		);
		return fillLayer;
	}

	/**
	 * Create the venue source and add it to the style
	 */
	static GeoJsonSource createVenueSource(MapboxMap mapboxMap) {
		if (mapboxMap == null || mapboxMap.getStyle() == null) {
			return null;
		}
		GeoJsonSource venueSource = new GeoJsonSource("venue-source");
		mapboxMap.getStyle().addSource(venueSource);
		return venueSource;
	}

	/**
	 * Create the marker symbol source and add it to the style
	 */
	static GeoJsonSource createMarkerSymbolSource(MapboxMap mapboxMap) {
		if (mapboxMap == null || mapboxMap.getStyle() == null) {
			return null;
		}
		GeoJsonSource markerSymbolSource = new GeoJsonSource("marker-symbol-source");
		mapboxMap.getStyle().addSource(markerSymbolSource);
		return markerSymbolSource;
	}

	/**
	 * Create the direction marker source and add it to the style
	 */
	static GeoJsonSource createDirectionMarkerSource(MapboxMap mapboxMap) {
		if (mapboxMap == null || mapboxMap.getStyle() == null) {
			return null;
		}
		GeoJsonSource directionMarkerSource = new GeoJsonSource("direction-marker-symbol-source");
		mapboxMap.getStyle().addSource(directionMarkerSource);
		return directionMarkerSource;
	}

	/**
	 * Create the marker line source and add it to the style
	 */
	static GeoJsonSource createMarkerLineSource(MapboxMap mapboxMap) {
		if (mapboxMap == null || mapboxMap.getStyle() == null) {
			return null;
		}
		GeoJsonSource markerLineSource = new GeoJsonSource("marker-line-source");
		mapboxMap.getStyle().addSource(markerLineSource);
		return markerLineSource;
	}

	/**
	 * Create the marker symbol layer and add it to the style
	 */
	static SymbolLayer createMarkerSymbolLayer(Context context, MapboxMap mapboxMap, String textColor) {
		if (mapboxMap == null || mapboxMap.getStyle() == null) {
			return null;
		}
		SymbolLayer markerSymbolLayer = new SymbolLayer("marker-symbol-layer", "marker-symbol-source");

		float iconSizeInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.3f,
				context.getResources().getDisplayMetrics());

		// Each style value reads a per-feature property first and falls back to a default, so a
		// marker feature can override scale, anchors, font size, colour and offsets. For example,
		// a feature with marker-icon-scale 1.5 uses 1.5 instead of the density-based 0.3 dp value,
		// and one without marker-title-color takes the caller's textColor. iconIgnorePlacement
		// lets other symbols appear over the icon, while text still takes part in collisions.
		markerSymbolLayer.setProperties(
				textOptional(true),
				iconImage(get("marker-icon-name")),
				iconSize(
						coalesce(
								get("marker-icon-scale"),
								literal(iconSizeInPx)
						)
				),
				iconAnchor(
						coalesce(
								get("marker-icon-anchor"),
								literal("center")
						)
				),
				textField(get("title_")),
				iconIgnorePlacement(true),
				textIgnorePlacement(false),
				textAnchor(
						coalesce(
								get("marker-anchor"),
								literal("left")
						)
				),
				textSize(
						coalesce(
								get("marker-font-size"),
								literal(PellatroConstants.TITLE_SIZE_PROPERTY)
						)
				),
				textColor(
						coalesce(
								get("marker-title-color"),
								literal(textColor)
						)
				),
				iconOffset(
						coalesce(
								get("marker-icon-offset"),
								literal(PellatroConstants.MARKER_ICON_OFFSET)
						)
				),
				textOffset(
						coalesce(
								get("marker-offset"),
								literal(PellatroConstants.LABEL_OFFSET)
						)
				),
				textHaloColor("white"),
				textHaloWidth(PellatroConstants.TITLE_HALO_WIDTH_PROPERTY),
				textFont(PellatroConstants.TEXT_FONTS_PROPERTY_BOLD)
		);

		// Requires place-symbol-layer to exist, and puts markers over the place symbols.
		mapboxMap.getStyle().addLayerAbove(markerSymbolLayer, "place-symbol-layer");
		return markerSymbolLayer;
	}

	/**
	 * Create the connector place layer and add it to the style
	 */
	static SymbolLayer createConnectorPlaceLayer(MapboxMap mapboxMap) {
		if (mapboxMap == null || mapboxMap.getStyle() == null) {
			return null;
		}
		// Reads the same place-symbol-source as the place layers but shows only features whose
		// object-class is connectorPlace.
		SymbolLayer connectorPlaceLayer = new SymbolLayer("connector-plac-symbol-layer", "place-symbol-source");
		// Uses the same zoom window as the place layer (defaults 15 and 50), but has no isPromoted
		// exception and no geometry filter.
		connectorPlaceLayer.setFilter(Expression.all(
				Expression.all(
						Expression.gte(
								Expression.zoom(),
								Expression.coalesce(Expression.get("min-zoom"), Expression.literal(15.0))
						),
						Expression.lt(
								Expression.zoom(),
								Expression.coalesce(Expression.get("max-zoom"), Expression.literal(50.0))
						)
				),
				Expression.toBool(Expression.eq(
						Expression.get("object-class"),
						"connectorPlace"
				))
		));

		// Uses a fixed icon scale of 1.8 and sets no label.
		connectorPlaceLayer.setProperties(iconImage(MapStyleExpressions.propertyExpression("icon-url")),
				iconSize(1.8f)
		);
		mapboxMap.getStyle().addLayerAbove(connectorPlaceLayer, "venue-layer");
		return connectorPlaceLayer;
	}

	/**
	 * Create the marker stroke layer and add it to the style
	 */
	static LineLayer createMarkerStrokeLayer(MapboxMap mapboxMap, String textColor) {
		if (mapboxMap == null || mapboxMap.getStyle() == null) {
			return null;
		}
		// Outlines only Polygon features of marker-line-source, with a fully opaque 2.5-wide line
		// in the caller's textColor.
		LineLayer markerStrokeLayer = new LineLayer("marker-stroke-layer", "marker-line-source");

		markerStrokeLayer.setFilter(
				Expression.all(Expression.eq(Expression.geometryType(), "Polygon"))
		);
		// Placed below place-symbol-layer so outlines never cover place icons or labels; that
		// layer must already exist.
		mapboxMap.getStyle().addLayerBelow(markerStrokeLayer, "place-symbol-layer");
		markerStrokeLayer.setProperties(
				PropertyFactory.lineColor(Expression.literal(textColor)),
				PropertyFactory.lineOpacity(Expression.literal(1f)),
				PropertyFactory.lineWidth(Expression.literal(2.5f))
		);
		return markerStrokeLayer;
	}

	/**
	 * Create the place stroke layer and add it to the style
	 */
	static LineLayer createPlaceStrokeLayer(MapboxMap mapboxMap) {
		if (mapboxMap == null || mapboxMap.getStyle() == null) {
			return null;
		}
		LineLayer placeStrokeLayer = new LineLayer("place-stroke-layer", "place-symbol-source");
		// Applies the same visibility rule as the place fill layer, keyed on polygon-display
		// rather than marker-display and ignoring object-class.
		placeStrokeLayer.setFilter(
				Expression.all(
						Expression.eq(Expression.geometryType(), "Polygon"),
						Expression.toBool(Expression.coalesce(
								Expression.get(PellatroConstants.overridePropertyKey("polygon-display")),
								Expression.get("polygon-display")
						)),
						Expression.any(
								Expression.all(
										Expression.gte(
												Expression.zoom(),
												Expression.coalesce(Expression.get("min-zoom"), Expression.literal(15.0))
										),
										Expression.lt(
												Expression.zoom(),
												Expression.coalesce(Expression.get("max-zoom"), Expression.literal(50.0))
										)
								),
								Expression.has("isPromoted")
						)
				)
		);
		// Needs place-fill-layer in the style first, so createPlaceFillLayer must be called before
		// this; the stroke then draws over the fill.
		mapboxMap.getStyle().addLayerAbove(placeStrokeLayer, "place-fill-layer");
		Expression strokeColor = MapStyleExpressions.propertyExpression("stroke-color");
		Expression strokeOpacity = MapStyleExpressions.propertyExpression("stroke-opacity");
		// Line width grows linearly with zoom, from 0 at zoom 15 to the feature's stroke-width at
		// zoom 21. With stroke-width 4, zoom 18 gives 2, and the end values hold below 15 and
		// above 21.
		Expression strokeWidth = Expression.interpolate(Expression.linear(), Expression.zoom(),
				Expression.stop(15f, 0.0),
				Expression.stop(21f, toNumber(MapStyleExpressions.propertyExpression("stroke-width"))));
		placeStrokeLayer.setProperties(
				PropertyFactory.lineColor(strokeColor),
				PropertyFactory.lineOpacity(strokeOpacity),
				PropertyFactory.lineWidth(strokeWidth)
		);
		return placeStrokeLayer;
	}

	/**
	 * Create the place fill layer and add it to the style
	 */
	static FillLayer createPlaceFillLayer(MapboxMap mapboxMap) {
		if (mapboxMap == null || mapboxMap.getStyle() == null) {
			return null;
		}
		// Fills place polygons with a colour and opacity read from each feature.
		FillLayer placeFillLayer = new FillLayer("place-fill-layer", "place-symbol-source");
		placeFillLayer.setFilter(
				Expression.all(
						Expression.eq(Expression.geometryType(), "Polygon"),
						Expression.toBool(Expression.coalesce(
								Expression.get(PellatroConstants.overridePropertyKey("polygon-display")),
								Expression.get("polygon-display")
						)),
						Expression.any(
								Expression.all(
										Expression.gte(
												Expression.zoom(),
												Expression.coalesce(Expression.get("min-zoom"), Expression.literal(15.0))
										),
										Expression.lt(
												Expression.zoom(),
												Expression.coalesce(Expression.get("max-zoom"), Expression.literal(50.0))
										)
								),
								Expression.has("isPromoted")
						)
				)
		);
		// Needs venue-layer in the style, and is the layer that the place stroke layer is placed
		// over.
		mapboxMap.getStyle().addLayerAbove(placeFillLayer, "venue-layer");
		Expression fillColor = MapStyleExpressions.propertyExpression("fill-color");
		Expression fillOpacity = MapStyleExpressions.propertyExpression("fill-opacity");
		placeFillLayer.setProperties(
				PropertyFactory.fillColor(fillColor),
				PropertyFactory.fillOpacity(fillOpacity)
		);
		return placeFillLayer;
	}

	/**
	 * Create the direction marker layer and add it to the style
	 */
	static SymbolLayer createDirectionMarkerLayer(Context context, MapboxMap mapboxMap, String textColor) {
		if (mapboxMap == null || mapboxMap.getStyle() == null) {
			return null;
		}
		// Reads direction-marker-symbol-source. Unlike the marker symbol layer, it uses a fixed
		// icon size and a fixed label colour, and it lets both icon and text overlap other
		// symbols.
		SymbolLayer symbolLayer = new SymbolLayer("direction-marker-layer", "direction-marker-symbol-source");

		float iconSizeInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.3f,
				context.getResources().getDisplayMetrics());

		// The label is always black, and its size and offset come from the shared constants
		// instead of per-feature properties.
		symbolLayer.setProperties(
				textOptional(true),
				iconImage(get("marker-icon-name")),
				symbolZOrder("viewport-y"),
				iconSize(iconSizeInPx),
				iconIgnorePlacement(true),
				textField(get("title_")),
				iconAllowOverlap(true),
				textAllowOverlap(true),
				iconAnchor(
						coalesce(
								get("marker-icon-anchor"),
								literal("center")
						)
				),
				iconOffset(
						coalesce(
								get("marker-icon-offset"),
								literal(PellatroConstants.MARKER_ICON_OFFSET)
						)
				),
				textAnchor("left"),
				textSize(PellatroConstants.TITLE_SIZE_PROPERTY),
				textColor(literal("#000000")),
				textOffset(PellatroConstants.LABEL_OFFSET),
				textHaloColor("white"),
				textHaloWidth(PellatroConstants.TITLE_HALO_WIDTH_PROPERTY),
				textFont(PellatroConstants.TEXT_FONTS_PROPERTY_BOLD)
		);
		// Requires marker-symbol-layer to exist, so direction markers draw over regular markers.
		mapboxMap.getStyle().addLayerAbove(symbolLayer, "marker-symbol-layer");
		return symbolLayer;
	}

}
