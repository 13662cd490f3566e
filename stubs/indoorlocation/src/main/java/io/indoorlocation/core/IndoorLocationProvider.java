// Stand-in for the IndoorLocation library's IndoorLocationProvider: keeps the last location and tells the listeners.
package io.indoorlocation.core;

import java.util.ArrayList;
import java.util.List;

public abstract class IndoorLocationProvider {

    private final List<IndoorLocationProviderListener> listeners = new ArrayList<>();
    private IndoorLocation lastLocation;

    public abstract boolean supportsFloor();

    public abstract void start();

    public abstract void stop();

    public abstract boolean isStarted();

    public void addListener(IndoorLocationProviderListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IndoorLocationProviderListener listener) {
        listeners.remove(listener);
    }

    public IndoorLocation getLastLocation() {
        return lastLocation;
    }

    public void dispatchIndoorLocationChange(IndoorLocation location) {
        lastLocation = location;
        for (IndoorLocationProviderListener listener : new ArrayList<>(listeners)) {
            listener.onIndoorLocationChange(location);
        }
    }

    public void dispatchOnProviderStarted() {
        for (IndoorLocationProviderListener listener : new ArrayList<>(listeners)) {
            listener.onProviderStarted();
        }
    }

    public void dispatchOnProviderStopped() {
        for (IndoorLocationProviderListener listener : new ArrayList<>(listeners)) {
            listener.onProviderStopped();
        }
    }

    public void dispatchOnProviderError(Error error) {
        for (IndoorLocationProviderListener listener : new ArrayList<>(listeners)) {
            listener.onProviderError(error);
        }
    }
}
