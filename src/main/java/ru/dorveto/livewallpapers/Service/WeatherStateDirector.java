/*
 * Keeps the forecast that drives the wallpaper's weather and answers per-frame requests for the
 * conditions at a given time. The constructor restores the last forecast from an XML cache file,
 * and startDownload asks a weather provider for fresh data. Results come back through
 * onWeatherReady or onDownloadFailed, which store the entries, regroup them by local day for the
 * current time zone, rewrite the cache and report status codes to the WeatherStatusListener.
 * fillWeather starts a download when the location moved, the source setting changed or the data is
 * stale, then fills a SolarState from the stored entries. With source setting 0, a MetNo request
 * is followed by a METAR request for the nearest airport, toggled by useAlternateSource.
 */
package ru.dorveto.livewallpapers.Service;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.TimeZone;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.UI.WeatherUtils;
import ru.dorveto.livewallpapers.core.AssetLocation;
import ru.dorveto.livewallpapers.core.DaySegment;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.TimeSpan;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.Service.location.LocationDirector;
import ru.dorveto.livewallpapers.Service.time.ServerClock;
import ru.dorveto.livewallpapers.Service.time.TimeZoneDirector;
import ru.dorveto.livewallpapers.Service.weather.Airport;
import ru.dorveto.livewallpapers.Service.weather.DarkSkyProvider;
import ru.dorveto.livewallpapers.Service.weather.MetNoProvider;
import ru.dorveto.livewallpapers.Service.weather.MetarSource;
import ru.dorveto.livewallpapers.Service.weather.WeatherCallback;
import ru.dorveto.livewallpapers.Service.weather.WeatherSource;
import ru.dorveto.livewallpapers.Service.weather.WeatherUndergroundSource;

public final class WeatherStateDirector implements WeatherCallback {

    private static final String TAG = "BS7 StateDirector";

    /**
     * Airport list read from "metar.txt" the first time a METAR request is built, then reused.
     */
    private Airport[] metarData;
    /**
     * weatherEntries is the raw forecast, which fillWeather treats as sorted by ascending
     * timestamp; localEntries is the same data grouped per day in the active zone; warnings holds
     * alert spans and is never null once onWeatherReady or clearWeather has run.
     */
    private Array weatherEntries, localEntries, warnings;
    private LocationDirector location;
    private SunCalculator sunCalculator;
    private WeatherStatusListener listener;
    public float latitude, longitude;
    public String locationName;
    public long  updateTime;
    /**
     * isEmpty stays true until onWeatherReady stores at least one entry; isDownloading blocks a
     * second request until one of the two callbacks clears it.
     */
    public boolean isEmpty, isDownloading;
    /**
     * Source of the stored data, with METAR stored as 0 so both halves of the MetNo/METAR chain
     * match the setting value 0 in fillWeather.
     */
    public int weatherSource;
    /**
     * Hash of localEntries, recomputed on every regrouping.
     */
    private int entriesHash;
    /**
     * Time of the last startDownload call that got past the busy check, used by fillWeather to
     * hold back retries for 10000 ms.
     */
    private long lastRequestTime;
    /**
     * ID of the zone used for the current grouping; onTimeZoneChanged acts only when a different
     * ID arrives.
     */
    private String timeZoneId;
    /**
     * Status reported when the METAR half of the chain finds no airport: 0 after a MetNo success,
     * STATUS_FAILED after a MetNo failure.
     */
    private int lastStatus;
    /**
     * True after a MetNo request is started; the next startDownload under setting 0 then uses
     * METAR and resets it.
     */
    private boolean useAlternateSource = false;
    /**
     * Set by markLocationChanged and cleared by onWeatherReady when data for a nearby point
     * arrives; while set, fillWeather keeps requesting downloads.
     */
    private boolean  locationChanged;
    /**
     * The cache file is WallpaperConfig.wallpaperKey + "weatherxml" + separator + "weather.xml".
     */
    private String cacheDir = "weatherxml";
    private String cacheFileName = "weather.xml";
    /**
     * Entries set from outside through setPending; any regrouping discards them.
     */
    private Array pending;
    private Context context;
    private TimeZoneDirector timeZoneDirector;
    private FirebaseAnalytics analytics;

