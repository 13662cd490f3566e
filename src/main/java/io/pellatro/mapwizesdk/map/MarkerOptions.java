package io.pellatro.mapwizesdk.map;

/**
 * MarkerOptions class
 */
public class MarkerOptions {

    /**
     * All fields are final and set once. The Float[] offsets are stored exactly as passed, and the
     * getters return those same array references.
     */
    private final String iconName;
    private final Float[] iconOffset;
    private final Float iconScale;
    private final String iconAnchor; // top, bottom, left, right, top-right, bottom-left ...
    private final String title;
    private final String titleColor;
    private final String titleAnchor; // top, bottom, left, right, top-right, bottom-left ...
    private final Float[] titleOffset;
    private final Float titleFontSize;

    // Horizontal: horizontally, x-axis
    public static final String ANCHOR_LEFT = "left";
    public static final String ANCHOR_RIGHT = "right";

    // Vertical: vertically, y-axis
    public static final String ANCHOR_TOP = "top";
    public static final String ANCHOR_BOTTOM = "bottom";

    // Horizontal and vertical:
    public static final String ANCHOR_CENTER = "center";
    /**
     * These strings match the anchor values listed in the Builder documentation. Neither the
     * builder nor the constructor checks that an anchor is one of them; any string is accepted.
     */
    public static final String ANCHOR_BOTTOM_LEFT = "bottom-left";
    public static final String ANCHOR_BOTTOM_RIGHT = "bottom-right";
    public static final String ANCHOR_TOP_LEFT = "top-left";
    public static final String ANCHOR_TOP_RIGHT = "top-right";

    /**
     * Arguments are positional, and several share a type (four Strings, two Float[] and two
     * Float), so a swapped pair still compiles. Parameter order differs from field order, and the
     * call in build() must follow the parameter order.
     */
    MarkerOptions(String iconName, String title, Float iconScale, String titleColor, String titleAnchor, String iconAnchor, Float[] iconOffset, Float[] titleOffset, Float titleFontSize) {
        this.iconName = iconName;
        this.iconOffset = iconOffset;
        this.iconScale = iconScale;
        this.iconAnchor = iconAnchor;
        this.title = title;
        this.titleColor = titleColor;
        this.titleAnchor = titleAnchor;
        this.titleOffset = titleOffset;
        this.titleFontSize = titleFontSize;
    }

    /**
     * @return anchor of the icon. Possible value : left, bottom-left ...
     */
    public String getIconAnchor() { return this.iconAnchor; }

    /**
     * @return title of the marker (text alongside the icon)
     */
    public String getTitle() { return this.title; }

    /**
     * @return anchor of the icon title. Possible values : left, bottom-left ...
     */
    public String getTitleAnchor() { return this.titleAnchor; }

    /**
     * @return title font size of the text
     */
    public Float getTitleFontSize() { return this.titleFontSize; }

    /**
     * @return color of the text
     */
    public String getTitleColor() { return this.titleColor; }

    /**
     * @return name of the icon of the marker
     */
    public String getIconName() {
        return this.iconName;
    }

    /**
     * @return offset of the icon
     */
    public Float[] getIconOffset() {
        return this.iconOffset;
    }

    /**
     * @return offset of the icon title
     */
    public Float[] getTitleOffset() {
        return this.titleOffset;
    }

    /**
     * @return scale of the icon
     */
    public Float getIconScale() {
        return this.iconScale;
    }

    /**
     * Options builder class
     * <ul>
     * <li>iconAnchor : {
     *          'left',
     *          'top',
     *          'bottom',
     *          'right',
     *          'bottom-left',
     *          'top-left',
     *          'bottom-right',
     *          'top-right',
     *          'center'
     *      }</li>
     * <li>titleAnchor : {
     *          'left',
     *          'top',
     *          'bottom',
     *          'right',
     *          'bottom-left',
     *          'top-left',
     *          'bottom-right',
     *          'top-right',
     *          'center'
     *      }</li>
     * </ul>
     */
    public static class Builder {

        /**
         * Only iconName has a default; every other option stays null until set. Calling
         * iconName(null) replaces the default with null.
         */
        private String iconName = "pellatro_default_marker_icon";
        private String title = null;
        private Float iconScale = null;
        private String titleColor = null;
        private String titleAnchor = null;
        private String iconAnchor = null;
        private Float[] iconOffset = null;
        private Float[] titleOffset = null;
        private Float titleFontSize = null;

        public Builder() {
        }

        public Builder iconAnchor(String iconAnchor) {
            this.iconAnchor = iconAnchor;
            return this;
        }

        public Builder iconName(String iconName) {
            this.iconName = iconName;
            return this;
        }

        /**
         * No length or null check is made on the array.
         */
        public Builder iconOffset(Float[] offset) {
            this.iconOffset = offset;
            return this;
        }

        public Builder iconScale(Float scale) {
            this.iconScale = scale;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder titleAnchor(String anchor) {
            this.titleAnchor = anchor;
            return this;
        }

        public Builder titleColor(String color) {
            this.titleColor = color;
            return this;
        }

        public Builder titleFontSize(Float size) {
            this.titleFontSize = size;
            return this;
        }

        public Builder titleOffset(Float[] offset) {
            this.titleOffset = offset;
            return this;
        }

        /**
         * Return a new MarkerOptions instance.
         */
        public MarkerOptions build() {
            // Arguments follow constructor order, not field order: iconName, title, iconScale,
            // titleColor, titleAnchor, iconAnchor, iconOffset, titleOffset, titleFontSize.
            return new MarkerOptions(iconName, title, iconScale, titleColor, titleAnchor, iconAnchor, iconOffset, titleOffset, titleFontSize);
        }
    }

}
