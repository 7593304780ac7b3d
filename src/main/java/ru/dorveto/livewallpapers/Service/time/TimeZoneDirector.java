/*
 * Keeps the time zone used to format times and a clock offset, both taken from a remote time-zone
 * service queried by position. updateLocation decides whether and how to call requestTimeZone.
 * fetchTimeZone runs on the caller's thread or on a TimeZoneFetchTask thread and parses the JSON
 * reply. It hands the result to setTimeZone, which resolves a TimeZone and pushes the offset into
 * ServerClock. Only the threaded path notifies WeatherStateDirector. The synchronized formatting
 * methods share one Calendar.
 */
package ru.dorveto.livewallpapers.Service.time;

import android.content.Context;
import android.util.Log;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import ru.dorveto.livewallpapers.Service.WeatherStateDirector;
import ru.dorveto.livewallpapers.UI.WeatherUtils;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.WallpaperConfig;

public final class TimeZoneDirector {

    private String logTag = "BS7 TimeZoneDirector";
    private TimeZone timeZone;
    private Calendar calendar;
    public float latitude;
    public float longitude;
    private Context context;
    private boolean hasTimeZone;
    private long clockOffset;
    private boolean useSystemZone;
    private ServerClock serverClock;
    private long lastRequestTime;
    private long lastCheckTime;
    private int retryCount;
    private WeatherStateDirector listener;
    private static final String[] apiKeys = new String[]{"TIMEZONEDB_API_KEY_0", "TIMEZONEDB_API_KEY_1", "TIMEZONEDB_API_KEY_2","TIMEZONEDB_API_KEY_3",
            "TIMEZONEDB_API_KEY_4","TIMEZONEDB_API_KEY_5","TIMEZONEDB_API_KEY_6","TIMEZONEDB_API_KEY_7","TIMEZONEDB_API_KEY_8","TIMEZONEDB_API_KEY_9","TIMEZONEDB_API_KEY_10"};

    /**
     * Starts with the device zone until setTimeZone succeeds.
     */
    public TimeZoneDirector(Context context, WeatherStateDirector listener, ServerClock serverClock) {
        this.calendar = Calendar.getInstance();
        this.context = context;
        this.serverClock = serverClock;
        this.listener = listener;
        timeZone = TimeZone.getDefault();
    }

    private void requestTimeZone(float latitude, float longitude, boolean async) {
        // Stamped before the network check, so a failed attempt still starts the 30000 ms wait
        // used by updateLocation.
        lastRequestTime = System.currentTimeMillis();
        if (!WeatherUtils.isNetworkAvailable(context)) {
            return;
        } else if (async && WallpaperUtils.haversine(latitude, longitude, this.latitude, this.longitude) < WallpaperConfig.nearbyDistance) {
            return;
        }
        // Counts threaded attempts; the synchronous path resets it, which re-enables the two
        // retries allowed by updateLocation.
        retryCount++;
        if (async) {
            new Thread(new TimeZoneFetchTask(this, latitude, longitude, async)).start();
        } else {
            retryCount = 0;
            fetchTimeZone(latitude, longitude, async);
        }
    }

