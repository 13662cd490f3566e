package net.pelvevik.android.core;

import android.os.Binder;

/**
 * Class returned by the service when binding, allows access to information and control
 * on the service.
 */
public final class ServiceBinder extends Binder {
    final PelveVikService service;

    public ServiceBinder(PelveVikService service) {
        this.service = service;
    }

    /**
     * Get the service managed by the binder
     * @return PelveVikService The Service being bound
     */
    PelveVikService getService() {
        return service;
    }
}
