package net.pelvevik.android.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.modules.BeaconLastSeen;

/**
 * Wraps the service connection in a way that allows the interface to grab a
 * copy of the service for various requests.
 */
public final class PelveVikServiceConnection implements ServiceConnection {
    private PelveVikService service;

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        ServiceBinder serviceBinder = (ServiceBinder) binder;
        service = serviceBinder.getService();
        Log.i(BeaconLastSeen.decode(""), EventTask.decode("") + (service != null));
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
    }

    public PelveVikService getPelveVikService() {
        return service;
    }
}
