/*
 * Describes how a map object is drawn: icon name; stroke color, opacity and width; fill color and
 * opacity; whether the marker, shape and title are shown; the title text; and a zoom range. A
 * Style comes either from the Builder, whose values the Style(Builder) constructor copies, or from
 * the package constructor, which takes everything except the zoom range. It passes between Android
 * components through writeToParcel and the private Parcel constructor, which must read values in
 * the same order they are written. toJSONString delegates to Serializer.
 */
package io.pellatro.mapwizesdk.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

@SuppressWarnings("WeakerAccess")
public class Style implements Parcelable {
    private String iconName;
    private String strokeColor;
    private String fillColor;
    /**
     * The zoom bounds are set only through the Builder; the ten-argument constructor leaves them
     * null.
     */
    private Double minZoom;
    private Double maxZoom;
    private Double strokeOpacity;
    private Integer strokeWidth;
    private Double fillOpacity;
    private Boolean markerDisplay;
    private Boolean shapeDisplay;
    private Boolean titleDisplay;
    private String title;

    /**
     * Copies each builder value as is, so builder fields that were never set stay null here too.
     */
    Style(Builder builder) {
        this.iconName = builder.iconName;

        this.strokeColor = builder.strokeColor;
        this.strokeOpacity = builder.strokeOpacity;
        this.strokeWidth = builder.strokeWidth;

        this.fillColor = builder.fillColor;
        this.fillOpacity = builder.fillOpacity;

        this.markerDisplay = builder.markerDisplay;
        this.shapeDisplay = builder.shapeDisplay;
        this.titleDisplay = builder.titleDisplay;

        this.title = builder.title;

        this.minZoom = builder.minZoom;
        this.maxZoom = builder.maxZoom;
    }

    /**
     * Takes no minZoom or maxZoom, so both stay null for styles made this way.
     */
    Style(String iconName, String strokeColor, Double strokeOpacity, Integer strokeWidth, String fillColor, Double fillOpacity, Boolean markerDisplay, Boolean shapeDisplay, Boolean titleDisplay, String title) {
        this.iconName = iconName;
        this.strokeColor = strokeColor;
        this.strokeOpacity = strokeOpacity;
        this.strokeWidth = strokeWidth;
        this.fillColor = fillColor;
        this.fillOpacity = fillOpacity;
        this.markerDisplay = markerDisplay;
        this.shapeDisplay = shapeDisplay;
        this.titleDisplay = titleDisplay;
        this.title = title;
    }

    public String getFillColor() {
        return fillColor;
    }

    public Double getFillOpacity() {
        return fillOpacity;
    }

    public String getIconName() {
        return iconName;
    }

    public Boolean getMarkerDisplay() {
        return markerDisplay;
    }

    public Double getMaxZoom() {
        return maxZoom;
    }

    public Double getMinZoom() {
        return minZoom;
    }