    final void fetchTimeZone(float latitude, float longitude, boolean async) {
        boolean success = false;
        String[] timeZoneData = null;
        try {
            // One key is picked per request through WallpaperUtils.randomInt(0,10); the logged URL
            // masks it.
            int seed = WallpaperUtils.randomInt(0,10);
            String apiKey = apiKeys[seed];
            String tzUrl = WallpaperConfig.timeZoneDbUrl + "/v2/get-time-zone?key=" + apiKey +
                    "&format=json&by=position&lat=" + latitude + "&lng=" + longitude;
            Log.d(logTag, "attempt to load timezone from " + tzUrl.replace(apiKey, "***"));

            URL url = new URL(tzUrl);

            // A new client is built per request with 10 s connect and read timeouts, and the call
            // blocks the running thread.
            String response = new OkHttpClient.Builder()
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(10L, TimeUnit.SECONDS)
                    .build()
                    .newCall(new Request.Builder().url(url).build())
                    .execute()
                    .body()
                    .string();
            JsonReader jsonReader = new JsonReader();
            JsonValue jsonTimeZoneData = jsonReader.parse(response);
            String statusApi = jsonTimeZoneData.getString("status","FAILED");
            // A missing status counts as FAILED. Throwing here sends the reply to the
            // IllegalArgumentException handler, which also catches NumberFormatException from the
            // parses below.
            if (!statusApi.equals("OK")) {
                Log.d(logTag, "json status " + statusApi);
                throw new IllegalArgumentException("timeZone data not found");
            }
            long timestamp = Long.parseLong(jsonTimeZoneData.getString("timestamp"))*1000;
            long gmtOffset = Long.parseLong(jsonTimeZoneData.getString("gmtOffset"))*1000;
            String name = jsonTimeZoneData.getString("zoneName");
            long utcTime = timestamp - gmtOffset;
            // clockDif is how far the derived UTC time is ahead of the device clock, in ms.
            long clockDif = utcTime - System.currentTimeMillis();
            //get rid of imprecision (seconds)
            clockDif = (clockDif / (60 * 1000)) * 60 * 1000;
            Log.d(logTag, "timestamp = " + timestamp + " timeZone = " + gmtOffset + " clockOffset = " + clockDif + " Sys.ctm = " + System.currentTimeMillis());
            timeZoneData = new String[]{name, String.valueOf(gmtOffset), String.valueOf(clockDif)};
            success = true;
        } catch (IOException e) {
            FirebaseCrash.report(e);
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        if (success) {
            // Only a successful parse changes the zone and offset.
            setTimeZone(timeZoneData[0], Long.parseLong(timeZoneData[1]), Long.parseLong(timeZoneData[2]), latitude, longitude);
        }
        // Sent even when the fetch failed, carrying the unchanged zone.
        if (async) {
            listener.onTimeZoneChanged(timeZone);
        }
    }

    public final synchronized String formatTime(long time, SimpleDateFormat format) {
        return formatTimeInCalendar(time, format, calendar, false);
    }


    /**
     * Sets both the calendar and the caller's format to the chosen zone, so the format keeps that
     * zone afterwards. This method is not synchronized itself; the shared calendar is guarded only
     * when it is reached through formatTime or formatTimeInZone.
     */
    public final String formatTimeInCalendar(final long time, SimpleDateFormat format, Calendar cal, boolean inSystemZone) {
        TimeZone target;
        if (inSystemZone) {
            cal.setTimeZone(TimeZone.getDefault());
            target = TimeZone.getDefault();
        } else {
            cal.setTimeZone(timeZone);
            target = timeZone;
        }
        format.setTimeZone(target);
        cal.setTimeInMillis(time);
        String correctedTime = format.format(cal.getTime());
        return correctedTime;
    }

    public final synchronized String formatTimeInZone(long time, SimpleDateFormat format, boolean inSystemZone) {
        return formatTimeInCalendar(time, format, calendar, inSystemZone);
    }

    public final TimeZone getTimeZone() {
        return timeZone;
    }

    public final void updateLocation(float latitude, float longitude, boolean forceUpdate) {
        // The first call with useDefaultTimeZone switches to the device zone and clears the clock
        // offset. Later calls return early until useDefaultTimeZone is cleared. A zero in either
        // coordinate counts as no position.
        if (WallpaperConfig.useDefaultTimeZone && !useSystemZone) {
            timeZone = TimeZone.getDefault();
            this.latitude = 0;
            this.longitude = 0;
            clockOffset = 0L;
            if (serverClock != null) {
                serverClock.setClockOffset(clockOffset);
            }
            useSystemZone = true;
            return;
        } else if (WallpaperConfig.useDefaultTimeZone || latitude == 0 || longitude == 0) {
            return;
        }
        // Non-forced calls fetch synchronously on the caller's thread. hasTimeZone is cleared
        // afterwards, even after a success, so the next forced call may request again.
        if (!forceUpdate) {
            requestTimeZone(latitude, longitude, forceUpdate);
            hasTimeZone = false;
        } else {
            // Forced calls check at most every 2000 ms. They start a threaded request only while
            // retryCount is below 2 and 30000 ms have passed since the last request.
            if (!hasTimeZone && !WallpaperUtils.withinWindow(lastCheckTime, System.currentTimeMillis(), 2000)) {
                lastCheckTime = System.currentTimeMillis();
                if (retryCount < 2 && !WallpaperUtils.withinWindow(lastRequestTime, System.currentTimeMillis(), 30000)) {
                    requestTimeZone(latitude, longitude, forceUpdate);
                }
            }
        }
    }

    public final void setTimeZone(String name, long timeOffset, long clockOffset,  float latitude, float longitude) {
        // Keeps the device zone while that setting is on; coordinates and offset are not stored.
        if (WallpaperConfig.useDefaultTimeZone) {
            return;
        }
        this.latitude = latitude;
        this.longitude = longitude;
        TimeZone timeZoneCandidate = TimeZone.getTimeZone(name);
        // TimeZone.getTimeZone returns GMT for an unknown ID, so a GMT result for any other name
        // means the name was not recognised.
        if (timeZoneCandidate.getID().equals("GMT") && !name.equals("GMT")) {
            Log.d(logTag, "UNKNOWN TimeZone " + name + " offset " + timeOffset);
            int shiftHours = 0;
            boolean found = false;
            String[] ids=TimeZone.getAvailableIDs();
            if (ids.length>0) {
                for (int i=0; i<ids.length; i++) {
                    TimeZone candidate = TimeZone.getTimeZone(ids[i]);
                    // Compares each zone's current offset, daylight saving included, with the
                    // reply's gmtOffset in ms. The first match wins, and i = ids.length ends the
                    // loop.
                    int candidateOffset = candidate.getOffset(System.currentTimeMillis());
                    if (candidateOffset == timeOffset) {
                        timeZoneCandidate = candidate;
                        Log.d(logTag, "appropriate timeZone by offset " + candidate.getID());
                        found = true;
                        i = ids.length;
                    }
                }
            }
            if (!found) {
                // Whole hours, truncated toward zero: -12600000 ms (-3.5 h) gives -3 and the name
                // GMT-3.
                shiftHours = (int) (timeOffset / (60 * 60 * 1000));
                Log.d(logTag, "appropriate timeZone by offset not found. Hours shift = " + shiftHours);
                String shiftName;
                if (shiftHours > 0) {
                    shiftName="GMT+"+shiftHours;
                } else if (shiftHours < 0) {
                    shiftName="GMT"+shiftHours;
                } else {
                    shiftName = "GMT";
                }
                // shiftName = GMT+3, GMT-2 or GMT
                timeZoneCandidate = TimeZone.getTimeZone(shiftName);
            }

        } else {
            Log.d(logTag, "TimeZone finded " + timeZoneCandidate.getID());
        }
        timeZone = timeZoneCandidate;
        // ServerClock adds this offset to device time unless useDefaultTimeZone is set.
        this.clockOffset = clockOffset;
        if (serverClock != null) {
            serverClock.setClockOffset(clockOffset);
        }
        // Clearing this lets a later useDefaultTimeZone switch reset to the device zone again.
        useSystemZone = false;
        hasTimeZone = true;
    }

    /**
     * True after updateLocation switched to the device zone, until the next successful
     * setTimeZone.
     */
    public final boolean isUsingDeviceZone() {
        return useSystemZone;
    }

    public final long getClockOffset() {
        return clockOffset;
    }

}
