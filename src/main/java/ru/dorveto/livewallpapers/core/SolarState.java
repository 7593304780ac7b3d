/*
 * Holds one weather sample together with the sun position and scene choice derived for it, and
 * packs its weather into a single code. updateState turns condition, precipitation, cloud cover
 * and thunder into stateValue through stateCode. copyFrom and blend refresh stateValue the same
 * way, while copyAll copies it as stored. computeDayMode picks a seasonal scene index from
 * latitude, date and the matching DaySegment's average. reset clears a sample for reuse and can
 * keep its sun fields.
 */
package ru.dorveto.livewallpapers.core;

import java.util.Calendar;

import com.badlogic.gdx.utils.Array;

import ru.dorveto.livewallpapers.WallpaperConfig;

public final class SolarState {
    /**
     * Season indices used by computeDayMode: summer 0 by default, autumn 1, winter 2, spring 3, so
     * (season + 2) % 4 swaps summer with winter and autumn with spring.
     */
    private static int seasonSummer;
    private static int seasonAutumn = 1;
    private static int seasonSpring = 3;
    public static int seasonWinter = 2;
    /**
     * Below this precipitation, updateState ignores condition.
     */
    private static float minPrecipitation = 0.02f;
    /**
     * Created on first use in computeDayMode and left in the default time zone.
     */
    private static Calendar _cal;

    static {
        SolarState.kindRising = 1;
        SolarState.kindFalling = 2;
        SolarState.kindSteady = 3;
        SolarState.lowThreshold = 0.15f;
        SolarState.highThreshold = 0.85f;
        SolarState.midThreshold = 0.5f;
    }

    public static int unsetPhase;
    public static int unknownPhase;
    public static int kindRising;
    public static int kindFalling;
    public static int kindSteady;
    public static float lowThreshold;
    public static float highThreshold;
    public static float midThreshold;
    /**
     * Segment.selectSegment reads isDaytime, sunProgress, sunriseAngle and sunsetAngle, and writes
     * upIndex, downIndex, progressValue, switching and switchProgress.
     */
    public boolean isDaytime;
    public boolean thunder;
    public boolean switching;
    /**
     * Compared with lowThreshold and highThreshold when the code is packed.
     */
    public float cloudCover;
    public float feelsLike;
    public float noonAngle;
    public float precipitation;
    public float progressValue;
    public float switchProgress;
    /**
     * A negative value on either side is not interpolated by blend.
     */
    public float humidity;
    public float sunriseAngle;
    public float sunsetAngle;
    public float temperature;
    public float windSpeed;
    public float pressure;
    public float dewPoint;
    public float fog;
    public float midnightAngle;
    public float precipitationTrend;
    public float sunProgress;
    public float twilightAngle;
    public boolean enabled;
    public boolean frameFlag;
    public float latitudeDeg;
    public float longitudeDeg;
    public float windBearing;
    /**
     * Scene index from computeDayMode; 0 when WallpaperConfig.sampleCount is below 2.
     */
    public int dayMode;
    public int downIndex;
    /**
     * Packed code from stateCode, 0 to 27.
     */
    public int stateValue;
    public int upIndex;
    public float sunOffset;
    public float frameValue;
    public int sourceId;
    /**
     * Sort key for sortByTime, and the date used by DaySegment grouping and computeDayMode.
     */
    public long timestamp;
    public long downloadTime;
    public int condition;
    public int frameCount;
    public long sunStartTime;
    public long sunEndTime;
    public String label;

    /**
     * Starts from a full reset, so isDaytime is true and the rest is zero, false or null.
     */
    public SolarState(long timestamp, int sourceId, long downloadTime) {
        super();
        this.reset(timestamp, sourceId, downloadTime, true);
    }

