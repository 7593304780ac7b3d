/*
 * Draws a home-screen widget whose icons set the live wallpaper's sky, fog and precipitation by
 * hand, and turns taps on those icons into preference changes. Each tap arrives as a broadcast to
 * onReceive, which writes the default SharedPreferences, commits, and redraws every instance
 * through updateAllWidgets and updateWidget. updateWidget reads the same keys back to decide which
 * icons are bright and which are dimmed. Nothing is drawn or changed while the static service is
 * null; both paths start Bastion7Service and return instead. The background opacity of each
 * instance comes from widget_pref, which WidgetConfigActivity writes and onDeleted clears.
 */
package ru.dorveto.livewallpapers.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.firebase.crash.FirebaseCrash;

import ru.dorveto.livewallpapers.Service.Bastion7Service;
import ru.dorveto.livewallpapers.Settings.SettingsHelper;
import ru.dorveto.weatherlwp.pro.R;

/**
 * Implementation of App Widget functionality.
 */
public class DetailWidget5 extends AppWidgetProvider {

    /**
     * Shared by every provider instance and set only through setService. While it is null,
     * updateWidget and onReceive do nothing but start Bastion7Service.
     */
    private static Bastion7Service service;

    /**
     * Alpha for the icon that matches the current manual choice. Every other icon is drawn with
     * dimAlpha, about half opacity.
     */
    private int maxAlpha = 255;
    private int dimAlpha = 128;

    /**
     * Cached layout, built with its click intents on the first updateWidget call of this instance
     * and only restyled on later calls.
     */
    private RemoteViews remoteViews;

    /**
     * Fills remoteViews from the stored preferences and pushes it to one widget instance.
     * Exceptions while building are reported and swallowed, so the push after the try block still
     * runs with whatever remoteViews holds.
     */
    private void updateWidget(Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        Log.d("Bastion7 widget5", "updateWidget");

        // With no service yet, the widget is not redrawn at all; the call only asks
        // Bastion7Service to start.
        if(service == null)
        {
            try
            {
                context.startService(new Intent(context, Bastion7Service.class));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                FirebaseCrash.report(e);
            }
            return;
        }

            try
            {
                // Click intents are attached only while the views are being built. Each one
                // targets this provider with its own action and carries the widget id in the
                // extras, so onReceive can tell the eight buttons apart.
                if(remoteViews == null) {
                    // Construct the RemoteViews object
                    remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget5);

                    Intent intent = new Intent(context, DetailWidget5.class);
                    final String skyActionClear = "ACTION_CHANGE_SKY_CLEAR";
                    intent.setAction(skyActionClear);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    // All eight PendingIntents use appWidgetId as the request code. They stay
                    // distinct because PendingIntent matching compares the intent action, which
                    // differs for each button.
                    final PendingIntent goPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
                    remoteViews.setOnClickPendingIntent(R.id.clearSkyImage, goPendingIntent);

                    intent = new Intent(context, DetailWidget5.class);
                    final String skyActionPartlyCloudy = "ACTION_CHANGE_SKY_PARTLY_CLOUDLY";
                    intent.setAction(skyActionPartlyCloudy);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    final PendingIntent goPendingIntent2 = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
                    remoteViews.setOnClickPendingIntent(R.id.partyCloudSkyImage, goPendingIntent2);

                    intent = new Intent(context, DetailWidget5.class);
                    final String skyActionCloudy = "ACTION_CHANGE_SKY_CLOUDLY";
                    intent.setAction(skyActionCloudy);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    final PendingIntent goPendingIntent3 = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
                    remoteViews.setOnClickPendingIntent(R.id.cloudSkyImage, goPendingIntent3);

                    intent = new Intent(context, DetailWidget5.class);
                    final String skyActionAuto = "ACTION_CHANGE_SKY_AUTO";
                    intent.setAction(skyActionAuto);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    final PendingIntent goPendingIntent4 = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
                    remoteViews.setOnClickPendingIntent(R.id.autoSkyTextView, goPendingIntent4);

                    intent = new Intent(context, DetailWidget5.class);
                    final String fogAction = "ACTION_CHANGE_FOG";
                    intent.setAction(fogAction);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    final PendingIntent goPendingIntent5 = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
                    remoteViews.setOnClickPendingIntent(R.id.fogImage, goPendingIntent5);

                    intent = new Intent(context, DetailWidget5.class);
                    final String precipActionRain = "ACTION_CHANGE_PREC_RAIN";
                    intent.setAction(precipActionRain);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    final PendingIntent goPendingIntent6 = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
                    remoteViews.setOnClickPendingIntent(R.id.rainImage, goPendingIntent6);

                    intent = new Intent(context, DetailWidget5.class);
                    final String precipActionSnow = "ACTION_CHANGE_PREC_SNOW";
                    intent.setAction(precipActionSnow);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    final PendingIntent goPendingIntent7 = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
                    remoteViews.setOnClickPendingIntent(R.id.snowImage, goPendingIntent7);

                    intent = new Intent(context, DetailWidget5.class);
                    final String precipActionAuto = "ACTION_CHANGE_PREC_AUTO";
                    intent.setAction(precipActionAuto);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    final PendingIntent goPendingIntent8 = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
                    remoteViews.setOnClickPendingIntent(R.id.autoPrecipTextView, goPendingIntent8);
                }

                //calc widget alpha
                //noinspection ConstantConditions
                final int widgetAlpha = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE).getInt("widget_alpha_" + appWidgetId, 50);
                // The stored value is a percentage. The default 50 gives 0.5, and then an alpha of
                // 127 after 127.5 is truncated; 100 gives fully opaque 255.
                float f = widgetAlpha / 100.0f;
                int alpha = (int) (255 * f);

