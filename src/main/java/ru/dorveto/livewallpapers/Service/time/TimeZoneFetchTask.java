/*
 * Runnable for the thread started by requestTimeZone. It calls fetchTimeZone with the captured
 * coordinates and notify flag, which is true on that path, so the listener hears the result when
 * the fetch ends.
 */
package ru.dorveto.livewallpapers.Service.time;

final class TimeZoneFetchTask implements Runnable {
    private TimeZoneDirector director;
    private float latitude;
    private float longitude;
    private boolean notifyListener;

    TimeZoneFetchTask(TimeZoneDirector director, float latitude, float longitude, boolean notifyListener) {
        this.director = director;
        this.latitude = latitude;
        this.longitude = longitude;
        this.notifyListener = notifyListener;
    }

    @Override
    public final void run() {
        director.fetchTimeZone(latitude, longitude, notifyListener);
    }
}