    /**
     * loadFromMemory runs last, once the timeZoneDirector and listener are set. At that point updateTime
     * is still 0, so any cached file whose updateTime is not negative is loaded.
     */
    public WeatherStateDirector(Context context, LocationDirector locationDirector, ServerClock clock, WeatherStatusListener listener)  {
        analytics = FirebaseAnalytics.getInstance(context);

        isEmpty = true;
        isDownloading = false;
        this.context = context;
        this.location = locationDirector;
        this.sunCalculator = new SunCalculator();
        // The director receives this instance as its callback, so it has to exist before
        // loadFromMemory, which may pass it a restored zone.
        timeZoneDirector = new TimeZoneDirector(context, this, clock);
        this.listener = listener;
        loadFromMemory();
    }

    /**
     * Regroups weatherEntries into per-day entries for the given zone and refreshes the hash;
     * weatherEntries must already hold the new data.
     */
    private void applyTimeZone(TimeZone timeZone) {
        timeZoneId = timeZone.getID();
        localEntries = DaySegment.groupByDay(weatherEntries, timeZone);
        entriesHash = localEntries.hashCode();
        pending = null;
    }

    /**
     * Rebuilds the forecast from the cache file and hands it to onWeatherReady with download
     * false, so nothing is saved or fetched. A missing file, or any exception while reading or
     * parsing, ends in clearWeather.
     */
    private void loadFromMemory() {
        Log.d(TAG, "Attempt load weather from memory");
        Array<SolarState> parseEntries = new Array<SolarState>();
        Array<SolarState> parseLocal = new Array<SolarState>();
        Array<TimeSpan> parseAlerts = new Array<TimeSpan>();

        try {
            XmlReader r = new XmlReader();
            String fPath = WallpaperConfig.wallpaperKey + cacheDir + File.separator + cacheFileName;
            File outFile = new File(fPath);
            if (!outFile.exists()) {
                clearWeather();
                return;
            }
            FileInputStream str = new FileInputStream(outFile);

            XmlReader.Element results = r.parse(str);
            // The whole document is parsed into memory before this point, so the stream can be
            // closed before the attributes are read.
            str.close();
            // A missing attribute reads as 0.
            long responseTime = Long.parseLong(results.getAttribute("updateTime", "0"));
            if (updateTime > responseTime) {
                return;
            }

            float parseLat = Float.parseFloat(results.getAttribute("lat", "0"));
            float parseLng = Float.parseFloat(results.getAttribute("lng", "0"));
            String parseLocationName = results.getAttribute("locationString", "");
            int parseWeatherSourceName = Integer.parseInt(results.getAttribute("weatherSource", "0"));

            // The zone is restored only if saveWeather wrote it, which happens when the timeZoneDirector
            // was not using the device zone. Otherwise the device default is used.
            if (Boolean.parseBoolean(results.getAttribute("downloaded_timezone", "false"))) {
                float latParse = Float.parseFloat(results.getAttribute("lat_timezone", "0"));
                float lngParse = Float.parseFloat(results.getAttribute("lng_timezone", "0"));
                timeZoneId = results.getAttribute("timezone", "0");
                long cOffset = Long.parseLong(results.getAttribute("clock_offset", "0"));
                timeZoneDirector.setTimeZone(timeZoneId, 0L, cOffset, latParse, lngParse);
            }
            else {
                timeZoneId = TimeZone.getDefault().getID();
            }

            Array parseDataList = results.getChildrenByName("state");
            for (int i = 0; i < parseDataList.size; i++) {
                XmlReader.Element childNode = (XmlReader.Element) parseDataList.get(i);
                SolarState state = new SolarState(Long.parseLong(childNode.getAttribute("timeNumber", "0")),
                        Integer.parseInt(childNode.getAttribute("weatherSource", "0")),
                        Long.parseLong(childNode.getAttribute("downloadTime", "0")));
                state.latitudeDeg = Float.parseFloat(childNode.getAttribute("lat", "0"));
                state.longitudeDeg = Float.parseFloat(childNode.getAttribute("lng", "0"));
                // An absent weather type defaults to -1, unlike the other numeric fields, which
                // default to 0.
                state.stateValue = Integer.parseInt(childNode.getAttribute("weatherType", "-1"));
                state.temperature = Float.parseFloat(childNode.getAttribute("temperature", "0"));
                state.feelsLike = Float.parseFloat(childNode.getAttribute("temperatureFeelsLike", "0"));
                state.cloudCover = Float.parseFloat(childNode.getAttribute("cloudiness", "0"));
                state.condition = Integer.parseInt(childNode.getAttribute("precipitationType", "0"));
                state.precipitation = Float.parseFloat(childNode.getAttribute("precipitation", "0"));
                state.precipitationTrend = Float.parseFloat(childNode.getAttribute("precipitationProbability", "0"));
                state.thunder = Boolean.parseBoolean(childNode.getAttribute("thunder", "false"));
                state.windSpeed = Float.parseFloat(childNode.getAttribute("windSpeed", "0"));
                state.windBearing = Float.parseFloat(childNode.getAttribute("windDirection", "0"));
                state.humidity = Float.parseFloat(childNode.getAttribute("humidity", "0"));
                state.pressure = Float.parseFloat(childNode.getAttribute("pressure", "0"));
                state.fog = Float.parseFloat(childNode.getAttribute("fog", "0"));
                state.dewPoint = Float.parseFloat(childNode.getAttribute("dewpointTemperature", "0"));
                state.label = childNode.getAttribute("description", "");
                // An empty description becomes null again; saveWeather writes the attribute only
                // for non-null labels.
                if (state.label.equals("")) {
                    state.label = null;
                }
                parseEntries.add(state);
            }

            Array parseAlertsList = results.getChildrenByName("warning");
            for (int i = 0; i < parseAlertsList.size; i++) {
                XmlReader.Element childNode = (XmlReader.Element) parseAlertsList.get(i);
                TimeSpan warning = new TimeSpan();
                // Warnings with an empty description are dropped.
                warning.label = childNode.getAttribute("description", "0");
                warning.start = Long.parseLong(childNode.getAttribute("timeStart", "0"));
                warning.end = Long.parseLong(childNode.getAttribute("timeFinish", "0"));
                if (warning.label.equals("")) {
                    warning = null;
                }
                if (warning != null) parseAlerts.add(warning);
            }

            onWeatherReady(responseTime, parseLat, parseLng, parseLocationName, parseWeatherSourceName,
                    parseEntries, parseAlerts, false);
            Log.d(TAG, "WeatherInfo load successfully!");
            return;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Reached only after an exception, so partly parsed data is never kept.
        clearWeather();
    }

    /**
     * Replaces the three arrays with empty ones; isEmpty and updateTime are left as they were.
     */
    private void clearWeather() {
        weatherEntries = new Array<SolarState>();
        localEntries = new Array<SolarState>();
        warnings = new Array<TimeSpan>();
        Log.d(TAG, "WeatherInfo is empty inited");
    }

    /**
     * Overwrites the cache with a "results" root holding location and source, optional zone
     * attributes, one "state" element per non-null entry and one "warning" per non-null alert.
     * Attribute names match those read by loadFromMemory. Exceptions are printed and swallowed, so
     * a failed save leaves the in-memory data untouched.
     */
    private void saveWeather() {
        BufferedWriter writer = null;

        try {
            String fPath = WallpaperConfig.wallpaperKey + cacheDir;
            File outFile = new File(fPath);
            if (!outFile.exists()) {
                // Creates the cache folder on the first save.
                outFile.mkdirs();
            }

            fPath += File.separator + cacheFileName;
            outFile = new File(fPath);
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile)));

