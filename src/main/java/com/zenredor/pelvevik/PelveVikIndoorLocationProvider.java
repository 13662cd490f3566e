/*
 * Adapts the PelveVik SDK's position callbacks to the IndoorLocationProvider contract. start()
 * registers this object with the SDK's shared instance, each onLocation converts an SDK position
 * into an IndoorLocation, and stop() deregisters it. Both lifecycle methods report through the
 * dispatch methods, and isStarted() only reflects the local flag they set.
 */
package com.zenredor.pelvevik;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;
import net.pelvevik.android.core.Location;
import net.pelvevik.android.core.LocationListener;
import net.pelvevik.android.core.PelveVik;

/**
 * Hands the positions of the PelveVik SDK (started in MenuFragment) to the indoor map.
 */
public class PelveVikIndoorLocationProvider extends IndoorLocationProvider implements LocationListener {

    private static final String PROVIDER_NAME = "pelvevik";

    // Positions arrive on the SDK's worker thread; the map takes them on the main thread
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started = false;

    public PelveVikIndoorLocationProvider(Application application) {
    }

    @Override
    public boolean supportsFloor() {
        return true;
    }

    @Override
    public void start() {
        PelveVik pelveVik = PelveVik.getInstance();
        // Without a running SDK instance the provider reports an error and stays unstarted, so
        // isStarted() keeps returning false.
        if (pelveVik == null) {
            dispatchOnProviderError(new Error("PelveVik is not started"));
            return;
        }
        pelveVik.registerPositionCallback(this);
        started = true;
        dispatchOnProviderStarted();
    }

    @Override
    public void stop() {
        PelveVik pelveVik = PelveVik.getInstance();
        if (pelveVik != null) {
            pelveVik.deregisterPositionCallback();
        }
        // Stopped is dispatched even when the SDK instance is gone and nothing was deregistered.
        started = false;
        dispatchOnProviderStopped();
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void onLocation(Location location) {
        android.location.Location androidLocation = new android.location.Location(PROVIDER_NAME);
        androidLocation.setLatitude(location.getLatitude());
        androidLocation.setLongitude(location.getLongitude());
        androidLocation.setTime(location.getTimestamp());
        // A missing floor stays null in the IndoorLocation; an SDK floor of 2 becomes 2.0.
        Double floor = location.getFloor() == null ? null : location.getFloor().doubleValue();
        IndoorLocation indoorLocation = new IndoorLocation(androidLocation, floor);
        handler.post(() -> dispatchIndoorLocationChange(indoorLocation));
    }
}
