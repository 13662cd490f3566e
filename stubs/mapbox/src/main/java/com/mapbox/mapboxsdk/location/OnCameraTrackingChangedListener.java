// Stand-in for the Mapbox Maps SDK's OnCameraTrackingChangedListener: told when the location camera mode changes or is dismissed.
package com.mapbox.mapboxsdk.location;

public interface OnCameraTrackingChangedListener {

    void onCameraTrackingDismissed();

    void onCameraTrackingChanged(int currentMode);
}