            XmlWriter wr = new XmlWriter(writer);
            XmlWriter rootNode = wr.element("results")
                    .attribute("updateTime", updateTime)
                    .attribute("lat", latitude)
                    .attribute("lng", longitude)
                    .attribute("locationString", locationName)
                    .attribute("weatherSource", weatherSource);

            // Zone attributes are written only when a zone other than the device default is
            // active; without them the loader falls back to the device zone.
            if (!timeZoneDirector.isUsingDeviceZone()) {
                rootNode.attribute("timezone", timeZoneDirector.getTimeZone().getID())
                        .attribute("clock_offset", timeZoneDirector.getClockOffset())
                        .attribute("lat_timezone", timeZoneDirector.latitude)
                        .attribute("lng_timezone", timeZoneDirector.longitude)
                        .attribute("downloaded_timezone", true);
            }

            for (int i = 0; i < weatherEntries.size; i++) {

                SolarState state = (SolarState) weatherEntries.get(i);
                if (state == null) {
                    continue;
                }
                XmlWriter element = wr.element("state")
                        .attribute("timeNumber", state.timestamp)
                        .attribute("weatherSource", state.sourceId)
                        .attribute("downloadTime", state.downloadTime)
                        .attribute("lat", state.latitudeDeg)
                        .attribute("lng", state.longitudeDeg)
                        .attribute("weatherType", state.stateValue)
                        .attribute("temperature", state.temperature)
                        .attribute("temperatureFeelsLike", state.feelsLike)
                        .attribute("cloudiness", state.cloudCover)
                        .attribute("precipitationType", state.condition)
                        .attribute("precipitation", state.precipitation)
                        .attribute("precipitationProbability", state.precipitationTrend)
                        .attribute("thunder", state.thunder)
                        .attribute("windSpeed", state.windSpeed)
                        .attribute("windDirection", state.windBearing)
                        .attribute("humidity", state.humidity)
                        .attribute("pressure", state.pressure)
                        .attribute("fog", state.fog)
                        .attribute("dewpointTemperature", state.dewPoint);
                if (state.label != null) {
                    element.attribute("description", state.label);
                }
                // Closes each state element before the next one opens, so states do not nest.
                element.pop();
            }

