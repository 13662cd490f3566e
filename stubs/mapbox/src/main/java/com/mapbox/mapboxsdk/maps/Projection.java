// Stand-in for the Mapbox Maps SDK's Projection: Web Mercator between LatLng and MapView pixels for the current camera (tilt ignored).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {

    private static final double TILE_SIZE = 512;

    private final MapboxMap map;

    Projection(MapboxMap map) {
        this.map = map;
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = map.getCameraPosition();
        double scale = worldSize(camera);
        double dx = (mercatorX(location.getLongitude()) - mercatorX(camera.target.getLongitude())) * scale;
        double dy = (mercatorY(location.getLatitude()) - mercatorY(camera.target.getLatitude())) * scale;
        double angle = Math.toRadians(camera.bearing);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new PointF((float) (map.width() / 2.0 + dx * cos + dy * sin),
                (float) (map.height() / 2.0 - dx * sin + dy * cos));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double scale = worldSize(camera);
        double sx = point.x - map.width() / 2.0;
        double sy = point.y - map.height() / 2.0;
        double angle = Math.toRadians(camera.bearing);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double x = mercatorX(camera.target.getLongitude()) + (sx * cos - sy * sin) / scale;
        double y = mercatorY(camera.target.getLatitude()) + (sx * sin + sy * cos) / scale;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360 - 180);
    }

    /**
     * Only the bounding box of the four corners is kept, because this stub's VisibleRegion has
     * just latLngBounds. The Mapbox class also carries the corner points as farLeft, farRight,
     * nearLeft and nearRight.
     */
    public VisibleRegion getVisibleRegion() {
        float width = map.width();
        float height = map.height();
        return new VisibleRegion(new LatLngBounds.Builder()
                .include(fromScreenLocation(new PointF(0, 0)))
                .include(fromScreenLocation(new PointF(width, 0)))
                .include(fromScreenLocation(new PointF(0, height)))
                .include(fromScreenLocation(new PointF(width, height)))
                .build());
    }

    private double worldSize(CameraPosition camera) {
        return TILE_SIZE * Math.pow(2, camera.zoom) * map.pixelRatio();
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.051129, Math.min(85.051129, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
