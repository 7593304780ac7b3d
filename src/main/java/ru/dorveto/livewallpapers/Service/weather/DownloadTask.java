/*
 * Runs one weather download off the calling thread. It asks its WeatherSource for a URL, fetches
 * that URL over HTTP with OkHttp, and hands the response text back to the same source's
 * parseResponse together with the coordinates, name and primary list. Any exception along the way,
 * whether from URL building, the network or parsing, is logged and reported as a failed download
 * through the source's listener.
 */
package ru.dorveto.livewallpapers.Service.weather;

import android.util.Log;

import com.badlogic.gdx.utils.Array;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import ru.dorveto.livewallpapers.core.SolarState;

final class DownloadTask implements Runnable {

    private WeatherSource source;
    private float latitude;
    private float longitude;
    private String name;
    private Array<SolarState> primaryList;
    private Array<SolarState> secondaryList;
    private Array<SolarState> tertiaryList;

    DownloadTask(WeatherSource source, float latitude, float longitude, String locationName, Array<SolarState> primary, Array<SolarState> secondary, Array<SolarState> tertiary) {
        this.source = source;
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = locationName;
        this.primaryList = primary;
        this.secondaryList = secondary;
        this.tertiaryList = tertiary;
    }

    @Override
    public final void run() {
        try {
            String url = source.buildUrl(latitude, longitude);
            java.net.URL wurl = new java.net.URL(url);
            Log.d(WeatherSource.TAG, "download " + wurl.toString());
            OkHttpClient.Builder client = new OkHttpClient.Builder();
            // 10 second timeouts
            String result = client.connectTimeout(10L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS).build()
                    .newCall(new Request.Builder().url(wurl).build())
                    .execute().body().string();
            Log.d(WeatherSource.TAG, "weather string download successfully! start parsing...\n" + result);
            // Parsing runs on this same background thread, so any listener call made while parsing
            // also comes from it.
            source.parseResponse(result, latitude, longitude, name, primaryList);
        } catch (Exception e) {
            Log.d(WeatherSource.TAG, "weather download failed");
            e.printStackTrace();
            // The listener is read from the source when the failure happens; if there is none, the
            // failure is only logged.
            if (source.listener != null) {
                source.listener.onDownloadFailed();
            }
        }
    }
}