            for (int i = 0; i < warnings.size; i++) {
                TimeSpan warning = (TimeSpan) warnings.get(i);
                if (warning == null) {
                    continue;
                }
                wr.element("warning")
                        .attribute("description", warning.label)
                        .attribute("timeStart", warning.start)
                        .attribute("timeFinish", warning.end)
                        .pop();
            }

            // Closes any open elements, including the root, and the underlying writer; the second
            // close in finally then has nothing left to do.
            wr.close();
            Log.d(TAG, "weatherInfo save successfully!");
        } catch (GdxRuntimeException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Flags a re-download when either coordinate is exactly 0 or the haversine distance to the
     * stored forecast point exceeds WallpaperConfig.locationChangeDistance.
     */
    public void markLocationChanged(float lat, float lng) {
        if (lat == 0 || lng == 0 || WallpaperUtils.haversine(lat, lng, latitude, longitude) > WallpaperConfig.locationChangeDistance ) {
            locationChanged = true;
        }
    }

    /**
     * This is called both after a download and from the cache load. Only a download (download ==
     * true) updates the timeZoneDirector location, saves, continues the source chain and logs an event.
     */
    @Override
    public void onWeatherReady(long time, float lat, float lng, String name, int source,
            Array eList, Array wList, boolean download) {
        if (download) Log.d(TAG, "onWeatherDownload success");

        // The entries must be stored before applyTimeZone, which groups weatherEntries.
        weatherEntries = eList;
        // After a download the zone director is given the forecast point before its zone is read
        // for grouping.
        if (download) timeZoneDirector.updateLocation(lat, lng, false);
        applyTimeZone(timeZoneDirector.getTimeZone());
        warnings = (wList == null) ? new Array<TimeSpan>() : wList;
        updateTime = time;

        // Clears the flag only when the forecast point lies within the threshold of the current
        // device location; otherwise it stays set and fillWeather asks again.
        if ( WallpaperUtils.haversine(location.latitude, location.longitude, lat, lng) <  WallpaperConfig.locationChangeDistance) {
            this.locationChanged = false;
        }

        latitude = lat;
        longitude = lng;
        locationName = name;
        WallpaperConfig.tablet = true;
        // This value is compared with WallpaperConfig.loadedSceneCount in fillWeather. A mismatch
        // starts a new download.
        weatherSource = (source == WeatherSource.SOURCE_METAR) ? 0 : source;
        // An empty result still replaces the previous forecast but marks the director empty.
        isEmpty = (weatherEntries.size > 0) ? false : true;
        isDownloading = false;

        if (download) {
            saveWeather();
            // After a MetNo success the flag is still set, so the METAR request runs next with
            // lastStatus 0, and the listener hears only when that request ends.
            if (useAlternateSource) {
                lastStatus = 0;
                startDownload();
            } else if (listener != null) {
                listener.onStatusChanged(0);
            }

            Bundle bundle = new Bundle();
            // The event name carries the stored source, so MetNo and METAR both log
            // "weather_download_0".
            analytics.logEvent("weather_download_" + weatherSource, bundle);
        }
    }

    public void setPending(Array entries) {
        pending = entries;
    }

    public void onTimeZoneChanged(TimeZone timeZone) {
        // Ignored while a download runs, because onWeatherReady regroups with the current zone
        // anyway; ignored when empty, leaving timeZoneId unchanged.
        if (!timeZone.getID().equals(timeZoneId) && !isDownloading) {
            if (isEmpty) {
                return;
            }

            applyTimeZone(timeZone);
            saveWeather();

            if (listener != null) {
                listener.onStatusChanged(WeatherSource.STATUS_TIME_ZONE_CHANGED);
            }
        }
    }

    /**
     * Each setting overrides one field only when it is zero or more; a negative value leaves the
     * forecast value in place.
     */
    public void applyUserAdjustments(SolarState state) {
        if (WallpaperConfig.forcedSunAngle >= 0) {
            SunCalculator.setSunAngle(WallpaperConfig.forcedSunAngle, state);
        }
        if (WallpaperConfig.forcedCloudiness >= 0) {
            state.cloudCover = WallpaperConfig.forcedCloudiness;
        }
        if (WallpaperConfig.forcedPrecipitationType >= 0) {
            // Forcing a precipitation type also forces the amount from
            // WallpaperConfig.forcedPrecipitation.
            state.condition = WallpaperConfig.forcedPrecipitationType;
            state.precipitation = WallpaperConfig.forcedPrecipitation;
        }
        if (WallpaperConfig.forcedFog >= 0) {
            state.fog = WallpaperConfig.forcedFog;
        }
    }

    /**
     * Sets a calm, clear scene with no forecast data. The sun angle depends on sunProgress: for
     * example, 10 gives 0.5 and -8 gives -0.5. Assets from the snow folder also get falling
     * precipitation at 0.6.
     */
    public void applyWallpaperDefaults(SolarState state, AssetLocation asset) {
        state.windSpeed = 3.0f;
        state.dayMode = 0;
        state.fog = 0.0f;
        state.cloudCover = 0.0f;
        state.precipitation = 0.0f;
        state.sunOffset = 0.6f;
        state.condition = 0;
        SunCalculator.setSunAngle(state.sunProgress > -5 ? 0.5f : -0.5f, state);
        if (asset != null && asset.getFolder().equals("ru.dorveto.livewallpapers.snowwallpapers")) {
            state.condition = SolarState.kindFalling;
            state.precipitation = 0.6f;
        }
    }

    /**
     * Fills output for its own timestamp. Before that, a download starts when none is running, the
     * device location is known, and the location moved, the source setting differs from the stored
     * source, or WallpaperUtils.withinWindow reports the last request outside 10000 ms and the
     * last update outside sceneChangeIntervalMs.
     */
    public void fillWeather(SolarState output, boolean fullUpdate) {
        // request update
        if (!isDownloading && this.location.latitude != 0 && this.location.longitude != 0 &&
                (locationChanged || this.weatherSource != WallpaperConfig.loadedSceneCount ||
                        (!WallpaperUtils.withinWindow(lastRequestTime, System.currentTimeMillis(), 10000) &&
                                !WallpaperUtils.withinWindow(updateTime, System.currentTimeMillis(), WallpaperConfig.sceneChangeIntervalMs)))) {
            startDownload();
        }

        // update timezone
        timeZoneDirector.updateLocation(latitude, longitude, true);
        long timestamp = output.timestamp;
        // Clears output except its timestamp, so with no data only the sun values computed below
        // are filled in.
        output.reset(timestamp, 0, 0, false);

        if (!isEmpty && weatherEntries.size != 0) {
            // take the stored state(s) around the timestamp
            long lastTimestamp = ((SolarState)weatherEntries.get(weatherEntries.size - 1)).timestamp;
            // Past the last entry: within refreshIntervalMs the last entry is copied; further out
            // only copyRange from the first entry is applied.
            if (timestamp >= lastTimestamp) {
                if (timestamp > ((SolarState) weatherEntries.get(weatherEntries.size - 1)).timestamp + WallpaperConfig.refreshIntervalMs) {
                    output.copyRange((SolarState)weatherEntries.get(0));
                } else {
                    SolarState stateL = (SolarState)weatherEntries.get(weatherEntries.size - 1);
                    output.copyFrom(stateL);
                }
            } else if (timestamp > ((SolarState)weatherEntries.get(0)).timestamp) {
                // Picks the last entry strictly earlier than the timestamp and blends it with the
                // next one. With entries at 1000, 2000 and 3000, timestamp 2500 gives index 1
                // (2000 and 3000), and 2000 gives index 0 (1000 and 2000). The timestamp is below
                // the last entry here, so the loop breaks before the end and selectedIndex + 1
                // always exists.
                int selectedIndex = 0;
                for (int i = 0; i < weatherEntries.size; i++) {
                    if (timestamp > ((SolarState)weatherEntries.get(i)).timestamp) {
                        selectedIndex = i;
                    } else {
                        break;
                    }
                }
                output.blendByTime((SolarState)weatherEntries.get(selectedIndex),
                        (SolarState)weatherEntries.get(selectedIndex + 1));
            } else if (timestamp < ((SolarState)weatherEntries.get(0)).timestamp - WallpaperConfig.refreshIntervalMs) {
                output.copyRange((SolarState)weatherEntries.get(0));
            } else {
                SolarState stateL = (SolarState)weatherEntries.get(0);
                output.copyFrom(stateL);
            }
        }

        // Sun position is computed for the forecast point, not the device location.
        sunCalculator.update(latitude, longitude, output);
        // Day mode from the per-day grouping is computed only when fullUpdate is false.
        if (!fullUpdate) output.computeDayMode(localEntries);
    }

    /**
     * Chooses a provider from WallpaperConfig.loadedSceneCount and starts a fetch under this
     * object's lock. It returns false with a status report when busy, disabled, without location
     * or without an API key. It returns true whenever it gets past those checks, even if no
     * provider matches the setting.
     */
    public boolean startDownload() {
        synchronized (this) {
            if (isDownloading || !WallpaperConfig.rsaCheckEnabled) {
                if (listener != null) {
                    listener.onStatusChanged(WeatherSource.STATUS_FAILED);
                }
                return false;
            }
            // This is set before the network check, so fillWeather waits 10000 ms before retrying
            // even when offline.
            lastRequestTime = System.currentTimeMillis();
            // Offline requests return false without any status report.
            if (!WeatherUtils.isNetworkAvailable(context)) return false;

            if (location.latitude == 0 && location.longitude == 0) {
                Log.d(TAG, "Attempt to download weather - location not specified");
                if (listener != null) {
                    listener.onStatusChanged(WeatherSource.STATUS_NO_LOCATION);
                }
                return false;
            }

            if (location.locationName == null || location.locationName.equals("")) {
                // The name may still be null afterwards; the log line and loc below handle that.
                location.resolveLocationName();
            }

            if (listener != null) {
                listener.onStatusChanged(WeatherSource.STATUS_DOWNLOADING);
            }

            Log.d(TAG, "Attempt to download weather. Location = " + ((location.locationName != null) ? location.locationName : "not find!"));

            WeatherSource activeProvider = null;
            // Setting 0 alternates between providers: the first call starts MetNo and sets the
            // flag, and the callback for that request calls back in here, which takes the METAR
            // branch and clears it.
            if (WallpaperConfig.loadedSceneCount == 0) {
                if (!useAlternateSource) {
                    activeProvider = new MetNoProvider();
                    useAlternateSource = true;
                } else {
                    useAlternateSource = false;

                    if (metarData == null) {
                        metarData = Airport.loadAirports("metar.txt", context);
                    }
                    // Searches within WallpaperConfig.airportSearchRadius of the device location.
                    Airport nearestAirport = Airport.findNearest(location.latitude, location.longitude, metarData, WallpaperConfig.airportSearchRadius);

                    // Reports lastStatus: 0 after a MetNo success, or STATUS_FAILED after a MetNo
                    // failure.
                    if (nearestAirport == null) {
                        Log.d(TAG, "Nearest airport not found!");
                        if (listener != null) {
                            listener.onStatusChanged(lastStatus);
                        }
                        return false;
                    }

                    Log.d(TAG, "Nearest airport - " + nearestAirport.getCode());
                    activeProvider = new MetarSource(nearestAirport.getCode());
                }
            } else if (WallpaperConfig.loadedSceneCount == WeatherSource.SOURCE_DARK_SKY) {
                if (WallpaperConfig.darkSkyApiKey.equals("")) {
                    Log.d(TAG, "Invalid dark sky key!");
                    if (listener != null) {
                        listener.onStatusChanged(WeatherSource.STATUS_INVALID_KEY);
                    }
                    return false;
                }
                activeProvider = new DarkSkyProvider();
            } else if (WallpaperConfig.loadedSceneCount == WeatherSource.SOURCE_WEATHER_UNDERGROUND) {
                if (WallpaperConfig.weatherUndergroundApiKey.equals("")) {
                    Log.d(TAG, "Invalid weather underground key!");
                    if (listener != null) {
                        listener.onStatusChanged(WeatherSource.STATUS_INVALID_KEY);
                    }
                    return false;
                }
                activeProvider = new WeatherUndergroundSource();
            }

            if (activeProvider != null) {
                // Set only when a provider is actually started; onWeatherReady or onDownloadFailed
                // clears it.
                isDownloading = true;

                // Without a name the coordinates are rounded to two decimals, for example 55.7558
                // and 37.6173 become "55.76; 37.62".
                String loc = (location.locationName != null) ? location.locationName : (float) Math.round(location.latitude * 100) / 100 + "; " + (float) Math.round(location.longitude * 100) / 100;
                // The provider gets the current arrays and reports back through this object's
                // callbacks.
                activeProvider.fetch(location.latitude, location.longitude, loc, this, weatherEntries, localEntries, warnings);
            }
            return true;
        }
    }

    @Override
    public void onDownloadFailed() {
        isDownloading = false;
        if (useAlternateSource) {
            lastStatus = WeatherSource.STATUS_FAILED;
            startDownload();
        } else if (listener != null) {
            listener.onStatusChanged(WeatherSource.STATUS_FAILED);
        }
    }

    public Array getLocalEntries() {
        return localEntries;
    }

    public int getEntriesHash() {
        return entriesHash;
    }

    public Array getPending() {
        return pending;
    }

    public TimeZoneDirector getTimeZoneDirector() {
        return timeZoneDirector;
    }

    /**
     * Timestamp of the last raw entry, or 0 when there is none.
     */
    public long getLastEntryTime() {
        if (this.weatherEntries != null && this.weatherEntries.size > 0) {
            return ((SolarState)this.weatherEntries.get(this.weatherEntries.size - 1)).timestamp;
        }
        return 0;
    }

    public SunCalculator getSunCalculator() {
        return this.sunCalculator;
    }
}