                remoteViews.setInt(R.id.rectangleImageView, "setAlpha", alpha);

                // While the license gate is not ready, onReceive ignores button actions, so this
                // label is the only visible response to a tap.
                if(service != null && !service.getDataManager().getLicenseGate().isReady())
                {
                    //display "pro only" label to users and don`t process clicking
                    remoteViews.setViewVisibility(R.id.proOnlyTextView, View.VISIBLE);
                }
                else
                {
                    //hide "pro only" label to users
                    remoteViews.setViewVisibility(R.id.proOnlyTextView, View.GONE);
                }

                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                // These reads use the same keys that onReceive writes, so a committed tap shows on
                // the next redraw. Missing keys mean auto sky, intensity 50, auto precipitation
                // (-1) and auto fog.
                final boolean cloudAuto = sharedPreferences.getBoolean(context.getString(R.string.manual_display_cloud_key) + "_auto", true);
                final int cloudIntensity = sharedPreferences.getInt(context.getString(R.string.manual_display_cloud_key), 50);
                // Precipitation type is kept as a string. It is parsed as a float and truncated,
                // so "3" becomes 3.
                final int precipType = (int) SettingsHelper.parseFloatOrDefault(sharedPreferences.getString(context.getString(R.string.precipitation_type_key), "-1"));
                final boolean fogAuto = sharedPreferences.getBoolean(context.getString(R.string.manual_display_fog_key) + "_auto", true);

                // Each AUTO label is fully white only while its setting is automatic; otherwise it
                // uses the translucent colour.
                remoteViews.setTextColor(R.id.autoSkyTextView,
                        context.getResources().getColor(cloudAuto ? R.color.white : R.color.whiteTransparentWidget5));
                remoteViews.setTextColor(R.id.autoPrecipTextView,
                        context.getResources().getColor(precipType == -1 ? R.color.white : R.color.whiteTransparentWidget5));

                // When not automatic, cloud intensity picks one bright sky icon: below 15 clear,
                // strictly between 15 and 85 partly cloudy, above 85 cloudy. The values onReceive
                // writes (0, 40, 100) light clear, partly cloudy and cloudy respectively. An
                // intensity of exactly 15 or 85 leaves all three dimmed.
                remoteViews.setInt(R.id.clearSkyImage, "setAlpha", cloudAuto || cloudIntensity >= 15 ? dimAlpha : maxAlpha);
                remoteViews.setInt(R.id.partyCloudSkyImage, "setAlpha", cloudAuto || cloudIntensity <= 15 || cloudIntensity >= 85 ? dimAlpha : maxAlpha);
                remoteViews.setInt(R.id.cloudSkyImage, "setAlpha", cloudAuto || cloudIntensity <= 85 ? dimAlpha : maxAlpha);

