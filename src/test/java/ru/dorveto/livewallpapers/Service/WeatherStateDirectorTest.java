/*
 * Saves one fully filled weather entry through WeatherStateDirector.onWeatherReady, then reads it
 * back with fillWeather on a second director built the same way. The test checks that every
 * weather field and the place name survive the round trip.
 */
package ru.dorveto.livewallpapers.Service;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.badlogic.gdx.utils.Array;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.dorveto.livewallpapers.Service.location.LocationDirector;
import ru.dorveto.livewallpapers.Service.time.ServerClock;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.SolarState;

@RunWith(RobolectricTestRunner.class)
public class WeatherStateDirectorTest {

    /**
     * Joins every weather field into one string, so a single assertEquals compares them all and
     * its message shows which field differs.
     */
    private static String weather(SolarState s) {
        return s.sourceId + " " + s.temperature + " " + s.feelsLike + " " + s.cloudCover + " " + s.condition + " " + s.precipitation
                + " " + s.precipitationTrend + " " + s.thunder + " " + s.windSpeed + " " + s.windBearing + " " + s.humidity
                + " " + s.pressure + " " + s.fog + " " + s.dewPoint + " " + s.label;
    }

    @Test
    public void downloadedWeatherComesBackFromTheCache() {
        Context c = RuntimeEnvironment.getApplication();
        // Both directors are built with the same wallpaperKey, set here to the app's files
        // directory path.
        WallpaperConfig.wallpaperKey = c.getFilesDir().getAbsolutePath();
        WallpaperConfig.useDefaultTimeZone = true; // the device's time zone: no time-zone download
        long now = System.currentTimeMillis();
        // The entry is saved and later read at the same instant now, so the lookup time matches
        // the entry's timestamp.
        SolarState saved = new SolarState(now, 1, now);
        saved.temperature = -3.5f;
        saved.feelsLike = -7f;
        saved.cloudCover = 0.9f;
        saved.condition = SolarState.kindFalling;
        saved.precipitation = 1.5f;
        saved.precipitationTrend = 0.8f;
        saved.thunder = true;
        saved.windSpeed = 6f;
        saved.windBearing = 270f;
        saved.humidity = 0.75f;
        saved.pressure = 1004f;
        saved.fog = 0.25f;
        saved.dewPoint = -5f;
        saved.label = "Snow";
        Array<SolarState> entries = new Array<SolarState>();
        entries.add(saved);
        new WeatherStateDirector(c, new LocationDirector(c, null), new ServerClock(c), null)
                .onWeatherReady(now, 55.75f, 37.62f, "Moscow", 1, entries, null, true);

        // A separate instance reads the result, so the check covers what the first one stored
        // rather than one object's own fields.
        WeatherStateDirector loaded = new WeatherStateDirector(c, new LocationDirector(c, null), new ServerClock(c), null);
        SolarState read = new SolarState(now, 0, 0L);
        loaded.fillWeather(read, true);
        // The static flag is reset before asserting, so a failure does not leave it set for other
        // tests.
        WallpaperConfig.useDefaultTimeZone = false;
        assertEquals("Moscow", loaded.locationName);
        assertEquals(weather(saved), weather(read));
    }
}
