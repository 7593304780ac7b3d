/*
 * Checks a candidate API key by making one live request with it to the selected weather service,
 * and on success stores it as the active key and source. doInBackground makes the network call off
 * the UI thread and records the outcome in the responded and valid flags. onPostExecute then reads
 * those flags on the UI thread and picks one of three outcomes: save and close the activity,
 * report an invalid key, or report a network failure. The key is kept in a field because
 * onPostExecute receives no result.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.dorveto.livewallpapers.Service.weather.WeatherSource;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.weatherlwp.pro.R;

/**
 * Save key task, simultaneously validates it
 * */
final class SaveKeyTask extends AsyncTask<String, Void, Void> {
    private WeatherSourceActivity activity;
    /**
     * Stays false unless the response code, and for non-Dark Sky sources also the body, confirms
     * the key.
     */
    private boolean valid = false;
    private boolean responded = false; // request was succeeded or not
    private String apiKey; // saved for use from onPostExecute()

    SaveKeyTask(WeatherSourceActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final Void doInBackground(String... keyParam) {
        try {
            apiKey = keyParam[0];

            URL url;

            // Both request URLs embed the key in the path and ask for a fixed 50,50 location, so
            // the reply is used only to judge the key.
            if (this.activity.sourceType == WeatherSource.SOURCE_DARK_SKY)
                url = new URL(WallpaperConfig.darkSkyUrl + "/forecast/" + apiKey + "/50,50?units=si");
            else
                url = new URL(WallpaperConfig.weatherUndergroundUrl + "/api/" + apiKey + "/conditions/hourly10day/lang:RU/q/50,50.json");

            // Ten-second connect and read limits; a timeout throws into the catch below and is
            // reported as a network error.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(10L, TimeUnit.SECONDS)
                    .build();

            Response response = client.newCall(
                    new Request.Builder()
                            .url(url)
                            .build())
                    .execute();

            int code = response.code();
            String body = response.body().string();
            // Set only after the body has been read, so any failure before this point leaves the
            // task in the network-error branch.
            responded = true;
            Log.d("response", "code = " + code);

            // Dark Sky is judged by status alone; for the other source a 200 still fails if the
            // body contains the keynotfound marker.
            if (this.activity.sourceType == WeatherSource.SOURCE_DARK_SKY)
                valid = code == 200;
            else // history
                if (code == 200) valid = !body.contains("keynotfound");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected final void onPostExecute(Void param) {
        super.onPostExecute(param);

        if (responded)
            if (valid) {
                SharedPreferences.Editor defaultPrefs;

                if (this.activity.sourceType == WeatherSource.SOURCE_DARK_SKY) {
                    // The in-memory config is updated first so the new key is usable at once, then
                    // persisted together with the source choice.
                    WallpaperConfig.darkSkyApiKey = apiKey;

                    FirebaseAnalytics.getInstance(this.activity.context).logEvent("valid_darksky_key", new Bundle());

                    defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this.activity.context).edit();

                    defaultPrefs.putInt(
                            this.activity.getString(R.string.weather_source_key),
                            WeatherSource.SOURCE_DARK_SKY);

                    defaultPrefs.putString(
                            this.activity.getString(R.string.dark_sky_api_key_key),
                            apiKey);

                    // commit writes synchronously on the UI thread before the activity finishes.
                    defaultPrefs.commit();
                }
                else if (this.activity.sourceType == WeatherSource.SOURCE_WEATHER_UNDERGROUND) {
                    WallpaperConfig.weatherUndergroundApiKey = apiKey;

                    FirebaseAnalytics.getInstance(this.activity.context).logEvent("valid_weather_underground_key", new Bundle());

                    defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this.activity.context).edit();

                    defaultPrefs.putInt(
                            this.activity.getString(R.string.weather_source_key),
                            WeatherSource.SOURCE_WEATHER_UNDERGROUND);

                    defaultPrefs.putString(
                            this.activity.getString(R.string.weather_underground_api_key_key),
                            apiKey);

                    defaultPrefs.commit();
                }

                // Reached for any source type, so one matching neither branch above saves nothing
                // yet still shows success and finishes.
                Toast.makeText(this.activity.context,
                        this.activity.getString(R.string.saved_successfully),
                        Toast.LENGTH_SHORT).show();

                this.activity.finish();
            }
            else // invalid key
                Toast.makeText(this.activity.context,
                        this.activity.getString(R.string.invalid_api_key),
                        Toast.LENGTH_SHORT).show();
        else // network error
            Toast.makeText(this.activity.context,
                    this.activity.getString(R.string.network_disabled),
                    Toast.LENGTH_SHORT).show();
    }
}