                // Fog is bright only when manual, whatever its stored intensity.
                remoteViews.setInt(R.id.fogImage, "setAlpha", fogAuto ? dimAlpha : maxAlpha);

                // precipitation type: 1 - rain, 2 - snow, 3 - rain and snow
                remoteViews.setInt(R.id.rainImage, "setAlpha",
                        precipType != 1 && precipType != 3 ? dimAlpha : maxAlpha);

                // Rain and snow act as two bits of the type. Type 3 lights both icons, and -1 or 0
                // lights neither.
                remoteViews.setInt(R.id.snowImage, "setAlpha",
                        precipType != 2 && precipType != 3 ? dimAlpha : maxAlpha);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                FirebaseCrash.report(e);
            }
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Redraws every placed instance of this provider.
     * refreshFull is not read, as every redraw here is full; every caller passes true.
     */
    private void updateAllWidgets(Context context, boolean refreshFull) {
        final String packageName = context.getPackageName();
        // Built from the runtime class, so the manager returns every placed instance of this
        // provider. An empty array simply redraws nothing.
        final ComponentName detailWidget = new ComponentName(packageName, getClass().getName());
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(detailWidget);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Static, so the reference outlives any single provider instance. Passing null puts the widget
     * back into the mode where it only starts the service.
     */
    public static void setService(Bastion7Service service)
    {
        DetailWidget5.service = service;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Drops the opacity values WidgetConfigActivity saved for the removed instances, keyed by
        // widget id; other keys are untouched. commit writes synchronously.
        final SharedPreferences.Editor editor = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE).edit();
        for (int appWidgetId : appWidgetIds) {
            editor.remove("widget_alpha_" + appWidgetId);
        }
        editor.commit();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(final Context context) {
        super.onEnabled(context);
        try
        {
            // Placing the first instance starts Bastion7Service. A failure to start is reported
            // rather than thrown.
            context.startService(new Intent(context, Bastion7Service.class));
        }
        catch(Exception e)
        {
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the standard widget broadcasts first, calling onUpdate,
        // onDeleted, onEnabled or onDisabled. The rest of this method then runs for those
        // broadcasts too.
        super.onReceive(context, intent);

        final String action = intent.getAction();
        if(action == null)
            return;

        Log.d("Bastion7 widget5", "onReceive5 " + intent.getAction());

        // Without a service the tap is dropped: no preference changes, only a request to start
        // Bastion7Service.
        if(service == null)
        {
            try
            {
                context.startService(new Intent(context, Bastion7Service.class));
            }
            catch(Exception e)
            {
                FirebaseCrash.report(e);
                e.printStackTrace();
            }
            return;
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // While the license gate is not ready, no preference is changed. The redraw only refreshes
        // the pro-only label.
        if(service != null && !service.getDataManager().getLicenseGate().isReady())
        {
            //update widgets to show "pro only" label
            updateAllWidgets(context, true);
            return;
        }
        else if (action.equalsIgnoreCase("ACTION_CHANGE_SKY_CLEAR")) //clear
        {
            // Choosing a sky writes a fixed intensity and clears the auto flag. The values fit the
            // thresholds in updateWidget; for example, 0 is below 15, so only the clear icon is
            // bright.
            editor.putInt(context.getString(R.string.manual_display_cloud_key), 0);
            editor.putBoolean(context.getString(R.string.manual_display_cloud_key) + "_auto", false);
        }
        else if(action.equalsIgnoreCase("ACTION_CHANGE_SKY_PARTLY_CLOUDLY")) //partly cloudy
        {
            editor.putInt(context.getString(R.string.manual_display_cloud_key), 40);
            editor.putBoolean(context.getString(R.string.manual_display_cloud_key) + "_auto", false);
        }
        else if(action.equalsIgnoreCase("ACTION_CHANGE_SKY_CLOUDLY")) //cloudy
        {
            editor.putInt(context.getString(R.string.manual_display_cloud_key), 100);
            editor.putBoolean(context.getString(R.string.manual_display_cloud_key) + "_auto", false);
        }
        else if(action.equalsIgnoreCase("ACTION_CHANGE_SKY_AUTO"))
        {
            // Auto only sets the flag back; the last manual intensity stays stored.
            editor.putBoolean(context.getString(R.string.manual_display_cloud_key) + "_auto", true);
        }
        else if(action.equalsIgnoreCase("ACTION_CHANGE_FOG"))
        {
            // Fog toggles. From auto it becomes manual at intensity 70; from manual it returns to
            // auto and keeps its intensity. Because the auto flag defaults to true, the first tap
            // turns fog on.
            if(sharedPreferences.getBoolean(context.getString(R.string.manual_display_fog_key) + "_auto", true))
            {
                editor.putBoolean(context.getString(R.string.manual_display_fog_key) + "_auto", false);
                editor.putInt(context.getString(R.string.manual_display_fog_key), 70);
            }
            else editor.putBoolean(context.getString(R.string.manual_display_fog_key) + "_auto", true);
        }
        else if(action.equalsIgnoreCase("ACTION_CHANGE_PREC_RAIN")) // RAIN
        {
            // Rain toggles bit 1 of the type: 0 or -1 becomes 1, 1 becomes 0, 2 becomes 3 and 3
            // becomes 2. Any other stored value is written back unchanged.
            final int precip = (int) SettingsHelper.parseFloatOrDefault(sharedPreferences.getString(context.getString(R.string.precipitation_type_key), "-1"));
            int newPrecipValue = precip;
            if(precip == -1 || precip == 0)
                newPrecipValue = 1;
            else if(precip == 1) //turn off rain
                newPrecipValue = 0;
            else if(precip == 2) //turn on snow and rain
                newPrecipValue = 3;
            else if(precip == 3) //turn off rain
                newPrecipValue = 2;

            // Manual precipitation also resets intensity to 50. The type is stored as a string
            // such as "3", matching how updateWidget reads it back.
            editor.putInt(context.getString(R.string.precipitation_intensity_key), 50);
            editor.putString(context.getString(R.string.precipitation_type_key), "" + newPrecipValue);
        }
        else if(action.equalsIgnoreCase("ACTION_CHANGE_PREC_SNOW")) // SNOW
        {
            // Snow toggles bit 2 the same way: 0 or -1 becomes 2, 1 becomes 3, 2 becomes 0 and 3
            // becomes 1.
            final int precip = (int) SettingsHelper.parseFloatOrDefault(sharedPreferences.getString(context.getString(R.string.precipitation_type_key), "-1"));
            int newPrecipValue = precip;
            if(precip == -1 || precip == 0)
                newPrecipValue = 2;
            else if(precip == 1) //turn on snow and rain
                newPrecipValue = 3;
            else if(precip == 2) //turn off snow
                newPrecipValue = 0;
            else if(precip == 3) //turn off snow
                newPrecipValue = 1;

            editor.putInt(context.getString(R.string.precipitation_intensity_key), 50);
            editor.putString(context.getString(R.string.precipitation_type_key), "" + newPrecipValue);
        }
        else if(action.equalsIgnoreCase("ACTION_CHANGE_PREC_AUTO"))
        {
            // Auto is -1, the same default updateWidget assumes when the key is missing; intensity
            // is left as it is.
            editor.putString(context.getString(R.string.precipitation_type_key), "-1");
        }
        else
        {
            // Any other action, including the standard widget broadcasts, changes no preference
            // but still redraws every instance.
            updateAllWidgets(context, true);
            return;
        }

        // Committed synchronously before the redraw, so updateWidget reads the new values.
        editor.commit();
        updateAllWidgets(context, true);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("Bastion7 widget5", "onUpdate");
        // There may be multiple widgets active, so update all of them
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Redraws only the ids the system passed in, unlike onReceive's paths, which redraw every
        // instance.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