    /**
     * Packs the inputs into a code from 0 to 27. cond 0 gives 1 to 3. kindRising, kindFalling and
     * kindSteady each own a block of eight codes starting at 4, 12 and 20. Within a block the
     * order is without thunder before with it, then precip == 1 first, then snow first. Example:
     * kindFalling, no thunder, precip 2, snow false gives 15. An unknown cond gives 0.
     */
    public static int stateCode(int cond, int precip, boolean cloud, boolean snow, boolean thunder) {
        // With no condition, precip and thunder play no part: no cloud gives 1, cloud with snow 2,
        // cloud without snow 3.
        if (cond == 0) {
            if (!cloud) {
                return 1;
            }
            if (!snow) {
                return 3;
            }
            return 2;
        }
        // Any precip other than 1, including 0, takes the second pair of a block; e.g. kindRising,
        // precip 0, no thunder and snow true give 6.
        if (cond == kindRising) {
            if (!thunder) {
                if (precip == 1) {
                    if (snow) {
                        return 4;
                    }
                    return 5;
                }
                if (snow) {
                    return 6;
                }
                return 7;
            }
            if (precip == 1) {
                if (snow) {
                    return 8;
                }
                return 9;
            }
            if (snow) {
                return 10;
            }
            return 11;
        }
        if (cond == kindFalling) {
            if (!thunder) {
                if (precip == 1) {
                    if (snow) {
                        return 12;
                    }
                    return 13;
                }
                if (snow) {
                    return 14;
                }
                return 15;
            }
            if (precip == 1) {
                if (snow) {
                    return 16;
                }
                return 17;
            }
            if (snow) {
                return 18;
            }
            return 19;
        }
        if (cond == kindSteady) {
            if (!thunder) {
                if (precip == 1) {
                    if (snow) {
                        return 20;
                    }
                    return 21;
                }
                if (snow) {
                    return 22;
                }
                return 23;
            }
            if (precip == 1) {
                if (snow) {
                    return 24;
                }
                return 25;
            }
            if (snow) {
                return 26;
            }
            return 27;
        }
        return 0;
    }

    /**
     * Sorts in place by ascending timestamp, so each date forms a single run for
     * DaySegment.groupByDay.
     */
    public static void sortByTime(Array<SolarState> states) {
        states.sort(new TimeComparator());
    }


    /**
     * The third to fifth arguments fill stateCode's cloud, snow and thunder parameters in that
     * order. Precipitation at most midThreshold maps to level 1, above it to 2.
     */
    public final void updateState() {
        // Condition counts only from minPrecipitation up. E.g. precipitation 0.01 with kindRising
        // and cloudCover 0.5 gives cond 0, cloud and snow both true, and code 2.
        int cond = precipitation >= minPrecipitation ? condition : 0;
        this.stateValue = stateCode(cond,
                precipitation <= midThreshold ? 1 : 2, cloudCover > lowThreshold,
                cloudCover <= highThreshold, thunder);
    }

    /**
     * Always clears the weather fields and frame state. With full false, the sun and scene fields
     * (dayMode, indices, angles, progress, sun times) are kept; enabled is left as is.
     */
    public final void reset(long timestamp, int sourceId, long downloadTime, boolean full) {
        this.timestamp = timestamp;
        this.sourceId = sourceId;
        this.downloadTime = downloadTime;
        latitudeDeg = longitudeDeg = 0;
        stateValue = 0;
        label = null;
        temperature = feelsLike = cloudCover = 0;
        condition = 0;
        precipitation = precipitationTrend = 0;
        thunder = false;
        windSpeed = windBearing = humidity = pressure = fog = dewPoint = 0;
        if (full) {
            dayMode = 0;
            upIndex = downIndex = 0;
            progressValue = switchProgress = sunProgress = 0;
            switching = false;
            isDaytime = true;
            sunriseAngle = sunsetAngle = 0;
            twilightAngle = noonAngle = midnightAngle = 0;
            sunOffset = 0;
            sunStartTime = sunEndTime = 0;
        }
        frameCount = 0;
        frameFlag = false;
        frameValue = 0;
    }


