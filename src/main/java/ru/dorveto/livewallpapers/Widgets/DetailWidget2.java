/*
 * Larger widget provider showing clock time, date, location, current temperature and description,
 * plus up to three forecast slots. Like the single-icon widget, it draws only once the static
 * service has been set through setService, and otherwise just starts Bastion7Service. Taps send
 * broadcasts back to this class: the whole widget opens DetailActivity, the time text opens the
 * system alarms screen, and each slot sends ON_WIDGET2_REVIEW_<startTime>, which moves the service
 * time source to that slot. The refreshFull flag chooses between a full redraw and a time, date
 * and opacity refresh only.
 */
package ru.dorveto.livewallpapers.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.AlarmClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.badlogic.gdx.utils.Array;
import com.google.firebase.crash.FirebaseCrash;

import java.text.SimpleDateFormat;

import ru.dorveto.livewallpapers.Service.Bastion7Service;
import ru.dorveto.livewallpapers.UI.Activity.DetailActivity;
import ru.dorveto.livewallpapers.UI.WeatherUtils;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.DaySegment;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.weatherlwp.pro.R;

/**
 * Implementation of App Widget functionality.
 */
public class DetailWidget2 extends AppWidgetProvider {
    private static Bastion7Service service;
    /**
     * Shared static formatters fed to the time-zone helper; "hh:mm" has no AM/PM marker, so 14:05
     * shows as 02:05.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private static SimpleDateFormat timeFormat12 = new SimpleDateFormat("hh:mm");
    /**
     * Abbreviated weekday, day number and full month name, using the default locale at class load.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMMM");
    private RemoteViews views;
    private SolarState currentWeather = new SolarState(0l, 0, 0l);

    /**
     * Scans each segment's children in order and returns the first non-null child whose start
     * falls in the same period as startTime per DaySegment.samePeriod, or null if none does.
     */
    private static DaySegment findSlot(Array forecasts, long startTime) {
        for (int i = 0; i < forecasts.size; i++) {
            DaySegment segment = (DaySegment) forecasts.get(i);
            for (int j = 0; j < segment.children.length; j++) {
                DaySegment child = segment.children[j];
                if (child != null && DaySegment.samePeriod(startTime, child.startTime)) {
                    return child;
                }
            }
        }
        return null;
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean refreshFull) {
        Log.d("Aurora widget2", "updateWidget");
        if (service == null) {
            try {
                context.startService(new Intent(context, Bastion7Service.class));
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrash.report(e);
            }
            return;
        }

        try {
            // The first build binds both click targets and forces refreshFull, so a new
            // RemoteViews always gets full content even on an options change.
            if (views == null) {
                views = new RemoteViews(context.getPackageName(), R.layout.widget2);
                Intent clickIntent2 = new Intent(context, DetailWidget2.class);
                clickIntent2.setAction("ON_WIDGET2_CLICK");
                clickIntent2.putExtra("appWidgetId", appWidgetId);
                PendingIntent pi2 = PendingIntent.getBroadcast(context, appWidgetId, clickIntent2, 0);
                views.setOnClickPendingIntent(R.id.widget2FullLayout, pi2);

                Intent clockIntent2 = new Intent(context, DetailWidget2.class);
                clockIntent2.setAction("ON_WIDGET2_OPEN_CLOCK");
                clockIntent2.putExtra("appWidgetId", appWidgetId);
                // Same request code as the whole-widget intent, but a different action, so the two
                // PendingIntents stay distinct.
                PendingIntent pi22 = PendingIntent.getBroadcast(context, appWidgetId, clockIntent2, 0);
                views.setOnClickPendingIntent(R.id.timeTextView, pi22);
                refreshFull = true;
            }

            RemoteViews views = this.views;

            Bastion7Service service = DetailWidget2.service;

            // The clock text follows the service time source, the same one that review clicks pass
            // to correctTo.
            long now = service.getTimeSource().getCurrentTime();
            views.setTextViewText(R.id.timeTextView, service.getForecastManager().getTimeZoneDirector().formatTime(now, WallpaperConfig.use24HourFormat ? timeFormat : timeFormat12));
            views.setTextViewText(R.id.dateTextView, service.getForecastManager().getTimeZoneDirector().formatTime(now, dateFormat));

            if (refreshFull) {
                currentWeather.copyAll(service.getCurrentWeather());

                views.setTextViewText(R.id.locationTextView, service.getForecastManager().locationName);
                views.setTextViewText(R.id.temperatureTextView, currentWeather.stateValue == 0 ? "" : WeatherUtils.formatTemperature(currentWeather.temperature, false, false));
                // An empty or null label falls back to string resource
                // "weather_description_<stateValue>"; if that resource is missing, getString
                // throws and the outer catch skips the slots and opacity.
                views.setTextViewText(R.id.descriptionTextView, currentWeather.label == null || currentWeather.label.equals("") ? context.getResources().getString(context.getResources().getIdentifier("weather_description_" + currentWeather.stateValue, "string",
                        context.getPackageName())) : currentWeather.label);

                Array forecasts = service.getForecastManager().getLocalEntries();

                // Slots at 2 h, 8 h and 14 h ahead; found ones are packed to the front
                long slotStart = currentWeather.timestamp + 7200000L;
                DaySegment[] slots = new DaySegment[] { null, null, null };
                if (forecasts != null) {
                    // Trace: if 2 h is missing but 8 h and 14 h exist, count stays 0, then 8 h
                    // lands in slots[0] and 14 h in slots[1], leaving slots[2] null.
                    int count = 0;
                    slots[count] = findSlot(forecasts, slotStart);
                    if (slots[count] != null) count++;
                    slotStart += 21600000L;
                    slots[count] = findSlot(forecasts, slotStart);
                    if (slots[count] != null) count++;
                    slotStart += 21600000L;
                    // The last lookup needs no count increment, and a null result simply leaves
                    // that cell empty.
                    slots[count] = findSlot(forecasts, slotStart);
                }

                // Null slots, including all three when no forecast list exists, are hidden by
                // bindHourSlot.
                bindHourSlot(views, R.id.time0, R.id.time0TextView, R.id.time0TempTextView, R.id.time0weatherImageView, slots[0], context, appWidgetId);
                bindHourSlot(views, R.id.time1, R.id.time1TextView, R.id.time1TempTextView, R.id.time1weatherImageView, slots[1], context, appWidgetId);
                bindHourSlot(views, R.id.time2, R.id.time2TextView, R.id.time2TempTextView, R.id.time2weatherImageView, slots[2], context, appWidgetId);
            }

            // Same key scheme and percentage-to-alpha scaling as the single-icon widget, applied
            // to the rectangle background.
            SharedPreferences preferences = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
            int widgetAlpha1 = preferences.getInt("widget_alpha_" + appWidgetId, 50);
            int alpha1 = (int) (((float) widgetAlpha1 / 100f) * 255f);
            this.views.setInt(R.id.rectangleImageView, "setAlpha", alpha1);
            
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
        }

        // Pushed even after a caught exception, so partial content may be shown.
        appWidgetManager.updateAppWidget(appWidgetId, this.views);
    }