    public Boolean getShapeDisplay() {
        return shapeDisplay;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public Double getStrokeOpacity() {
        return strokeOpacity;
    }

    public Integer getStrokeWidth() {
        return strokeWidth;
    }

    public String getTitle() {
        return title;
    }

    public Boolean getTitleDisplay() {
        return titleDisplay;
    }

    /**
     * Returns null, after printing the stack trace, when serialization throws JSONException.
     */
    public String toJSONString() {
        try {
            return Serializer.serializeStyle(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "Style{" +
                "iconName='" + iconName + '\'' +
                ", strokeColor='" + strokeColor + '\'' +
                ", fillColor='" + fillColor + '\'' +
                ", strokeOpacity=" + strokeOpacity +
                ", strokeWidth=" + strokeWidth +
                ", fillOpacity=" + fillOpacity +
                ", markerDisplay=" + markerDisplay +
                ", shapeDisplay=" + shapeDisplay +
                ", titleDisplay=" + titleDisplay +
                ", title='" + title + '\'' +
                ", minZoom=" + minZoom +
                ", maxZoom=" + maxZoom +
                '}';
    }

    /**
     * Returns 0 because no file descriptors are written to the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild Style instances from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<Style> CREATOR = new Parcelable.Creator<Style>() {
        @Override
        public Style createFromParcel(Parcel source) {
            return new Style(source);
        }

        @Override
        public Style[] newArray(int size) {
            return new Style[size];
        }
    };

    /**
     * Write order is iconName, strokeColor, strokeOpacity, strokeWidth, fillColor, fillOpacity,
     * the three display flags, title, minZoom, maxZoom; the Parcel constructor reads in this same
     * order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.iconName);
        dest.writeString(this.strokeColor);
        // writeValue tags the value with its type and also handles null, so each boxed number
        // comes back as null or as its number.
        dest.writeValue(this.strokeOpacity);
        dest.writeValue(this.strokeWidth);
        dest.writeString(this.fillColor);
        dest.writeValue(this.fillOpacity);
        // Each display flag takes one byte: 1 for true, and 0 for both false and null. The reader
        // turns 0 back into false, so a null flag comes back as false.
        if (this.markerDisplay == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) (markerDisplay ? 1 : 0));
        }
        if (this.shapeDisplay == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) (shapeDisplay ? 1 : 0));
        }
        if (this.titleDisplay == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) (titleDisplay ? 1 : 0));
        }
        dest.writeString(this.title);
        dest.writeValue(this.minZoom);
        dest.writeValue(this.maxZoom);
    }

    /**
     * Reads in writeToParcel order. The numeric fields are cast back from readValue, which returns
     * Object.
     */
    private Style(Parcel in) {
        this.iconName = in.readString();
        this.strokeColor = in.readString();
        this.strokeOpacity = (Double) in.readValue(Double.class.getClassLoader());
        this.strokeWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        this.fillColor = in.readString();
        this.fillOpacity = (Double) in.readValue(Double.class.getClassLoader());
        // Any nonzero byte reads as true, so the three flags are never null after this
        // constructor.
        this.markerDisplay = in.readByte() != 0;
        this.shapeDisplay = in.readByte() != 0;
        this.titleDisplay = in.readByte() != 0;
        this.title = in.readString();
        this.minZoom = (Double) in.readValue(Double.class.getClassLoader());
        this.maxZoom = (Double) in.readValue(Double.class.getClassLoader());
    }

    /**
     * Mutable builder whose fields all start null. Each setter stores its argument and returns the
     * same builder so calls can be chained. build can be called repeatedly, and each call makes a
     * new Style from the current values; later setter calls leave styles already built unchanged.
     */
    public static class Builder {

        private String iconName = null;

        private String strokeColor = null;
        private Double strokeOpacity = null;
        private Integer strokeWidth = null;

        private String fillColor = null;
        private Double fillOpacity = null;

        private Boolean markerDisplay = null;
        private Boolean shapeDisplay = null;
        private Boolean titleDisplay = null;

        private String title = null;

        private Double minZoom = null;
        private Double maxZoom = null;

        public Style build() {
            return new Style(this);
        }

        public Builder fillColor(String fillColor) {
            this.fillColor = fillColor;
            return this;
        }

        public Builder fillOpacity(Double fillOpacity) {
            this.fillOpacity = fillOpacity;
            return this;
        }

        /**
         * Sets the iconName field; the setter name differs from the field name.
         */
        public Builder icon(String iconName) {
            this.iconName = iconName;
            return this;
        }

        public Builder markerDisplay(Boolean markerDisplay) {
            this.markerDisplay = markerDisplay;
            return this;
        }

        public Builder maxZoom(Double maxZoom) {
            this.maxZoom = maxZoom;
            return this;
        }

        /**
         * No check makes minZoom at most maxZoom or keeps the opacities within any range; every
         * setter stores its value as given.
         */
        public Builder minZoom(Double minZoom) {
            this.minZoom = minZoom;
            return this;
        }

        public Builder shapeDisplay(Boolean shapeDisplay) {
            this.shapeDisplay = shapeDisplay;
            return this;
        }

        public Builder strokeColor(String strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        public Builder strokeOpacity(Double strokeOpacity) {
            this.strokeOpacity = strokeOpacity;
            return this;
        }

        public Builder strokeWidth(Integer strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder titleDisplay(Boolean titleDisplay) {
            this.titleDisplay = titleDisplay;
            return this;
        }
    }
}
