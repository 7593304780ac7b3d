/*
 * Tracks screen on and off for Bastion7Service by writing its keyguardLocked flag, which the loop
 * reads to skip work and sleep longer while the screen is off.
 */
package ru.dorveto.livewallpapers.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class ScreenStateReceiver extends BroadcastReceiver {

    private Bastion7Service service;

    ScreenStateReceiver(Bastion7Service service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Called on screen state change
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            Log.d(service.logTag, "ScreenStateBroadcastReceiver ACTION_SCREEN_OFF");
            service.keyguardLocked = true;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            Log.d(service.logTag, "ScreenStateBroadcastReceiver ACTION_SCREEN_ON");
            service.keyguardLocked = false;
            // On screen on, a running loop is woken early by interrupting its sleep, so the
            // display refreshes at once; otherwise a new loop thread is started.
            if (service.running) {
                service.updateThread.interrupt();
            } else {
                service.startUpdateThread();
            }
        }
    }

}