    private void updateAllWidgets(Context context, boolean refreshFull) {
        // refreshFull is passed on to updateWidget. A plain update refreshes everything, while an
        // options change rewrites time, date and alpha only.
        ComponentName widget2 = new ComponentName(context.getPackageName(), getClass().getName());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds2 = appWidgetManager.getAppWidgetIds(widget2);

        for (int id : appWidgetIds2) {
            updateWidget(context, appWidgetManager, id, refreshFull);
        }
    }

    /**
     * Fills one slot with day-part name, temperature range and icon, or hides it when the slot is
     * null.
     */
    private static void bindHourSlot(RemoteViews views, int slotId, int timeTextViewId, int tempTextViewId, int iconId, DaySegment slot, Context context, int appWidgetId) {
        if (slot != null) {
            views.setViewVisibility(slotId, View.VISIBLE);
            views.setTextViewText(timeTextViewId, WeatherUtils.getDayPartName(slot, context));
            views.setTextViewText(tempTextViewId, WeatherUtils.formatTemperatureRange(slot));
            views.setImageViewResource(iconId, context.getResources().getIdentifier("wi" + WeatherUtils.getIconCode(slot), "drawable", context.getPackageName()));
            Intent clickIntent2 = new Intent(context, DetailWidget2.class);
            // Embedding startTime in the action makes each slot's PendingIntent distinct despite
            // the shared request code, and lets onReceive parse the time back.
            clickIntent2.setAction("ON_WIDGET2_REVIEW_" + slot.startTime);
            clickIntent2.putExtra("appWidgetId", appWidgetId);
            PendingIntent pi2 = PendingIntent.getBroadcast(context, appWidgetId, clickIntent2, 0);
            views.setOnClickPendingIntent(slotId, pi2);
        } else {
            // INVISIBLE keeps the slot's layout space, so the remaining slots do not shift.
            views.setViewVisibility(slotId, View.INVISIBLE);
        }
    }

