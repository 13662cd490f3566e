/*
 * Describes one positioning surface: its ids, name, floor, geographic origin, per-axis correction
 * scales and a geo-conversion flag. Metres-per-degree factors for latitude and longitude are
 * computed lazily from the origin latitude with cosine series and cached together, so whichever
 * getter runs first fills both. PositionProcessor divides local metre offsets by a correction
 * scale and then by these factors to turn engine coordinates into latitude and longitude. Equality
 * and hashing cover identity, origin, floor and the flag, but not the scales.
 */
package net.pelvevik.android.core.modules;

import java.util.Objects;

public final class Surface {
    private String appKey;

    private String surfaceId;

    private String name;

    private double originLat;

    private double originLng;

    private Integer floor;

    private boolean geoConversion;

    /**
     * Per-axis divisors applied to local x and y offsets before the metres-per-degree factors. The
     * constructor always sets both, but the setters accept null.
     */
    private Double xCorrectionScale;

    private Double yCorrectionScale;

    /**
     * Cache for computeLatScale and computeLngScale. Null means not yet computed, and both are
     * filled together.
     */
    private Double latScale;

    private Double lngScale;

    /**
     * Coefficients for metres per degree of latitude: LAT_OFFSET plus cosine terms of 2, 4 and 6
     * times the origin latitude.
     */
    private static final double LAT_COS2_COEF = -559.84957;
    private static final double LAT_COS4_COEF = 1.17514;
    private static final double LAT_COS6_COEF = -0.0023;
    private static final double LAT_OFFSET = 111132.95255;

    /**
     * Coefficients for metres per degree of longitude, applied to cosines of 1, 3, 5 and 7 times
     * the origin latitude.
     */
    private static final double LNG_COS1_COEF = 111412.87733;
    private static final double LNG_COS3_COEF = -93.50412;
    private static final double LNG_COS5_COEF = 0.11774;
    private static final double LNG_COS7_COEF = -0.000165;

    public Surface(String surfaceId, String name, double originLat, double originLng,
                   String appKey, Integer floor, boolean geoConversion, double xCorrectionScale,
                   double yCorrectionScale) {
        this.surfaceId = surfaceId;
        this.name = name;
        this.originLat = originLat;
        this.originLng = originLng;
        this.appKey = appKey;
        this.floor = floor;
        this.geoConversion = geoConversion;
        this.xCorrectionScale = xCorrectionScale;
        this.yCorrectionScale = yCorrectionScale;
    }

    public String getAppKey() {
        return appKey;
    }

    public Integer getFloor() {
        return floor;
    }

    public String getSurfaceId() {
        return surfaceId;
    }

    public Double getLatScale() {
        // Checking both fields keeps the pair consistent, because whichever getter is called first
        // computes both values.
        if (latScale == null || lngScale == null) {
            latScale = computeLatScale();
            lngScale = computeLngScale();
        }
        return latScale;
    }

    public Double getLngScale() {
        if (latScale == null || lngScale == null) {
            latScale = computeLatScale();
            lngScale = computeLngScale();
        }
        return lngScale;
    }

    // Metres per degree of latitude at the origin latitude
    private double computeLatScale() {
        // Degrees are converted to radians before Math.cos. At latitude 0 every cosine is 1,
        // giving 111132.95255 - 559.84957 + 1.17514 - 0.0023 ≈ 110574.28 m per degree.
        double cos2 = LAT_COS2_COEF * Math.cos(2 * originLat * Math.PI / 180);
        double cos4 = LAT_COS4_COEF * Math.cos(4 * originLat * Math.PI / 180);
        double cos6 = LAT_COS6_COEF * Math.cos(6 * originLat * Math.PI / 180);

        return LAT_OFFSET + cos2 + cos4 + cos6;
    }

    // Metres per degree of longitude at the origin latitude
    private double computeLngScale() {
        // At latitude 0 the sum is 111412.87733 - 93.50412 + 0.11774 - 0.000165 ≈ 111319.49 m. At
        // 60 degrees the cosines are 0.5, -1, 0.5 and 0.5, giving about 55800.00 m.
        double cos1 = LNG_COS1_COEF * Math.cos(originLat * Math.PI / 180);
        double cos3 = LNG_COS3_COEF * Math.cos(3 * originLat * Math.PI / 180);
        double cos5 = LNG_COS5_COEF * Math.cos(5 * originLat * Math.PI / 180);
        double cos7 = LNG_COS7_COEF * Math.cos(7 * originLat * Math.PI / 180);

        return cos1 + cos3 + cos5 + cos7;
    }

    public boolean isGeoConversion() {
        return geoConversion;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public double getOriginLat() {
        return originLat;
    }

    public double getOriginLng() {
        return originLng;
    }

    public void setSurfaceId(String surfaceId) {
        this.surfaceId = surfaceId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setFloor(Integer floor) {
        this.floor = floor;
    }

    public void setGeoConversion(boolean geoConversion) {
        this.geoConversion = geoConversion;
    }

    public void setOriginLat(double originLat) {
        this.originLat = originLat;
    }

    public void setOriginLng(double originLng) {
        this.originLng = originLng;
    }

    public void setXCorrectionScale(Double xCorrectionScale) {
        this.xCorrectionScale = xCorrectionScale;
    }

    public void setYCorrectionScale(Double yCorrectionScale) {
        this.yCorrectionScale = yCorrectionScale;
    }

    public Double getXCorrectionScale() {
        return xCorrectionScale;
    }

    public Double getYCorrectionScale() {
        return yCorrectionScale;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Surface surface = (Surface) o;
        // Compares ids, name, origin, floor and the flag, and ignores the correction and cached
        // scales. surfaceId, name and appKey must be non-null on this instance, or equals throws
        // NullPointerException. Double.compare treats NaN as equal to NaN and 0.0 as different
        // from -0.0.
        return Double.compare(surface.originLat, originLat) == 0 &&
                Double.compare(surface.originLng, originLng) == 0 &&
                geoConversion == surface.geoConversion &&
                surfaceId.equals(surface.surfaceId) &&
                name.equals(surface.name) &&
                appKey.equals(surface.appKey) &&
                Objects.equals(floor, surface.floor);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal surfaces share a hash.
        return Objects.hash(surfaceId, name, originLat, originLng, appKey, floor, geoConversion);
    }

    /**
     * Alias for decode.
     */
    public static String text(Object o) { return decode(o); }

    /**
     * Casts the argument to String, so any other type throws ClassCastException. Walking backward
     * from the last character, it XORs characters alternately with 0x08 and 0x1c, starting with
     * 0x08 on the last one. The output has the same length as the input, and because XOR undoes
     * itself, decoding a result gives back the input.
     */
    public static String decode(Object obj) {
        String str = (String) obj;
        char[] newString = new char[str.length()];
        for (int i = newString.length-1; i >= 0;) {
            newString[i] = (char) (str.charAt(i--) ^ 0x08);
            if (i < 0)
                break;
            newString[i] = (char) (str.charAt(i--) ^ 0x1c);
        }
        return new String(newString);
    }
}
