/*
 * Checks SunCalculator.update, which writes sun and moon results into a SolarState from a
 * latitude, a longitude and the state's timestamp. It covers sunrise and sunset to within five
 * minutes and the sign of sunProgress during the day and after sunset. It also covers -1 times in
 * a polar day and sunOffset as a moon-phase fraction.
 */
package ru.dorveto.livewallpapers.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import ru.dorveto.livewallpapers.core.SolarState;

@RunWith(RobolectricTestRunner.class)
public class SunCalculatorTest {

    @Test
    public void sunTimesOfThePlaceAndTheDay() {
        Calendar day = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the time fields, so the day starts exactly at UTC midnight.
        day.clear();
        day.set(2026, Calendar.JUNE, 21);
        long midnight = day.getTimeInMillis(), minute = 60000L;
        // The timestamp is noon UTC, which lies between sunrise and sunset.
        SolarState state = new SolarState(midnight + 12 * 60 * minute, 0, 0L);
        SunCalculator sun = new SunCalculator();
        sun.update(55.75f, 37.62f, state);
        // Moscow: sunrise 00:44 and sunset 18:18 UTC
        assertEquals(midnight + 44 * minute, state.sunStartTime, 5 * minute);
        assertEquals(midnight + (18 * 60 + 18) * minute, state.sunEndTime, 5 * minute);
        // sunProgress is positive while the sun is up; at 23:00 UTC, after sunset, it turns
        // negative.
        assertTrue(state.sunProgress > 0);
        state.timestamp = midnight + 23 * 60 * minute;
        sun.update(55.75f, 37.62f, state);
        assertTrue(state.sunProgress < 0);

        // polar day: the sun's path comes from a latitude nearer the equator, and no times are given
        new SunCalculator().update(80f, 20f, state);
        assertEquals(-1L, state.sunStartTime);
    }

    @Test
    public void moonPhaseOfTheDay() {
        Calendar day = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        day.clear();
        day.set(2026, Calendar.MARCH, 3, 12, 0); // full moon, 11:38 UTC
        SolarState state = new SolarState(day.getTimeInMillis(), 0, 0L);
        new SunCalculator().update(55.75f, 37.62f, state);
        // sunOffset carries the moon's phase: about 0.5 at full moon and near 0 at new moon.
        assertEquals(0.5f, state.sunOffset, 0.03f);
        day.set(2026, Calendar.JUNE, 15, 12, 0); // new moon, 02:54 UTC
        state.timestamp = day.getTimeInMillis();
        new SunCalculator().update(55.75f, 37.62f, state);
        // New moon falls some hours before noon, so the value sits just above zero; 0.03 with a
        // tolerance of 0.03 accepts anything from 0 to 0.06.
        assertEquals(0.03f, state.sunOffset, 0.03f);
    }
}
