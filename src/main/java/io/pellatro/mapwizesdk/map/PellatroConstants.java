package io.pellatro.mapwizesdk.map;

/**
 * Keys and sizes shared by the map layers. A feature property set by the SDK at run time (style
 * of a selected or promoted place) is written under the override key of the server's property,
 * which the layers read first.
 */
class PellatroConstants {

    static final Float TITLE_SIZE_PROPERTY = 12f;
    static final Float TITLE_HALO_WIDTH_PROPERTY = 1f;
    static final Float[] LABEL_OFFSET = new Float[]{1.2f, 0f};
    static final Float[] MARKER_ICON_OFFSET = new Float[]{0f, 0f};
    static final Float[] DIRECTION_CONNECTOR_MARKER_ICON_OFFSET = new Float[]{-4f, 0f};
    static final String[] TEXT_FONTS_PROPERTY = new String[]{"Open Sans Regular", "Arial Unicode MS Regular"};
    static final String[] TEXT_FONTS_PROPERTY_BOLD = new String[]{"Open Sans Bold", "Arial Unicode MS Bold"};

    static String overridePropertyKey(String key) {
        return "override_" + key;
    }
}
