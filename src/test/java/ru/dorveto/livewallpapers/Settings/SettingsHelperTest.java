/*
 * Robolectric tests of SettingsHelper, which reads the default shared preferences into the app's
 * static configuration. Each test writes preferences under keys taken from string resources and
 * then calls SettingsHelper. It then checks one of three things: the WallpaperConfig fields, a
 * SolarState after WeatherStateDirector applies the user's manual weather, or the preferences
 * themselves. Preferences and WallpaperConfig are shared static state, so inside a test the order
 * of writes and loads decides the result: an empty key reloads every setting, while a named key
 * reloads only that one.
 */
package ru.dorveto.livewallpapers.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.dorveto.livewallpapers.Service.WeatherStateDirector;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.Service.location.LocationDirector;
import ru.dorveto.livewallpapers.Service.time.ServerClock;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.weatherlwp.pro.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelperTest {

    @Test
    public void manualWeatherSettingsReachTheWallpaperState() {
        Context c = RuntimeEnvironment.getApplication();
        // Each manual weather value needs an "_auto" flag set to false beside it; the integer
        // under the bare key is a percentage.
        String cloud = c.getString(R.string.manual_display_cloud_key), fog = c.getString(R.string.manual_display_fog_key);
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean(cloud + "_auto", false).putInt(cloud, 80)
                .putBoolean(fog + "_auto", false).putInt(fog, 30)
                .putString(c.getString(R.string.precipitation_type_key), "2")
                .putInt(c.getString(R.string.precipitation_intensity_key), 60).commit();
        // A null preferences argument with an empty key loads every setting from the context's
        // defaults.
        SettingsHelper.loadSettings(null, "", c, FirebaseAnalytics.getInstance(c));

        SolarState state = new SolarState(0L, 0, 0L);
        // The percentages come back as fractions: 80 becomes 0.8, 30 becomes 0.3, and
        // precipitation intensity 60 becomes 0.6. The precipitation type string "2" becomes the
        // integer condition 2.
        new WeatherStateDirector(c, new LocationDirector(c, null), new ServerClock(c), null).applyUserAdjustments(state);

        assertEquals(0.8f, state.cloudCover, 1e-4f);
        assertEquals(0.3f, state.fog, 1e-4f);
        assertEquals(2, state.condition);
        assertEquals(0.6f, state.precipitation, 1e-4f);
    }

    @Test
    public void loadSettingsReadsEachStoredTypeAndRecoversFromAWrongOne() {
        Context c = RuntimeEnvironment.getApplication();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(c);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // Four different stored types are written here (int, string, boolean, float) so that one
        // load exercises every reader.
        prefs.edit().putInt(c.getString(R.string.fps_key), 100)
                .putString(c.getString(R.string.open_settings_mode_key), "2")
                .putBoolean(c.getString(R.string.use_default_timezone_key), true)
                .putFloat(c.getString(R.string.notification_background_key), 0.25f).commit();
        SettingsHelper.loadSettings(null, "", c, analytics);
        // The stored 100 comes back as 60, so the frame rate is held to at most 60.
        assertEquals(60, WallpaperConfig.maxFps);
        assertEquals(2, WallpaperConfig.launchMode);
        assertTrue(WallpaperConfig.useDefaultTimeZone);
        assertEquals(0.25f, WallpaperConfig.notificationBackground, 0f);

        // A named key reloads only its own setting; a number that does not parse reads as 1.
        prefs.edit().putInt(c.getString(R.string.fps_key), 0).putString(c.getString(R.string.open_settings_mode_key), "never").commit();
        // Only the launch mode is reloaded: "never" does not parse and gives 1, while maxFps keeps
        // the 60 from before even though 0 is now stored.
        SettingsHelper.loadSettings(prefs, c.getString(R.string.open_settings_mode_key), c, analytics);
        assertEquals(1, WallpaperConfig.launchMode);
        assertEquals(60, WallpaperConfig.maxFps);

        // A value stored under another type clears every setting; the next load seeds the defaults again.
        prefs.edit().putString(c.getString(R.string.fps_key), "fast").commit();
        // A string under the integer frame-rate key makes the load wipe the preferences, so the
        // float written earlier is gone.
        SettingsHelper.loadSettings(prefs, "", c, analytics);
        assertFalse(prefs.contains(c.getString(R.string.notification_background_key)));
        // A second load on the emptied preferences writes the defaults back, and the frame rate
        // then reads as 30.
        SettingsHelper.loadSettings(prefs, "", c, analytics);
        assertEquals(30, WallpaperConfig.maxFps);
    }

    @Test
    public void defaultUnitsFollowTheCountryAndKeepAChosenUnit() {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        String temperature = c.getString(R.string.weather_units_temperature_key), speed = c.getString(R.string.weather_units_speed_key),
                pressure = c.getString(R.string.weather_units_pressure_key);
        // Each row holds a country code followed by the expected temperature, speed and pressure
        // codes. The lower-case "us" row shows that the code's case does not matter.
        String[][] countries = {{"us", "1", "1", "2"}, {"GB", "0", "1", "3"}, {"RU", "0", "0", "1"}, {"DE", "0", "0", "0"}};
        for (String[] country : countries) {
            // The preferences are cleared first so that every country starts with no unit chosen.
            prefs.edit().clear().commit();
            SettingsHelper.setDefaultUnits(country[0], c);
            assertEquals(country[0], country[1] + country[2] + country[3],
                    prefs.getString(temperature, null) + prefs.getString(speed, null) + prefs.getString(pressure, null));
        }
        // A temperature unit the user already chose survives: "US" would otherwise write "1".
        prefs.edit().clear().putString(temperature, "0").commit();
        SettingsHelper.setDefaultUnits("US", c);
        assertEquals("0", prefs.getString(temperature, null));
        prefs.edit().clear().commit();
        // An empty country writes no units at all.
        SettingsHelper.setDefaultUnits("", c);
        assertNull(prefs.getString(speed, null));
    }

    @Test
    public void timeSinceInstallKeepsItsMilliseconds() {
        Context c = RuntimeEnvironment.getApplication();
        // The install date is set 1000 ms in the past; the 500 ms tolerance absorbs the time the
        // test itself takes to run.
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putLong(c.getString(R.string.install_date_key), System.currentTimeMillis() - 1000).commit();
        // The callers (rate prompt, time of use) take the result in milliseconds.
        assertEquals(1000f, SettingsHelper.getMillisSinceInstall(c), 500f);
    }
}
