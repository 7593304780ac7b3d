/*
 * Base class for weather providers. fetch stores the callback and starts a new thread running a
 * DownloadTask, which calls the subclass's buildUrl and then parseResponse with the response text.
 * The subclass finishes by calling deliver, which forwards results to the stored listener. There
 * is one listener field per instance, so a later fetch replaces the callback that earlier fetches
 * still running will report to.
 */
package ru.dorveto.livewallpapers.Service.weather;

import com.badlogic.gdx.utils.Array;

import ru.dorveto.livewallpapers.core.SolarState;

public abstract class WeatherSource {

    public static int TYPE_ALL;
    public static int SOURCE_MET_NO_INTERPOLATED = 10;
    public static int SOURCE_DARK_SKY = 1;
    public static int SOURCE_METAR = 2;
    public static int SOURCE_WEATHER_UNDERGROUND = 3;
    public static int TYPE_ALERT;
    public static int UNITS_IMPERIAL_WITHMPH = 1;
    public static int PRIORITY_NONE;
    public static int PRESSURE_MMHG = 1;
    public static int PRESSURE_INHG = 2;
    public static int STATUS_DOWNLOADING = -1;
    public static int LEVEL_ZERO;
    /**
     * Log tag shared by DownloadTask and the sources.
     */
    static String TAG = "BS7 WeatherSource";
    public static int STATUS_FAILED = 1;
    public static int STATUS_NO_LOCATION = 2;
    public static int STATUS_INVALID_KEY = 3;
    public static int STATUS_TIME_ZONE_CHANGED = 4;
    public static int STATUS_LOCATING = 5;
    public static int STATUS_IDLE = 6;
    /**
     * Set by fetch and read later on the download thread by DownloadTask, deliver and subclasses.
     */
    WeatherCallback listener;

    abstract public String buildUrl(float latitude, float longitude);

    final public void fetch(float latitude, float longitude, String locationName, WeatherCallback callback, Array<SolarState> existing, Array<SolarState> localEntries, Array<SolarState> warnings) {
        this.listener = callback;
        this.buildUrl(latitude, longitude);
        DownloadTask dl = new DownloadTask(this, latitude, longitude, locationName, existing, localEntries, warnings);
        Thread thread = new Thread(dl);
        thread.start();
    }

    /**
     * Always passes true as the download flag; without a listener the results are dropped.
     */
    final public void deliver(long timestamp, float latitude, float longitude, String locationName, int sourceType, Array<SolarState> fresh, Array<SolarState> warnings) {
        if (this.listener != null) {
            this.listener.onWeatherReady(timestamp, latitude, longitude, locationName, sourceType, fresh, warnings, true);
        }
    }

    abstract public void parseResponse(String response, float latitude, float longitude, String locationName, Array<SolarState> existing);
}
