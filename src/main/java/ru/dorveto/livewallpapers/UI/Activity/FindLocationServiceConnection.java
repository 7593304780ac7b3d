/*
 * Keeps FindLocationActivity's view of the location service current. On connect it stores the
 * service from the binder and sets serviceBound; on disconnect it only clears the flag.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import ru.dorveto.livewallpapers.Service.ServiceBinder;

final class FindLocationServiceConnection implements ServiceConnection {

    private FindLocationActivity activity;

    FindLocationServiceConnection(FindLocationActivity findLocationActivity) {
        activity = findLocationActivity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The service is stored before the flag is set, so code that checks serviceBound finds
        // locationService already filled.
        activity.locationService = ((ServiceBinder) service).getService();
        activity.serviceBound = true;
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        activity.serviceBound = false;
    }
}
