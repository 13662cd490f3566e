// Stand-in for the Mapbox Maps SDK's LocationComponent: takes locations from its LocationEngine and moves the camera in the tracking modes (nothing is drawn).
package com.mapbox.mapboxsdk.location;

import android.location.Location;
import android.os.Looper;

import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

public final class LocationComponent {

    private final MapboxMap mapboxMap;
    private final List<OnCameraTrackingChangedListener> cameraTrackingListeners = new ArrayList<>();
    private final LocationEngineCallback<LocationEngineResult> callback = new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult result) {
            if (enabled && result.getLastLocation() != null) {
                lastLocation = result.getLastLocation();
                follow();
            }
        }

        @Override
        public void onFailure(Exception exception) {
        }
    };
    private LocationComponentActivationOptions activationOptions;
    private LocationComponentOptions options;
    private LocationComponentCompassEngine compassEngine;
    private Location lastLocation;
    private boolean enabled;
    private boolean updating;
    private int cameraMode = CameraMode.NONE;
    private int renderMode = RenderMode.NORMAL;

    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(LocationComponentActivationOptions activationOptions) {
        this.activationOptions = activationOptions;
        options = activationOptions.locationComponentOptions;
        compassEngine = new LocationComponentCompassEngine(activationOptions.context, this::follow);
    }

    public void applyStyle(LocationComponentOptions options) {
        this.options = options;
    }

    public void setLocationComponentEnabled(boolean enabled) {
        if (activationOptions == null) {
            // The SDK throws LocationComponentNotInitializedException here; this stub throws
            // IllegalStateException instead.
            throw new IllegalStateException("The LocationComponent has to be activated first");
        }
        this.enabled = enabled;
        if (enabled) {
            onStart();
        } else {
            onStop();
        }
    }

    public void setCameraMode(int cameraMode) {
        if (this.cameraMode != cameraMode) {
            this.cameraMode = cameraMode;
            updateCompass();
            follow();
            // Only onCameraTrackingChanged is ever sent; no gesture here ends tracking, so unlike
            // in the SDK, listeners never get onCameraTrackingDismissed.
            for (OnCameraTrackingChangedListener listener : new ArrayList<>(cameraTrackingListeners)) {
                listener.onCameraTrackingChanged(cameraMode);
            }
        }
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        updateCompass();
    }

    public CompassEngine getCompassEngine() {
        return compassEngine;
    }

    public void addOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) {
        cameraTrackingListeners.add(listener);
    }

    public void onStart() {
        if (enabled && !updating && activationOptions.locationEngine != null) {
            updating = true;
            activationOptions.locationEngine.requestLocationUpdates(activationOptions.locationEngineRequest, callback, Looper.getMainLooper());
            activationOptions.locationEngine.getLastLocation(callback);
        }
        updateCompass();
    }

    public void onStop() {
        if (updating) {
            updating = false;
            activationOptions.locationEngine.removeLocationUpdates(callback);
        }
        updateCompass();
    }

    private void updateCompass() {
        if (compassEngine == null) {
            return;
        }
        if (updating && (renderMode == RenderMode.COMPASS || cameraMode == CameraMode.TRACKING_COMPASS)) {
            compassEngine.start();
        } else {
            compassEngine.stop();
        }
    }

    private void follow() {
        if (lastLocation == null || (cameraMode != CameraMode.TRACKING && cameraMode != CameraMode.TRACKING_COMPASS)) {
            return;
        }
        CameraPosition.Builder position = new CameraPosition.Builder()
                .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        if (cameraMode == CameraMode.TRACKING_COMPASS) {
            position.bearing(compassEngine.getLastHeading());
        }
        // The camera jumps straight to the fix in one move, where the SDK animates the tracking
        // camera.
        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position.build()));
    }
}
