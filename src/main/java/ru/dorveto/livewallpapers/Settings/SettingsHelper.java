/*
 * Keeps the app's settings in the default SharedPreferences and copies them into static fields of
 * WallpaperConfig, which other code reads. loadSettings is the central path: with an empty key it
 * reloads every setting, and with a specific key it reloads only that one. It converts stored
 * slider and list values through WallpaperUtils and then refreshes the SettingsFragment summaries.
 * setDefaultUnits seeds unit choices from a country code before the user picks any, and the
 * remaining methods persist single flags, a launch counter and an install timestamp with
 * synchronous commit.
 */
package ru.dorveto.livewallpapers.Settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import ru.dorveto.livewallpapers.Service.weather.WeatherSource;
import ru.dorveto.livewallpapers.UI.Activity.DetailActivity;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.weatherlwp.pro.R;

/**
 * Global preferences/state manager.
 */
public final class SettingsHelper {

    /**
     * Returns 1 instead of throwing for any failure, including null or text such as "abc". Callers
     * that cast to int truncate, so "2.7" becomes 2. List settings stored as strings pass through
     * here, so a malformed value lands on 1 rather than on the field's current value.
     */
    public static float parseFloatOrDefault(String s) {
        try {
            return Float.parseFloat(s);
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Sets the in-memory flag and the persisted preference together, so they agree without a
     * reload; commit writes synchronously before returning. The persisted value is what
     * loadSettings restores on a full reload.
     */
    public static void setLicensed(Context context) {
        Log.d("LICENSEDA", "SET LICENSED!");
        WallpaperConfig.rsaCheckEnabled = true;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(context.getString(R.string.licensed_key), true);
        editor.commit();
    }

    /**
     * Writes the flag that isRateMessageDismissed reads. Within this class only a wholesale clear
     * in loadSettings removes it again.
     */
    public static void dismissRateMessage(Context context, boolean exit) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(context.getString(R.string.dont_show_rate_message_key), true);
        editor.commit();
    }

    /**
     * Each block runs when key is empty (a full reload) or equals that block's preference key, so
     * a single-key change touches only its own WallpaperConfig field. Setting portrait and
     * refreshing the summaries happen on every call. Any exception inside clears every stored
     * preference; fields assigned before the failure keep their new values.
     */
    public static void loadSettings(SharedPreferences sp, String key, Context context, FirebaseAnalytics firebase) {
        try {
            // context is needed even when sp is supplied, because every key name comes from string
            // resources.
            if (sp == null) sp = PreferenceManager.getDefaultSharedPreferences(context);

            // Clear all preferences if the moon_phase key is present
            if (sp.contains("moon_phase")) {
                // After the clear the key is gone, so this happens once. The reads below then fall
                // back to their defaults, and the fps, brightness and wallpaper-volume blocks
                // write their seed values back.
                SharedPreferences.Editor editor = sp.edit();
                editor.clear();
                editor.commit();
            }

            // An absent licence key reads as true.
            if (key.equals("") || key.equals(context.getString(R.string.licensed_key))) {
                WallpaperConfig.rsaCheckEnabled = sp.getBoolean(context.getString(R.string.licensed_key), true);
            }
            if (key.equals("") || key.equals(context.getString(R.string.weather_source_key))) {
                // The stored int is kept as it is. Any value other than the two WeatherSource
                // constants reports "metar_and_met_norway" to analytics. firebase is dereferenced
                // here, so it must be non-null on a full reload or when this key changes.
                WallpaperConfig.loadedSceneCount = sp.getInt(context.getString(R.string.weather_source_key), WallpaperConfig.loadedSceneCount);
                String weatherSource = "metar_and_met_norway";
                if (WallpaperConfig.loadedSceneCount == WeatherSource.SOURCE_DARK_SKY) {
                    weatherSource = "dark_sky";
                } else if (WallpaperConfig.loadedSceneCount == WeatherSource.SOURCE_WEATHER_UNDERGROUND) {
                    weatherSource = "weather_underground";
                }
                firebase.setUserProperty("weatherSource", weatherSource);
            }
            if (key.equals("") || key.equals(context.getString(R.string.dark_sky_api_key_key))) {
                WallpaperConfig.darkSkyApiKey = sp.getString(context.getString(R.string.dark_sky_api_key_key), WallpaperConfig.darkSkyApiKey);
            }
            if (key.equals("") || key.equals(context.getString(R.string.weather_underground_api_key_key))) {
                WallpaperConfig.weatherUndergroundApiKey = sp.getString(context.getString(R.string.weather_underground_api_key_key), WallpaperConfig.weatherUndergroundApiKey);
            }
            if (key.equals("") || key.equals(context.getString(R.string.open_settings_mode_key))) {
                // The current field value, turned into a string, is the default, so a missing key
                // leaves launchMode unchanged.
                WallpaperConfig.launchMode = (int) parseFloatOrDefault(sp.getString(context.getString(R.string.open_settings_mode_key), WallpaperConfig.launchMode + ""));
            }
            if (key.equals("") || key.equals(context.getString(R.string.fps_key))) {
                // A missing fps key is written as 0 before the read, so the getInt default of 50
                // is not reached on that path. A fresh install therefore passes 0 to mapRangeLong
                // along with the bounds 30, 60, 0 and 100.
                if (!sp.contains(context.getString(R.string.fps_key))) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt(context.getString(R.string.fps_key), 0);
                    editor.commit();
                }

                int fps = sp.getInt(context.getString(R.string.fps_key), 50);
                WallpaperConfig.maxFps = (int) WallpaperUtils.mapRangeLong(30L, 60L, fps, 0L, 100L);
            }
            if (key.equals("") || key.equals(context.getString(R.string.brightness_key))) {
                // Same seeding as fps, but a missing brightness key is stored as 100.
                if (!sp.contains(context.getString(R.string.brightness_key))) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt(context.getString(R.string.brightness_key), 100);
                    editor.commit();
                }

                int brightness = sp.getInt(context.getString(R.string.brightness_key), 50);
                WallpaperConfig.globalScale = WallpaperUtils.mapRange(0.7f, 1.0f, brightness, 0.0f, 100.0f);
            }
            if (key.equals("") || key.equals(context.getString(R.string.blackout_key))) {
                int blackout = sp.getInt(context.getString(R.string.blackout_key), 50);
                // blackoutChanged is set on every pass through this block, including full reloads,
                // not only when the stored value differs.
                WallpaperConfig.tiltFactor = WallpaperUtils.mapRangeEased(0.0f, 0.75f, blackout, 0.0f, 100.0f, 0.5f);
                WallpaperConfig.blackoutChanged = true;
            }
            if (key.equals("") || key.equals(context.getString(R.string.use_notification_key))) {
                WallpaperConfig.useNotification = sp.getBoolean(context.getString(R.string.use_notification_key), WallpaperConfig.useNotification);
            }
            if (key.equals("") || key.equals(context.getString(R.string.notification_background_key))) {
                WallpaperConfig.notificationBackground = sp.getFloat(context.getString(R.string.notification_background_key), WallpaperConfig.notificationBackground);
            }
            if (key.equals("") || key.equals(context.getString(R.string.weather_update_interval_key))) {
                // Choice 0 gives 30 minutes (1,800,000 ms), 1 gives 60 minutes (3,600,000 ms) and
                // anything else gives 120 minutes (7,200,000 ms). An unparseable string becomes 1
                // through parseFloatOrDefault and thus yields 60 minutes, not the 30 minutes a
                // missing key yields.
                float intervalChoice = parseFloatOrDefault(sp.getString(context.getString(R.string.weather_update_interval_key), "0"));
                if (intervalChoice == 0.0f)
                    WallpaperConfig.sceneChangeIntervalMs = 30 * 60 * 1000L;
                else if (intervalChoice == 1.0f)
                    WallpaperConfig.sceneChangeIntervalMs = 60 * 60 * 1000L;
                else
                    WallpaperConfig.sceneChangeIntervalMs = 120 * 60 * 1000L;
            }
            if (key.equals("") || key.equals(context.getString(R.string.sounds_volume_key))) {
                int volume = sp.getInt(context.getString(R.string.sounds_volume_key), 50);
                WallpaperConfig.soundVolume = WallpaperUtils.mapRange(0.0f, 1.0f, volume, 0.0f, 100.0f);
            }
            if (key.equals("") || key.equals(context.getString(R.string.sounds_volume_lwp_key))) {
                // As with fps, a missing key is stored as 0, so the first read gets 0 rather than
                // the getInt default of 50.
                if (!sp.contains(context.getString(R.string.sounds_volume_lwp_key))) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt(context.getString(R.string.sounds_volume_lwp_key), 0);
                    editor.commit();
                }

                int lwpVolume = sp.getInt(context.getString(R.string.sounds_volume_lwp_key), 50);
                WallpaperConfig.wallpaperSoundVolume = WallpaperUtils.mapRange(0.0f, 1.0f, lwpVolume, 0.0f, 100.0f);
            }
            if (key.equals("") || key.equals(context.getString(R.string.use_default_timezone_key))) {
                WallpaperConfig.useDefaultTimeZone = sp.getBoolean(context.getString(R.string.use_default_timezone_key), WallpaperConfig.useDefaultTimeZone);
            }
            if (key.equals("") || key.equals(context.getString(R.string.season_key))) {
                WallpaperConfig.selectedSceneIndex = (int) parseFloatOrDefault(sp.getString(context.getString(R.string.season_key), WallpaperConfig.selectedSceneIndex + ""));
            }
            // Matching both the slider key and its "_auto" companion means that toggling the
            // checkbox or moving the slider both reapply. While auto is true, which is the default
            // for a missing key, the field becomes -1 and the slider value is ignored. The cloud
            // and fog blocks repeat this pattern.
            if (key.equals("") || key.equals(context.getString(R.string.manual_display_sun_key)) || key.equals(context.getString(R.string.manual_display_sun_key) + "_auto")) {
                boolean auto = sp.getBoolean(context.getString(R.string.manual_display_sun_key) + "_auto", true);
                if (auto)
                    WallpaperConfig.forcedSunAngle = -1;
                else {
                    int progress = sp.getInt(context.getString(R.string.manual_display_sun_key), 50);
                    WallpaperConfig.forcedSunAngle = WallpaperUtils.mapRangeTime(0.0f, 1.0f, progress, 0L, 100L);
                }
            }
            if (key.equals("") || key.equals(context.getString(R.string.manual_display_cloud_key)) || key.equals(context.getString(R.string.manual_display_cloud_key) + "_auto")) {
                boolean auto = sp.getBoolean(context.getString(R.string.manual_display_cloud_key) + "_auto", true);
                if (auto)
                    WallpaperConfig.forcedCloudiness = -1;
                else {
                    int progress = sp.getInt(context.getString(R.string.manual_display_cloud_key), 50);
                    WallpaperConfig.forcedCloudiness = WallpaperUtils.mapRangeTime(0.0f, 1.0f, progress, 0L, 100L);
                }
            }
            if (key.equals("") || key.equals(context.getString(R.string.precipitation_type_key))) {
                WallpaperConfig.forcedPrecipitationType = (int) parseFloatOrDefault(sp.getString(context.getString(R.string.precipitation_type_key), WallpaperConfig.forcedPrecipitationType + ""));
            }
            if (key.equals("") || key.equals(context.getString(R.string.precipitation_intensity_key))) {
                int progress = sp.getInt(context.getString(R.string.precipitation_intensity_key), 50);
                WallpaperConfig.forcedPrecipitation = WallpaperUtils.mapRangeTime(0.0f, 1.0f, progress, 0L, 100L);
            }
            if (key.equals("") || key.equals(context.getString(R.string.manual_display_fog_key)) || key.equals(context.getString(R.string.manual_display_fog_key) + "_auto")) {
                boolean auto = sp.getBoolean(context.getString(R.string.manual_display_fog_key) + "_auto", true);
                if (auto)
                    WallpaperConfig.forcedFog = -1;
                else {
                    int progress = sp.getInt(context.getString(R.string.manual_display_fog_key), 50);
                    WallpaperConfig.forcedFog = WallpaperUtils.mapRangeTime(0.0f, 1.0f, progress, 0L, 100L);
                }
            }
            if (key.equals("") || key.equals(context.getString(R.string.screen_parallax_key))) {
                WallpaperConfig.screenParallax = sp.getBoolean(context.getString(R.string.screen_parallax_key), WallpaperConfig.screenParallax);
            }
            if (key.equals("") || key.equals(context.getString(R.string.screen_move_speed_key))) {
                int animFrameSpeedInt = sp.getInt(context.getString(R.string.screen_move_speed_key), 50);
                // Higher slider values give a smaller lerp input: 0 gives 1.0, 50 gives 1 - 0.5 =
                // 0.5 squared to 0.25, and 100 gives 0.0, with endpoints 8 and 110. Squaring makes
                // the change uneven across the slider.
                float animFrameSpeed = 1 - (float) animFrameSpeedInt / 100;
                animFrameSpeed = (float) Math.pow(animFrameSpeed, 2);
                WallpaperConfig.frameIntervalMs = WallpaperUtils.lerp(8.0f, 110.0f, animFrameSpeed);
            }
            if (key.equals("") || key.equals(context.getString(R.string.screen_parallax_alternative_key))) {
                WallpaperConfig.useDefaultLayout = sp.getBoolean(context.getString(R.string.screen_parallax_alternative_key), WallpaperConfig.useDefaultLayout);
            }
            if (key.equals("") || key.equals(context.getString(R.string.auto_scroll_key))) {
                WallpaperConfig.autoScroll = sp.getBoolean(context.getString(R.string.auto_scroll_key), WallpaperConfig.autoScroll);
            }
            if (key.equals("") || key.equals(context.getString(R.string.screen_parallax_position_key))) {
                int progress = sp.getInt(context.getString(R.string.screen_parallax_position_key), 50);
                WallpaperConfig.scenePosition = WallpaperUtils.mapRangeTime(0.0f, 1.0f, progress, 0L, 100L);
            }
            if (key.equals("") || key.equals(context.getString(R.string.accelerometr_power_key))) {
                int c = sp.getInt(context.getString(R.string.accelerometr_power_key), 50);
                // Squaring compresses the low end of the slider: 20 gives 0.04, 50 gives 0.25 and
                // 80 gives 0.64 before lerp with 0 and 0.5.
                float sensitivity = (float) c / 100.0f;
                sensitivity = (float) Math.pow(sensitivity, 2);
                WallpaperConfig.scrollVelocity = WallpaperUtils.lerp(0, 0.5f, sensitivity);
            }
            if (key.equals("") || key.equals(context.getString(R.string.accelerometr_speed_key))) {
                int c = sp.getInt(context.getString(R.string.accelerometr_speed_key), 50);
                float sensitivity = (float) c / 100.0f;
                // The input is inverted: slider 0 passes 1.0 and slider 100 passes 0.0 to lerp
                // with endpoints 10 and 29.
                WallpaperConfig.fovDegrees = WallpaperUtils.lerp(10.f, 29.f, 1.0f - sensitivity);
            }
            if (key.equals("") || key.equals(context.getString(R.string.weather_units_temperature_key))) {
                String tempUnit = sp.getString(context.getString(R.string.weather_units_temperature_key), "0");
                // Only the exact string "0" sets useCelsius; any other stored value, including "1"
                // written by setDefaultUnits, clears it. This block also sets
                // DetailActivity.firstDailyUpdate and visible. The speed block sets only visible,
                // and the pressure block sets neither.
                WallpaperConfig.useCelsius = tempUnit.equals("0");

                DetailActivity.firstDailyUpdate = true;
                WallpaperConfig.visible = true;
            }
            if (key.equals("") || key.equals(context.getString(R.string.weather_units_speed_key))) {
                String speedUnit = sp.getString(context.getString(R.string.weather_units_speed_key), "0");
                WallpaperConfig.speedUnit = (int) parseFloatOrDefault(speedUnit);
                WallpaperConfig.visible = true;
            }
            if (key.equals("") || key.equals(context.getString(R.string.weather_units_pressure_key))) {
                String pressureUnit = sp.getString(context.getString(R.string.weather_units_pressure_key), "0");
                WallpaperConfig.pressureUnit = (int) parseFloatOrDefault(pressureUnit);
            }
            if (key.equals("") || key.equals(context.getString(R.string.tutorial_scenes_key))) {
                // A missing key reads as false.
                WallpaperConfig.tutorialShown = sp.getBoolean(context.getString(R.string.tutorial_scenes_key), false);
            }
            WallpaperConfig.portrait = true;
            // refreshSummaries has its own try, so a failure there is only logged and does not
            // reach the outer catch, which would wipe all preferences.
            try {
                SettingsFragment.refreshSummaries();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Reached on any exception in the blocks above, for instance a ClassCastException when
            // a key holds a type different from the getter used. Clearing removes that value, so a
            // later reload reads defaults.
            sp.edit().clear().commit();
            e.printStackTrace();
            try {
                SettingsFragment.refreshSummaries();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    public static void setDefaultUnits(String countryCode, Context context) {
        // A null or empty code returns before any write. Uppercasing lets "us" match "US".
        if (countryCode == null || countryCode.equals("")) return;
        countryCode = countryCode.toUpperCase();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Each unit is checked separately, and only a key not yet present is written, so a choice
        // already stored is never overwritten. Values are strings because loadSettings reads these
        // keys with getString.
        boolean firstLaunch = !sp.contains(context.getString(R.string.weather_units_temperature_key));
        if (firstLaunch) {
            SharedPreferences.Editor e = sp.edit();
            // For example, "US" seeds temperature "1", speed "1" and pressure "2"; "GB" gives "0",
            // "1" and "3"; "RU" gives "0", "0" and "1". Codes not listed get "0" for all three.
            if (countryCode.equals("US") || countryCode.equals("KY") || countryCode.equals("BS") || countryCode.equals("BZ") || countryCode.equals("PW")) {
                e.putString(context.getString(R.string.weather_units_temperature_key), "1");
            } else {
                e.putString(context.getString(R.string.weather_units_temperature_key), "0");
            }
            e.commit();
        }

        firstLaunch = !sp.contains(context.getString(R.string.weather_units_speed_key));
        if (firstLaunch) {
            SharedPreferences.Editor e = sp.edit();
            if (countryCode.equals("US") || countryCode.equals("MM") || countryCode.equals("LR") || countryCode.equals("BZ") || countryCode.equals("GB")) {
                e.putString(context.getString(R.string.weather_units_speed_key), "1");
            } else {
                e.putString(context.getString(R.string.weather_units_speed_key), "0");
            }
            e.commit();
        }

        firstLaunch = !sp.contains(context.getString(R.string.weather_units_pressure_key));
        if (firstLaunch) {
            SharedPreferences.Editor e = sp.edit();
            // Default pressure unit depends on the country
            if (countryCode.equals("RU")) {
                e.putString(context.getString(R.string.weather_units_pressure_key), "1");
            } else if (countryCode.equals("US") || countryCode.equals("MM") || countryCode.equals("LR") || countryCode.equals("BZ")) {
                e.putString(context.getString(R.string.weather_units_pressure_key), "2");
            } else if (countryCode.equals("GB")) {
                e.putString(context.getString(R.string.weather_units_pressure_key), "3");
            } else {
                e.putString(context.getString(R.string.weather_units_pressure_key), "0");
            }
            e.commit();
        }
    }

    public static void setUnlicensed(Context context) {
        Log.d("LICENSEDA", "SET UNLICENSED!");
        // The counterpart of setLicensed, storing false. Because the key now exists, a later full
        // loadSettings keeps the flag false instead of using its default of true.
        WallpaperConfig.rsaCheckEnabled = false;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(context.getString(R.string.licensed_key), false);
        editor.commit();
    }

    public static int getLaunchCount(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as 0.
        return sp.getInt(context.getString(R.string.launch_count_key), 0);
    }

    public static int incrementLaunchCount(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns the count from before this call: on a fresh install it stores 1 and returns 0,
        // and the next call stores 2 and returns 1.
        int launchCount = getLaunchCount(context);
        launchCount = launchCount + 1;
        SharedPreferences.Editor e = sp.edit();
        e.putInt(context.getString(R.string.launch_count_key), launchCount);
        e.commit();

        return launchCount - 1;
    }

    public static float getMillisSinceInstall(Context context) {
        long timestamp = System.currentTimeMillis();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored 0 counts as not yet recorded, so the first call stores the current time and
        // returns a delta near zero. timestamp is read before that stored time, so this first
        // delta can be zero or a few milliseconds negative.
        long value = sp.getLong(context.getString(R.string.install_date_key), 0L);
        if (value == 0L) {
            value = System.currentTimeMillis();
            SharedPreferences.Editor e = sp.edit();
            e.putLong(context.getString(R.string.install_date_key), value);
            e.commit();
        }

        // The long difference becomes a float, which holds whole milliseconds exactly only up to
        // 2^24 ms (about 4.7 hours); longer spans are rounded.
        float delta = timestamp - value;
        return delta;
    }

    /**
     * Restarts the clock that getMillisSinceInstall measures from.
     */
    public static void resetInstallDate(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        // The stored time is nonzero, so getMillisSinceInstall will not replace it and measures
        // from this moment.
        e.putLong(context.getString(R.string.install_date_key), System.currentTimeMillis());
        e.commit();
    }

    public static boolean isRateMessageDismissed(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false until dismissRateMessage writes true.
        return sp.getBoolean(context.getString(R.string.dont_show_rate_message_key), false);
    }
}
