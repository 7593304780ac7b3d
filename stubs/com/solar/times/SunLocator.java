// Stand-in for com.solar.times (not served by any registry here): official sunrise and sunset,
// computed by com.luckycatlabs:SunriseSunsetCalculator (null in polar day and night).
package com.solar.times;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.solar.times.model.Location;

import java.util.Calendar;
import java.util.TimeZone;

public class SunLocator {
    private final SunriseSunsetCalculator calculator;

    public SunLocator(Location location, TimeZone timeZone) {
        calculator = new SunriseSunsetCalculator(location, timeZone);
    }

    public Calendar getSunrise(Calendar date) {
        return calculator.getOfficialSunriseCalendarForDate(date);
    }

    public Calendar getSunset(Calendar date) {
        return calculator.getOfficialSunsetCalendarForDate(date);
    }
}
