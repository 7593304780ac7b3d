/*
 * One-shot worker that reports locating to any attached listener, blocks until the location
 * director has a fix, reports idle, then starts the forecast download. At the end it interrupts
 * the loop's sleep so widgets and the notification pick up the new data.
 */
package ru.dorveto.livewallpapers.Service;

import ru.dorveto.livewallpapers.Service.weather.WeatherSource;

final class UpdateThread extends Thread {

    private Bastion7Service service;

    UpdateThread(Bastion7Service service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // The listener is read again at each step because setListener can set or clear it from
        // another thread mid-run.
        if (service.listener != null) {
            service.listener.onStatusChanged(WeatherSource.STATUS_LOCATING);
        }

        service.updater.waitForFix();

        if (service.listener != null) {
            service.listener.onStatusChanged(WeatherSource.STATUS_IDLE);
        }

        // STATUS_IDLE is reported again when startDownload returns false.
        if (!service.forecastManager.startDownload() && service.listener != null) {
            service.listener.onStatusChanged(WeatherSource.STATUS_IDLE);
        }

        if (service.running) {
            service.updateThread.interrupt();
        }
    }

}
