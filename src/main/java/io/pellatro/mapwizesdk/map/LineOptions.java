/*
 * Holds optional line style values and is built only through the nested Builder, which starts with
 * every field null and stores each value as given. build copies the values into a new instance
 * that has no setters. Values are boxed or held in arrays so that null can mean unset.
 */
package io.pellatro.mapwizesdk.map;

/**
 * Style of a direction line; a null field keeps the layer's default.
 */
public class LineOptions {

    /**
     * Boxed Float rather than float, so an unset value can be told apart from 0.
     */
    private Float lineWidth;
    /**
     * Color, join and cap are plain strings passed through with no check of their format or
     * allowed values.
     */
    private String lineColor;
    private Float lineBlur;
    private Float lineOpacity;
    private Float lineMiterLimit;
    private Float lineRoundLimit;
    private String lineJoin;
    private String lineCap;
    /**
     * The array is kept by reference, so changing its elements after build changes the pattern
     * these options report.
     */
    private Float[] lineDashPattern;

    private LineOptions(Builder builder) {
        this.lineWidth = builder.lineWidth;
        this.lineColor = builder.lineColor;
        this.lineBlur = builder.lineBlur;
        this.lineOpacity = builder.lineOpacity;
        this.lineMiterLimit = builder.lineMiterLimit;
        this.lineRoundLimit = builder.lineRoundLimit;
        this.lineJoin = builder.lineJoin;
        this.lineCap = builder.lineCap;
        this.lineDashPattern = builder.lineDashPattern;
    }

    public Float getLineWidth() {
        return lineWidth;
    }

    public String getLineColor() {
        return lineColor;
    }

    public Float getLineBlur() {
        return lineBlur;
    }

    public Float getLineOpacity() {
        return lineOpacity;
    }

    public Float getLineMiterLimit() {
        return lineMiterLimit;
    }

    public Float getLineRoundLimit() {
        return lineRoundLimit;
    }

    public String getLineJoin() {
        return lineJoin;
    }

    public String getLineCap() {
        return lineCap;
    }

    public Float[] getLineDashPattern() {
        return lineDashPattern;
    }

    /**
     * A builder with no setter called builds options that set no style at all. Setters overwrite
     * and chain, and passing null stores null.
     */
    public static class Builder {

        private Float lineWidth;
        private String lineColor;
        private Float lineBlur;
        private Float lineOpacity;
        private Float lineMiterLimit;
        private Float lineRoundLimit;
        private String lineJoin;
        private String lineCap;
        private Float[] lineDashPattern;

        public Builder lineWidth(Float lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        public Builder lineColor(String lineColor) {
            this.lineColor = lineColor;
            return this;
        }

        public Builder lineBlur(Float lineBlur) {
            this.lineBlur = lineBlur;
            return this;
        }

        public Builder lineOpacity(Float lineOpacity) {
            this.lineOpacity = lineOpacity;
            return this;
        }

        public Builder lineMiterLimit(Float lineMiterLimit) {
            this.lineMiterLimit = lineMiterLimit;
            return this;
        }

        public Builder lineRoundLimit(Float lineRoundLimit) {
            this.lineRoundLimit = lineRoundLimit;
            return this;
        }

        public Builder lineJoin(String lineJoin) {
            this.lineJoin = lineJoin;
            return this;
        }

        public Builder lineCap(String lineCap) {
            this.lineCap = lineCap;
            return this;
        }

        public Builder lineDashPattern(Float[] lineDashPattern) {
            this.lineDashPattern = lineDashPattern;
            return this;
        }

        /**
         * Each call returns a new instance holding the builder's current values, including the
         * same dash array.
         */
        public LineOptions build() {
            return new LineOptions(this);
        }
    }
}
