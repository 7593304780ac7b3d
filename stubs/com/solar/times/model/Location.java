// Stand-in for com.solar.times (not served by any registry here): a place, handed on to
// SunriseSunsetCalculator's Location.
package com.solar.times.model;

public class Location extends com.luckycatlabs.sunrisesunset.dto.Location {
    public Location(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
