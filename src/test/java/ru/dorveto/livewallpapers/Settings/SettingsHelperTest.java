package ru.dorveto.livewallpapers.Settings;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.dorveto.livewallpapers.Service.WeatherStateDirector;
import ru.dorveto.livewallpapers.Service.location.LocationDirector;
import ru.dorveto.livewallpapers.Service.time.ServerClock;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.weatherlwp.pro.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelperTest {

    @Test
    public void manualWeatherSettingsReachTheWallpaperState() {
        Context c = RuntimeEnvironment.getApplication();
        String cloud = c.getString(R.string.manual_display_cloud_key), fog = c.getString(R.string.manual_display_fog_key);
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean(cloud + "_auto", false).putInt(cloud, 80)
                .putBoolean(fog + "_auto", false).putInt(fog, 30)
                .putString(c.getString(R.string.precipitation_type_key), "2")
                .putInt(c.getString(R.string.precipitation_intensity_key), 60).commit();
        SettingsHelper.loadSettings(null, "", c, FirebaseAnalytics.getInstance(c));

        SolarState state = new SolarState(0L, 0, 0L);
        new WeatherStateDirector(c, new LocationDirector(c, null), new ServerClock(c), null).applyUserAdjustments(state);

        assertEquals(0.8f, state.cloudCover, 1e-4f);
        assertEquals(0.3f, state.visibility, 1e-4f);
        assertEquals(2, state.condition);
        assertEquals(0.6f, state.precipitation, 1e-4f);
    }
}
