/*
 * Wires the detail screen to the bound weather service. On connect it takes the service, its time
 * source and the forecast manager's time-zone helper, then registers for weather updates and draws
 * the daily summary.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import ru.dorveto.livewallpapers.Service.ServiceBinder;

final class DetailServiceConnection implements ServiceConnection {

    private DetailActivity activity;

    DetailServiceConnection(DetailActivity detailActivity) {
        activity = detailActivity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.d(activity.logTag, "DetailActivity onServiceConnected");
        activity.weatherService = ((ServiceBinder) iBinder).getService();
        activity.serverClock = activity.weatherService.getTimeSource();
        activity.timeFormatter = activity.weatherService.getForecastManager().getTimeZoneDirector();
        // The three fields are filled before registering and updating, so both calls run with the
        // service objects already in place.
        activity.registerWeatherListener();
        DetailActivity.updateDailySummary(activity, true);
        activity.bound = true;
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        Log.d(activity.logTag, "DetailActivity onServiceDisconnected");
        // Only the flag is cleared; the service, clock and formatter references stay in the
        // activity.
        activity.bound = false;
    }
}