    /**
     * Until this is called with a non-null service, every update and click only starts the
     * service.
     */
    public static void setService(Bastion7Service service) {
        DetailWidget2.service = service;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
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

    /**
     * Branches are checked in order: the widget tap, then the clock tap, then any action
     * containing the review prefix, then the standard update broadcasts.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (action == null) return;

        Log.d("Aurora widget2", "onReceive2 " + intent.getAction());
        if (service == null) {
            try {
                context.startService(new Intent(context, Bastion7Service.class));
            } catch (Exception e) {
                FirebaseCrash.report(e);
                e.printStackTrace();
            }
            return;
        }

        if (action.equalsIgnoreCase("ON_WIDGET2_CLICK")) {
            Log.d("widget2", "load detailActivity from widget 2");
            // Unlike the single-icon widget, no "launch_from" extra is added.
            Intent launchIntent = new Intent(context, DetailActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
            WallpaperConfig.launchingDetail = true;
            StringBuilder sb = new StringBuilder();
            sb.append(context.getString(R.string.loading));
            Toast.makeText(context, sb.toString(), Toast.LENGTH_SHORT).show();
        } else if (action.equalsIgnoreCase("ON_WIDGET2_OPEN_CLOCK")) {
            try {
                // If no app handles the alarms screen, startActivity throws
                // ActivityNotFoundException, which is caught and reported here.
                Intent clockIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
                clockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(clockIntent);
            } catch (Exception e) {
                FirebaseCrash.report(e);
                e.printStackTrace();
            }
        } else if (action.contains("ON_WIDGET2_REVIEW_")) {
            if (service != null) {
                try {
                    // Stripping the prefix leaves the slot start, e.g. "ON_WIDGET2_REVIEW_5000"
                    // gives 5000; a non-numeric rest throws NumberFormatException, caught below.
                    long time = Long.parseLong(action.replace("ON_WIDGET2_REVIEW_", ""));
                    // Only future times move the clock, and only when the service's license gate
                    // reports ready; past or equal times are ignored.
                    if (time > service.getTimeSource().getCurrentTime()) {
                        if (service.getDataManager().getLicenseGate().isReady()) {
                            service.getTimeSource().correctTo(time);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                }
            }
        } else if (intent.getAction().equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            if (service != null) {
                updateAllWidgets(context, true);
            }
        } else if (intent.getAction().equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)) {
            // An options change redraws only time, date and opacity unless the views are being
            // built for the first time.
            if (service != null) {
                updateAllWidgets(context, false);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("Aurora widget2", "onUpdate");
        // There may be multiple widgets active, so update all of them
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, true);
        }
    }


}
