/*
 * Turns weather-service status codes into feedback on the detail screen: the refresh spinner, the
 * daily summary and toasts. Each code arrives as an Integer in msg.obj on the given looper.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.Service.weather.WeatherSource;
import ru.dorveto.weatherlwp.pro.R;

final class DetailWeatherHandler extends Handler {

    private DetailActivity activity;

    DetailWeatherHandler(DetailActivity detailActivity, Looper looper) {
        super(looper);
        activity = detailActivity;
    }

    @Override
    public final void handleMessage(Message msg) {
        // obj must be an Integer; any other type fails the cast, and a null fails on unboxing.
        int responseType = (Integer) msg.obj;
        Log.d(activity.logTag, "onWeatherUpdateHandler response = " + responseType);
        if ((responseType == WeatherSource.STATUS_DOWNLOADING) || (responseType == WeatherSource.STATUS_LOCATING)) {
            // While either config flag is set, busy statuses do not start the spinner.
            if ((WallpaperConfig.firstFrame) || (WallpaperConfig.sceneSwitched)) {
                return;
            }
            activity.swipeRefresh.setRefreshing(true);
            return;
        }
        // A time-zone change redraws the summary with false and returns before the spinner is
        // touched.
        if (responseType == WeatherSource.STATUS_TIME_ZONE_CHANGED) {
            DetailActivity.updateDailySummary(activity, false);
            return;
        }
        // Statuses 0 and failed redraw the summary with true. Every status that gets this far,
        // unknown ones included, ends by stopping the spinner.
        if ((responseType == 0) || (responseType == WeatherSource.STATUS_FAILED)) {
            DetailActivity.updateDailySummary(activity, true);
        }
        if (responseType == WeatherSource.STATUS_NO_LOCATION) {
            Toast.makeText(activity.context, activity.getString(R.string.gps_disabled), Toast.LENGTH_SHORT).show();
        }
        if (responseType == WeatherSource.STATUS_INVALID_KEY) {
            Toast.makeText(activity.context, activity.getString(R.string.invalid_api_key), Toast.LENGTH_SHORT).show();
        }
        activity.swipeRefresh.setRefreshing(false);
    }
}