    /**
     * Automatic mode (selectedSceneIndex -1) uses latitude and day of year, then the first
     * DaySegment on this sample's date. Otherwise the selected index is used. The result is then
     * fitted to WallpaperConfig.sampleCount scenes.
     */
    public final void computeDayMode(Array<DaySegment> daySegments) {
        if (WallpaperConfig.sampleCount < 2) {
            dayMode = 0;
            return;
        }

        int season;

        if (WallpaperConfig.selectedSceneIndex == -1) {
            int idx = 0;
            int found;
            float maxTime;
            while (true) {
                if (idx >= daySegments.size) {
                    found = 0;
                    maxTime = 0.0f;
                    break;
                }
                // sameDay works in the zone last given to DaySegment.groupByDay, while dayOfYear
                // below comes from _cal in the default zone.
                if (DaySegment.sameDay(this.timestamp, daySegments.get(idx).startTime)) {
                    maxTime = daySegments.get(idx).average;
                    found = 1;
                    break;
                }
                idx = idx + 1;
            }

            if (_cal == null) {
                _cal = Calendar.getInstance();
            }
            _cal.setTimeInMillis(this.timestamp);
            int dayOfYear = _cal.get(Calendar.DAY_OF_YEAR);

            // temp is 1 in the first half of a season, 0 in the second
            int temp;
            // Within 30 degrees of the equator it is early summer, beyond 70 early winter;
            // latitudes of exactly 30 or 70 fall to the date table.
            if (this.latitudeDeg < 30.0f && this.latitudeDeg > -30.0f) {
                season = 0;
                temp = 1;
            } else if (this.latitudeDeg > 70.0f || this.latitudeDeg < -70.0f) {
                season = seasonWinter;
                temp = 1;
            } else {
                // Northern dates: summer from day 163, autumn from 256, winter from 346 across the
                // new year, spring from 80, each split into halves; e.g. day 320 is late autumn.
                if (dayOfYear >= 163 && dayOfYear < 209) {
                    season = 0;
                    temp = 1;
                } else if (dayOfYear >= 209 && dayOfYear < 256) {
                    season = 0;
                    temp = 0;
                } else if (dayOfYear >= 256 && dayOfYear < 301) {
                    season = seasonAutumn;
                    temp = 1;
                } else if (dayOfYear >= 301 && dayOfYear < 346) {
                    season = seasonAutumn;
                    temp = 0;
                } else if (dayOfYear >= 11 && dayOfYear < 80) {
                    season = seasonWinter;
                    temp = 0;
                } else if (dayOfYear >= 80 && dayOfYear < 121) {
                    season = seasonSpring;
                    temp = 1;
                } else if (dayOfYear >= 121 && dayOfYear < 163) {
                    season = seasonSpring;
                    temp = 0;
                } else {
                    season = seasonWinter;
                    temp = 1;
                }

                // Only the season is swapped, not temp; e.g. latitude -40 on day 320 gives late
                // spring.
                if (this.latitudeDeg < 0.0f) {
                    // Southern hemisphere has the opposite season
                    season = (season + 2) % 4;
                }
            }

            if (found != 0) { // Adjust result to the day's average temperature
                // Late autumn or early spring with an average below 0 becomes winter. Winter above
                // 6 becomes autumn in its first half or spring in its second. E.g. day 320 at
                // latitude 50 with average -2 gives winter; with no segment on the date, found is
                // 0 and nothing changes.
                if ((season == seasonAutumn && temp == 0 && maxTime < 0.0f) || (season == seasonSpring && temp != 0 && maxTime < 0.0f)) {
                    season = seasonWinter;
                } else if (season == seasonWinter && temp != 0 && maxTime > 6.0f) {
                    season = seasonAutumn;
                } else if (season == seasonWinter && temp == 0 && maxTime > 6.0f) {
                    season = seasonSpring;
                }
            }
        } else {
            season = WallpaperConfig.selectedSceneIndex;
        }

        // With three scenes, spring uses the autumn scene.
        if (WallpaperConfig.sampleCount == 3 && season == 3) {
            season = 1;
        }

        // With two scenes, winter is scene 1 and every other season is scene 0.
        if (WallpaperConfig.sampleCount == 2) {
            if (season != 2) {
                season = 0;
            } else {
                season = 1;
            }
        }

        // A season past the last scene (sampleCount or more), which a selected index can produce,
        // falls back to 0.
        dayMode = season >= WallpaperConfig.sampleCount ? 0 : season;
    }

    /**
     * Copies the weather fields only; timestamp, sun and scene fields stay, and stateValue is
     * recomputed, replacing the copied value.
     */
    public final void copyFrom(SolarState sSource) {
        this.sourceId = sSource.sourceId;
        this.downloadTime = sSource.downloadTime;
        this.latitudeDeg = sSource.latitudeDeg;
        this.longitudeDeg = sSource.longitudeDeg;
        this.stateValue = sSource.stateValue;
        this.label = sSource.label;
        this.temperature = sSource.temperature;
        this.feelsLike = sSource.feelsLike;
        this.cloudCover = sSource.cloudCover;
        this.condition = sSource.condition;
        this.precipitation = sSource.precipitation;
        this.precipitationTrend = sSource.precipitationTrend;
        this.thunder = sSource.thunder;
        this.windSpeed = sSource.windSpeed;
        this.windBearing = sSource.windBearing;
        this.humidity = sSource.humidity;
        this.pressure = sSource.pressure;
        this.fog = sSource.fog;
        this.dewPoint = sSource.dewPoint;
        this.updateState();
    }

    public final void blendByTime(SolarState sFrom, SolarState sTo) {
        // time is this.timestamp's position between the two samples' timestamps; this.timestamp
        // itself is not changed.
        float time = WallpaperUtils.mapRangeTime(0.0f, 1.0f, this.timestamp, sFrom.timestamp, sTo.timestamp);
        this.blend(sFrom, sTo, time);
    }

