/*
 * Immutable style entry that only code in this package can create, through the package-private
 * constructor. Colors are kept as the strings given. The opacities are boxed Float, so either one
 * can be null when no value was supplied.
 */
package io.pellatro.mapwizesdk.api;

/**
 * Fill and stroke of the features whose "class" property has this name.
 */
public class StyleClass {

    private String name;
    private String fillColor;
    private Float fillOpacity;
    private String strokeColor;
    private Float strokeOpacity;

    StyleClass(String name, String fillColor, Float fillOpacity, String strokeColor, Float strokeOpacity) {
        this.name = name;
        this.fillColor = fillColor;
        this.fillOpacity = fillOpacity;
        this.strokeColor = strokeColor;
        this.strokeOpacity = strokeOpacity;
    }

    public String getName() {
        return name;
    }

    public String getFillColor() {
        return fillColor;
    }

    public Float getFillOpacity() {
        return fillOpacity;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public Float getStrokeOpacity() {
        return strokeOpacity;
    }
}
