/*
 * Home-screen widget provider that shows the current weather icon, the temperature and a
 * background circle whose opacity is stored per widget id. Drawing depends on the static service
 * set through setService; until it is set, each update or broadcast only starts Bastion7Service
 * and returns. A tap sends an ON_WIDGET1_CLICK broadcast back to this class, which opens
 * DetailActivity. Opacity entries are removed from the "widget_pref" store when widgets are
 * deleted.
 */
package ru.dorveto.livewallpapers.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import ru.dorveto.livewallpapers.Service.Bastion7Service;
import ru.dorveto.livewallpapers.UI.Activity.DetailActivity;
import ru.dorveto.livewallpapers.UI.WeatherUtils;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.weatherlwp.pro.R;

/**
 * Implementation of App Widget functionality.
 */
public class DetailWidget extends AppWidgetProvider {
    /**
     * Shared by every instance; it stays null until setService is called, and that gates all
     * drawing.
     */
    private static Bastion7Service service;
    /**
     * Built once per provider instance and reused, so its click intent carries the widget id from
     * the first build.
     */
    private RemoteViews views;
    /**
     * Reused holder filled by copyAll on each update, so the service's object is not kept
     * directly.
     */
    private SolarState currentWeather = new SolarState(0l, 0, 0l);

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean refreshFull) {
        Log.d("Aurora widget", "updateWidget");
        // Without the service the widget is not pushed at all and keeps whatever it last showed.
        if (service == null) {
            try {
                context.startService(new Intent(context, Bastion7Service.class));
            } catch (Exception e) {
                FirebaseCrash.report(e);
                e.printStackTrace();
            }
            return;
        }

        try {
            if (this.views == null) {
                this.views = new RemoteViews(context.getPackageName(), R.layout.widget);
                Intent clickIntent1 = new Intent(context, DetailWidget.class);
                clickIntent1.setAction("ON_WIDGET1_CLICK");
                clickIntent1.putExtra("appWidgetId", appWidgetId);
                // The widget id is also the request code, so each widget gets its own
                // PendingIntent; flags 0 keep the extras of an existing one.
                PendingIntent pi1 = PendingIntent.getBroadcast(context, appWidgetId, clickIntent1, 0);
                this.views.setOnClickPendingIntent(R.id.widgetLayout, pi1);
            }

            RemoteViews views = this.views;

            Bastion7Service service = DetailWidget.service;
            this.currentWeather.copyAll(service.getCurrentWeather());


            int iconId = WeatherUtils.getIconCode(this.currentWeather);
            int resId = context.getResources().getIdentifier("wi" + iconId, "drawable", context.getPackageName());
            views.setImageViewResource(R.id.weatherImageView, resId);

            // A stateValue of 0 leaves the temperature blank instead of formatting a value.
            views.setTextViewText(R.id.temperatureTextView, (this.currentWeather.stateValue == 0 ? "" : WeatherUtils.formatTemperature(this.currentWeather.temperature, true, false)));

            SharedPreferences preferences = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
            // Stored as a percentage with 50 as the default, scaled to 0–255: 50 gives 0.5 * 255 =
            // 127.5, truncated to 127.
            int widgetAlpha1 = preferences.getInt("widget_alpha_" + appWidgetId, 50);
            int alpha1 = (int) (((float) widgetAlpha1 / 100f) * 255f);
            this.views.setInt(R.id.circleImageView, "setAlpha", alpha1);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
        }

        // Runs even after a caught exception, so a half-built view can be shown.
        appWidgetManager.updateAppWidget(appWidgetId, this.views);
    }

    private void updateAllWidgets(Context context, boolean refreshFull) {
        // Lists every placed instance of this provider, not only the ids carried by the broadcast.
        ComponentName widget1 = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds1 = appWidgetManager.getAppWidgetIds(widget1);

        for (int id : appWidgetIds1) {
            updateWidget(context, appWidgetManager, id, refreshFull);
        }
    }

    public static void setService(Bastion7Service service) {
        DetailWidget.service = service;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Drops each deleted widget's opacity key; commit writes synchronously before returning.
        SharedPreferences preferences = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (int id : appWidgetIds) {
            editor.remove("widget_alpha_" + id);
        }
        editor.commit();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            context.startService(new Intent(context, Bastion7Service.class));
        } catch (Exception e) {
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (action == null) return;

        Log.d("Aurora widget", "onReceive1 " + intent.getAction());
        // Clicks arriving before the service is set are dropped after the service is started.
        if (service == null) {
            try {
                context.startService(new Intent(context, Bastion7Service.class));
            } catch (Exception e) {
                FirebaseCrash.report(e);
                e.printStackTrace();
            }
            return;
        }
        if (action.equalsIgnoreCase("ON_WIDGET1_CLICK")) {
            Log.d("widget", "load detailActivity from widget1");
            Intent launchIntent = new Intent(context, DetailActivity.class);
            launchIntent.putExtra("launch_from", "widget1");
            // NEW_TASK is required because the activity is started from a receiver context, not
            // from an activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
            // Sets the flag and shows a loading toast right after starting the activity.
            WallpaperConfig.launchingDetail = true;
            StringBuilder sb = new StringBuilder();
            sb.append(context.getString(R.string.loading));
            Toast.makeText(context, sb.toString(), Toast.LENGTH_SHORT).show();
        } else if (intent.getAction().equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            if (service != null) {
                updateAllWidgets(context, true);
            }
        } else if (intent.getAction().equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)) {
            if (service != null) {
                updateAllWidgets(context, false);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("Aurora widget", "onUpdate");
        // There may be multiple widgets active, so update all of them
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, true);
        }
    }
}