    /**
     * Continuous fields are interpolated. Discrete fields come from the nearer source, switching
     * at 0.5. thunder follows sTo for any time other than exactly 0. stateValue is recomputed at
     * the end, replacing the value picked here.
     */
    public final void blend(SolarState sFrom, SolarState sTo, float time) {
        this.temperature = WallpaperUtils.lerp(sFrom.temperature, sTo.temperature, time);
        this.feelsLike = WallpaperUtils.lerp(sFrom.feelsLike, sTo.feelsLike, time);
        this.cloudCover = WallpaperUtils.lerp(sFrom.cloudCover, sTo.cloudCover, time);
        this.precipitation = WallpaperUtils.lerp(sFrom.precipitation, sTo.precipitation, time);
        this.precipitationTrend = WallpaperUtils.lerp(sFrom.precipitationTrend, sTo.precipitationTrend, time);
        this.windSpeed = WallpaperUtils.lerp(sFrom.windSpeed, sTo.windSpeed, time);
        // A negative humidity on either side is not interpolated; the nearer source's value is
        // taken instead.
        if (sFrom.humidity >= 0.0f && sTo.humidity >= 0.0f) {
            this.humidity = WallpaperUtils.lerp(sFrom.humidity, sTo.humidity, time);
        } else {
            this.humidity = time < 0.5f ? sFrom.humidity : sTo.humidity;
        }
        this.pressure = WallpaperUtils.lerp(sFrom.pressure, sTo.pressure, time);
        this.fog = WallpaperUtils.lerp(sFrom.fog, sTo.fog, time);
        this.dewPoint = WallpaperUtils.lerp(sFrom.dewPoint, sTo.dewPoint, time);
        // windBearing goes through lerpAngle, given 360, instead of lerp like the scalar fields
        // above.
        this.windBearing = WallpaperUtils.lerpAngle(sFrom.windBearing, sTo.windBearing, 360.0f, time);
        this.latitudeDeg = time < 0.5f ? sFrom.latitudeDeg : sTo.latitudeDeg;
        this.longitudeDeg = time < 0.5f ? sFrom.longitudeDeg : sTo.longitudeDeg;
        this.sourceId = time < 0.5f ? sFrom.sourceId : sTo.sourceId;
        this.downloadTime = time < 0.5f ? sFrom.downloadTime : sTo.downloadTime;
        this.condition = time < 0.5f ? sFrom.condition : sTo.condition;
        this.stateValue = time < 0.5f ? sFrom.stateValue : sTo.stateValue;
        this.label = time < 0.5f ? sFrom.label : sTo.label;
        this.thunder = time == 0.0f ? sFrom.thunder : sTo.thunder;
        this.updateState();
    }

    /**
     * Copies every field, sun and frame state included, and keeps stateValue as stored instead of
     * recomputing it.
     */
    public final void copyAll(SolarState sSource) {
        this.timestamp = sSource.timestamp;
        this.sourceId = sSource.sourceId;
        this.downloadTime = sSource.downloadTime;
        this.latitudeDeg = sSource.latitudeDeg;
        this.longitudeDeg = sSource.longitudeDeg;
        this.stateValue = sSource.stateValue;
        this.label = sSource.label;
        this.temperature = sSource.temperature;
        this.feelsLike = sSource.feelsLike;
        this.cloudCover = sSource.cloudCover;
        this.condition = sSource.condition;
        this.precipitation = sSource.precipitation;
        this.precipitationTrend = sSource.precipitationTrend;
        this.thunder = sSource.thunder;
        this.windSpeed = sSource.windSpeed;
        this.windBearing = sSource.windBearing;
        this.humidity = sSource.humidity;
        this.pressure = sSource.pressure;
        this.fog = sSource.fog;
        this.dewPoint = sSource.dewPoint;
        this.dayMode = sSource.dayMode;
        this.upIndex = sSource.upIndex;
        this.downIndex = sSource.downIndex;
        this.progressValue = sSource.progressValue;
        this.switching = sSource.switching;
        this.switchProgress = sSource.switchProgress;
        this.sunProgress = sSource.sunProgress;
        this.isDaytime = sSource.isDaytime;
        this.sunriseAngle = sSource.sunriseAngle;
        this.sunsetAngle = sSource.sunsetAngle;
        this.twilightAngle = sSource.twilightAngle;
        this.noonAngle = sSource.noonAngle;
        this.midnightAngle = sSource.midnightAngle;
        this.sunOffset = sSource.sunOffset;
        this.sunStartTime = sSource.sunStartTime;
        this.sunEndTime = sSource.sunEndTime;
        this.frameCount = sSource.frameCount;
        this.frameFlag = sSource.frameFlag;
        this.frameValue = sSource.frameValue;
        this.enabled = sSource.enabled;
    }

    /**
     * Copies only the coordinates.
     */
    public final void copyRange(SolarState sSource) {
        this.latitudeDeg = sSource.latitudeDeg;
        this.longitudeDeg = sSource.longitudeDeg;
    }

    @Override
    public final String toString() {
        return "temp = " + this.temperature + " sun = " + this.sunProgress;
    }
}
