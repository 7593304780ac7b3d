/*
 * Returned from onBind; a bound client uses getService to reach the running Bastion7Service
 * instance directly.
 */
package ru.dorveto.livewallpapers.Service;

import android.os.Binder;

public final class ServiceBinder extends Binder {

    private Bastion7Service service;

    public ServiceBinder(Bastion7Service service) {
        this.service = service;
    }

    public final Bastion7Service getService() {
        return service;
    }

}
