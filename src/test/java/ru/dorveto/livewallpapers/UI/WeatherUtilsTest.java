/*
 * Checks how WeatherUtils formats values and picks icons. The formatters read the static unit
 * settings in WallpaperConfig, so the test changes them, and the @After method restores Celsius
 * and unit 0 so that later tests in the same process start from the defaults.
 */
package ru.dorveto.livewallpapers.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.SolarState;

@RunWith(RobolectricTestRunner.class)
public class WeatherUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void defaultUnits() {
        WallpaperConfig.useCelsius = true;
        WallpaperConfig.speedUnit = WallpaperConfig.pressureUnit = 0;
    }

    @Test
    public void formatsInTheUnitsChosen() {
        // 20.6 rounds to 21; with both flags set the sign and the C unit letter are shown.
        assertEquals("+21°C", WeatherUtils.formatTemperature(20.6f, true, true));
        // -0.4 rounds to zero and is shown without a minus sign.
        assertEquals("0°", WeatherUtils.formatTemperature(-0.4f, false, true));
        assertEquals("10 m/s", WeatherUtils.formatWindSpeed(10, context));
        assertEquals("1013 hPa", WeatherUtils.formatPressure(1013, context));
        // A fraction is shown as a whole percent; a negative value means unknown and prints "?".
        assertEquals("57%", WeatherUtils.formatPercent(0.57f, true));
        assertEquals("?", WeatherUtils.formatPercent(-1, true));
        assertEquals("S", WeatherUtils.getWindDirectionName(200, context));

        WallpaperConfig.useCelsius = false;
        WallpaperConfig.speedUnit = WallpaperConfig.pressureUnit = 1;
        // Worked: 20 °C × 9/5 + 32 = 68 °F.
        assertEquals("68°F", WeatherUtils.formatTemperature(20, true, false));
        // Worked: 10 m/s is about 22.4 mph, shown as 22; at unit 2 it is 10 × 3.6 = 36 km/h.
        assertEquals("22 mph", WeatherUtils.formatWindSpeed(10, context));
        // Worked: 1013 hPa is about 759.8 mmHg, rounded to 760; at unit 2 it is about 29.91 inHg,
        // shown with one decimal.
        assertEquals("760 mmHg", WeatherUtils.formatPressure(1013, context));
        WallpaperConfig.speedUnit = WallpaperConfig.pressureUnit = 2;
        assertEquals("36 km/h", WeatherUtils.formatWindSpeed(10, context));
        assertEquals("29.9 inHg", WeatherUtils.formatPressure(1013, context));
    }

    @Test
    public void everyWeatherCodeHasItsIconByDayAndNightAndADescription() {
        Resources res = context.getResources();
        SolarState state = new SolarState(0L, 0, 0L);
        for (state.stateValue = 0; state.stateValue <= 27; state.stateValue++) {
            // Runs sunProgress through 10 and then -10, once with the sun up and once with it
            // down; the loop stops at -30.
            for (state.sunProgress = 10; state.sunProgress > -20; state.sunProgress -= 20) {
                assertNotEquals(0, res.getIdentifier("wi" + WeatherUtils.getIconCode(state), "drawable", context.getPackageName()));
            }
            assertNotEquals(0, res.getIdentifier("weather_description_" + state.stateValue, "string", context.getPackageName()));
        }
        // At night code 1 and the even codes take their night icons
        state.stateValue = 4;
        // sunProgress is still -30 from the loop, so this is a night lookup: code 4 gives 104, and
        // the odd code 5 keeps its day icon.
        assertEquals(104, WeatherUtils.getIconCode(state));
        state.stateValue = 5;
        assertEquals(5, WeatherUtils.getIconCode(state));
        // A negative temperature is named with an underscore in place of the minus sign.
        assertEquals("notif_5", WeatherUtils.getTemperatureIconName(-5));
        assertEquals("notif12", WeatherUtils.getTemperatureIconName(12));
    }
}
