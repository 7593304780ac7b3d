package ru.dorveto.livewallpapers.Service;

import android.util.Log;

import ru.dorveto.livewallpapers.UI.WeatherUtils;
import ru.dorveto.livewallpapers.WallpaperConfig;

/**
 * Worker loop behind updateThread; it runs until service.running is cleared.
 */
final class MinutelyUpdater implements Runnable {

    private Bastion7Service service;

    MinutelyUpdater(Bastion7Service service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.running = true;
        while (service.running) {
            //Always update the widgets with new data, even if notifications are off.
            if (!service.keyguardLocked && (WallpaperConfig.useNotification || WallpaperConfig.useNotification != service.notificationShown
                    || WallpaperConfig.visible
                    || WeatherUtils.hasWidgets(service.appContext))) {
                service.updateWidgetsAndNotifications();
            }
            long timeToSleep;
            // Sleep until the next minute, or much longer while the screen is off or nothing needs updating
            if (!service.keyguardLocked && (WallpaperConfig.useNotification || WeatherUtils.hasWidgets(service.appContext))) {
                // Sleeps to the next minute boundary of the clock: at 45,300 ms past the minute it
                // sleeps 14,700 ms.
                timeToSleep = (60 * 1000) - service.timeSource.getCurrentTime() % (60 * 1000);
            } else {
                // 6,000,000 ms, i.e. 100 minutes; screen-on, start commands and status changes
                // interrupt it earlier.
                timeToSleep = (60 * 1000) * 100;
            }

            try {
                Thread.sleep(timeToSleep);
            } catch (InterruptedException e) {
                // interrupted to force an early update
            }
            Log.d(service.logTag, "MINUTELLY UPDATE");
        }
        service.running  = false;
    }

}
