// Stand-in for the IndoorLocation library's IndoorLocationProviderListener: receives a provider's events.
package io.indoorlocation.core;

public interface IndoorLocationProviderListener {

    void onProviderStarted();

    void onProviderStopped();

    void onProviderError(Error error);

    void onIndoorLocationChange(IndoorLocation indoorLocation);
}
