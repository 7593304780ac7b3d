/*
 * Computes the sun's position for the live wallpaper from the time and location and writes it into
 * a SolarState. updateSunTimes caches the day's sunrise, sunset, lunar phase and curve parameters
 * in fields. It recomputes them only after more than six hours unless WallpaperConfig.tablet
 * forces it. update and interpolate both call it first: update turns the timestamp into a signed
 * day/night progress, then a day angle and a sun height, while interpolate blends two states
 * through the same day angle. The static setSunAngle derives a state from a 0–1 slider position
 * instead of the clock.
 */
package ru.dorveto.livewallpapers.Service;

import android.util.Log;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.util.Calendar;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

public final class SunCalculator {

    /**
     * Zenith distance at the latitude used, 90 minus the absolute latitude, which serves as the
     * amplitude of the sun height curve; it stays 40 until real sun times are computed.
     */
    private float maxAltitude = 40.0f;
    /**
     * Count of one-degree steps the latitude was moved toward the equator before both sunrise and
     * sunset existed; it is subtracted from the amplitude and exported as the state's noonAngle.
     */
    private float searchSteps = 1.0f;
    /**
     * Offset angle derived from day length: 0 for a 12-hour day, positive for shorter days,
     * negative for longer ones.
     */
    private float dayAngle = 0;
    /**
     * These two are the sun heights at day angles 270 and 90, the lowest and highest points of the
     * curve, exported as sunsetAngle and sunriseAngle.
     */
    private float minSunAngle = -maxAltitude;
    private float maxSunAngle = maxAltitude;

    /**
     * Starts at 0, so the first call passes the six-hour throttle.
     */
    private long lastUpdateMillis;
    private long sunriseMillis;
    private long sunsetMillis;

    /**
     * Stays false until a location yields both times; until then update leaves sunProgress,
     * isDaytime and midnightAngle at their initial or previous values.
     */
    private boolean hasSunTimes = false;
    private Calendar calendar = Calendar.getInstance();
    /**
     * Elapsed fraction of the synodic month in [0, 1), exported as state.sunOffset.
     */
    private float lunarPhase = 0.5f;
    private boolean isDaytime = true;
    private float sunProgress = maxSunAngle;
    /**
     * Signed progress: 0..1 from sunrise to sunset, 0..-1 from sunset to the next sunrise.
     */
    private float midnightAngle = 0.5f;
    /**
     * Inverse of getDnProgress: day progress 0..1 maps onto angles twilight..180−twilight, night
     * progress 0..-1 onto 180−twilight..360+twilight, wrapped into [0, 360); with twilight 0,
     * progress 0.5 gives 90 and −0.5 gives 270.
     */
    private static float getDayAngle(float midnightAngle, float twilightAngle) {
        float angle;
        if(midnightAngle >= 0) {
            angle = WallpaperUtils.lerp(twilightAngle, 180.0f - twilightAngle, midnightAngle);
        } else {
            angle = WallpaperUtils.lerp(180.0f - twilightAngle, 360.0f + twilightAngle, -midnightAngle);
        }
        return normalizeAngle(angle);
    }
    /**
     * Height is sin(dayAngle)·(z − noonAngle) − sin(twilight)·z, so a positive twilight lowers the
     * whole curve and shortens the part above zero.
     */
    private static float getSunHeight(float dayAngle, float z, float noonAngle, float twilightAngle) {
        return (float)(Math.sin(Math.toRadians(dayAngle)) * (z - noonAngle) - Math.sin(Math.toRadians(twilightAngle)) * z);
    }
    /**
     * Time from timeP forward to timeQ modulo one day; for example q − p = −14 h stays −14 h after
     * the modulo, then +24 h gives 10 h, so a sunset computed for the previous date still lands
     * after sunrise.
     */
    private static long getMillisOfDay(long timeP, long timeQ) {
        long time = timeQ - timeP;
        time %= 24 * 3600000;
        while (time < 0) {
            time += 24 * 3600000;
        }
        return time;
    }

    /**
     * With noon and twilight fixed at 0, the amplitude z equals WallpaperConfig.blurRadius;
     * progress up to 0.5 raises the height from −radius to +radius and later progress lowers it
     * again. The day angle comes from inverting getSunHeight with asin, so at progress 0.5 the
     * height equals the radius, a/b = 1 and dayAngle = 90.
     */
    public static void setSunAngle(float progress, SolarState state){
        float sunriseAngle = WallpaperConfig.blurRadius;
        float sunsetAngle = -WallpaperConfig.blurRadius;

        float noonAngle = 0;

        float twilightAngle = 0;

        boolean toUp;
        float sunAngle;
        if (progress <= 0.5f) {
            toUp = true;
            sunAngle = WallpaperUtils.mapRange(-WallpaperConfig.blurRadius, WallpaperConfig.blurRadius, progress, 0.0f, 0.5f);
        } else {
            toUp = false;
            sunAngle = WallpaperUtils.mapRange(WallpaperConfig.blurRadius, -WallpaperConfig.blurRadius, progress, 0.5f, 1.0f);
        }

        state.sunProgress = sunAngle;
        state.isDaytime = toUp;
        state.sunriseAngle = sunriseAngle;
        state.sunsetAngle = sunsetAngle;
        state.noonAngle = noonAngle;
        state.twilightAngle = twilightAngle;

        final float z = (sunriseAngle - sunsetAngle) / 2.0f;
        final float a = (float)(state.sunProgress + Math.sin(Math.toRadians(state.twilightAngle)) * z);
        final float b = z - state.noonAngle;
        float dayAngle = (float)Math.toDegrees(Math.asin(a / b));
        // asin returns only −90..90, so the descending half is mirrored into 90..270 to land on
        // the afternoon side.
        if (!state.isDaytime) dayAngle = 180.0f - dayAngle;

        // Recomputed from the recovered angle for the log line only.
        float sunAngle1 = getSunHeight(dayAngle, z, state.noonAngle, state.twilightAngle);
        state.midnightAngle = getDnProgress(dayAngle, state.twilightAngle);
        Log.d("sdf",
                "setSunAngle progress = " + progress + " sunAngle = " +
                        state.sunProgress + " toUp = " +
                        state.isDaytime + " dayAngle = " +
                        dayAngle + " dnProgress = " +
                        state.midnightAngle + " sunAngle - " +
                        sunAngle1);
    }

    /**
     * Day means an angle in [0, 90] or above 270; for example 45 and 300 are day, 180 is not.
     */
    private static boolean isDaytimeAngle(float dayAngle) {
        return !(dayAngle > 90.0f) || !(dayAngle <= 270.0f);
    }

    /**
     * Return angle normalized in [0 : 360).
     */
    private static float normalizeAngle(float angle) {
        float res = angle % 360.0f;
        if (res < 0) res += 360.0f;
        return res;
    }

    /**
     * For twilight t ≥ 0, angles in [t, 180 − t) are day; angles at or below t get 360 added so
     * they fall in the night window [180 − t, 360 + t]. For negative t, the night window is tested
     * first and angles past 360 + t are wrapped down. With t = 0, an angle of 270 gives −0.5.
     */
    private static float getDnProgress(float dayAngle, float twilightAngle) {
        if (twilightAngle >= 0) {
            if (dayAngle >= twilightAngle && dayAngle < 180.0f - twilightAngle) {
                return WallpaperUtils.mapRange(0.0f, 1.0f, dayAngle, twilightAngle, 180.0f - twilightAngle);
            }
            if (dayAngle <= twilightAngle) {
                dayAngle += 360.0f;
            }
            return WallpaperUtils.mapRange(0.0f, -1.0f, dayAngle, 180.0f - twilightAngle, 360.0f + twilightAngle);
        }
        if (dayAngle >= 180.0f - twilightAngle && dayAngle < 360.0f + twilightAngle) {
            return WallpaperUtils.mapRange(0.0f, -1.0f, dayAngle, 180.0f - twilightAngle, 360.0f + twilightAngle);
        }
        if (dayAngle > 360.0f + twilightAngle) {
            dayAngle -= 360.0f;
        }
        return WallpaperUtils.mapRange(0.0f, 1.0f, dayAngle, twilightAngle, 180.0f - twilightAngle);
    }

    private void updateSunTimes(float latitude, float longitude, SolarState state) {
        boolean tablet = WallpaperConfig.tablet;

        if (!tablet) {
            long dt = Math.abs(state.timestamp - lastUpdateMillis);
            // Work is skipped unless more than six hours have passed in either direction and the
            // last sun height is not negative; a NaN height also skips, because the comparison is
            // negated.
            if ((dt <= 6 * 3600000) || !(sunProgress >= 0.0f)) return;
        }

        long timeInMillis = state.timestamp;
        calendar.setTimeInMillis(timeInMillis);

        // Julian day number of the date, then the elapsed part of the synodic month
        final int T = calendar.get(Calendar.YEAR);
        final int S = calendar.get(Calendar.MONTH) + 1;
        int e = calendar.get(Calendar.DATE);
        // January and February count toward the previous year and March becomes month 0, so the
        // leap day falls at the end of the counting year.
        int g = T - (int) Math.floor((12 - S) / 10.0);
        int E = S + 9;
        if (E >= 12) E = E - 12;
        final int c = (int) Math.floor(365.25 * (g + 4712));
        final int T1 = (int) Math.floor((30.6 * E + 0.5));
        final int g1 = (int) Math.floor(((g / 100.0 + 49) * 0.75)) - 38;
        int E1 = c + T1 + e + 59;
        // The century-based correction g1 applies only to day numbers above this threshold.
        if (E1 > 2299160) E1 = E1 - g1;

        double t2 = (E1 - 2451550.1) / 29.530588853;
        double t1 = 0.017241379246115685 + WallpaperUtils.fraction(t2);

        // The fixed offset can push the sum to 1 or more, so it is wrapped back into [0, 1).
        if (t1 >= 1) t1 = t1 - 1;
        lunarPhase = (float)t1;

        // A latitude or longitude of exactly 0 counts as unset; result stays null and the cached
        // sun times are kept.
        boolean coordinatesSet = latitude != 0.0f && longitude != 0.0f;
        long riseMillis, setMillis;
        long[] result;
        if (coordinatesSet) {
            float zenith = 90.0f - Math.abs(latitude);
            Location homeLocation = new Location(latitude, longitude);
            SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(homeLocation, calendar.getTimeZone());
            Calendar officalSunriseCal = calculator.getOfficialSunriseCalendarForDate(calendar);
            Calendar officalSunsetCal = calculator.getOfficialSunsetCalendarForDate(calendar);
            int maxOfsets = 0;
            // Move the latitude toward the equator until both sunrise and sunset exist,
            // giving up once it is closer than 30 degrees to the equator
            while (officalSunriseCal == null || officalSunsetCal == null) {
                latitude = latitude - Math.signum(latitude) * 1.0f;
                zenith = 90.0f - Math.abs(latitude);
                maxOfsets ++;
                // Breaking here skips the new lookup, so at least one time is still null and
                // result becomes null.
                if (Math.abs(latitude) < 30) {
                    break;
                }
                homeLocation.setLocation(latitude, longitude);
                calculator = new SunriseSunsetCalculator(homeLocation, calendar.getTimeZone());
                officalSunriseCal = calculator.getOfficialSunriseCalendarForDate(calendar);
                officalSunsetCal = calculator.getOfficialSunsetCalendarForDate(calendar);
            }
            if (officalSunriseCal != null && officalSunsetCal != null) {
                riseMillis = officalSunriseCal.getTimeInMillis();
                setMillis = officalSunsetCal.getTimeInMillis();
                // Layout: sunrise; sunset moved into the 24 h after sunrise; zenith scaled by
                // 10000 to fit a long; the number of latitude steps.
                result = new long[] {riseMillis,
                        riseMillis + getMillisOfDay(riseMillis, setMillis),
                        (long)(zenith * 10000), maxOfsets};
            } else result = null;
        } else result = null;

        if (result != null) {
            hasSunTimes = true;
            sunriseMillis = result[0];
            sunsetMillis = result[1];
            maxAltitude = result[2] / 10000.0f;
            searchSteps = (float)result[3];
            float timeInit = getMillisOfDay(sunriseMillis, sunsetMillis);
            // Half of (12 h − day length), expressed as an angle over a full day: an 8 h day gives
            // 360·4 h/2/24 h = 30, a 16 h day −30, a 12 h day 0.
            dayAngle = (float)(360.0f * (24 * 3600000 / 2 - timeInit) / 2 / (24 * 3600000));
            float sunset = maxAltitude;
            // These equal getSunHeight at day angles 90 and 270; for example zenith 40, no steps
            // and dayAngle 30 give max 40 − 20 = 20 and min −40 − 20 = −60.
            maxSunAngle = (float)(1.0f * (sunset - searchSteps) - Math.sin(Math.toRadians(dayAngle)) * maxAltitude );
            minSunAngle = (float)(-1.0f * (sunset - searchSteps) - Math.sin(Math.toRadians(dayAngle)) * maxAltitude );
        }
        // The forced refresh happens once; the flag is cleared even when no sun times were found.
        WallpaperConfig.tablet = false;
        lastUpdateMillis = timeInMillis;
    }

    public void update(float lat, float lon, SolarState state) {
        updateSunTimes(lat, lon, state);

        long timestamp = state.timestamp;
        long sunriseMillis = this.sunriseMillis;
        long sunsetMillis = this.sunsetMillis;
        float maxAltitude = this.maxAltitude;
        float searchSteps = this.searchSteps;
        float dayAngle = this.dayAngle;

        boolean daytime;
        if (hasSunTimes) {
            while (timestamp < sunriseMillis) timestamp += 24 * 3600000;
            while (timestamp > sunriseMillis + 24 * 3600000) timestamp -= 24 * 3600000;

            // The timestamp was first shifted by whole days into [sunrise, sunrise + 24 h], so
            // before sunset it gets day progress 0..1 and otherwise night progress 0..-1 up to the
            // next sunrise.
            if (timestamp >= sunriseMillis && timestamp <= sunsetMillis) {
                midnightAngle = WallpaperUtils.mapRangeTime(0.0f, 1.0f, timestamp, sunriseMillis, sunsetMillis);
            } else {
                if (timestamp < sunsetMillis) timestamp = timestamp + 24 * 3600000;
                midnightAngle = WallpaperUtils.mapRangeTime(0.0f, -1.0f, timestamp, sunsetMillis, sunriseMillis + 24 * 3600000);
            }

            // The cached dayAngle serves as the twilight offset, maxAltitude as the amplitude and
            // searchSteps as the noonAngle.
            float dayAngle1 = getDayAngle(midnightAngle, dayAngle);
            daytime = isDaytimeAngle(dayAngle1);
            float sunAngleY = getSunHeight(dayAngle1, maxAltitude, searchSteps, dayAngle);

            isDaytime = daytime;
            sunProgress = sunAngleY;
        }

        // sunOffset receives the lunar phase, sunriseAngle and sunsetAngle the curve's highest and
        // lowest heights, twilightAngle the day-length angle and noonAngle the latitude step
        // count.
        state.sunOffset = lunarPhase;
        state.sunProgress = sunProgress;
        state.isDaytime = isDaytime;
        state.sunriseAngle = maxSunAngle;
        state.sunsetAngle = minSunAngle;
        state.midnightAngle = midnightAngle;
        state.twilightAngle = dayAngle;
        state.noonAngle = searchSteps;
        // Real sunrise and sunset times are exported only when they were computed at the true
        // latitude; after any latitude shift both are −1.
        if (this.searchSteps != 0.0f) {
            state.sunStartTime = -1;
            state.sunEndTime = -1;
        } else {
            state.sunStartTime = this.sunriseMillis;
            state.sunEndTime = this.sunsetMillis;
        }
    }

    /**
     * Blends two states by fraction p: the linear fields are interpolated directly, while the
     * day/night position goes through day angles, because progress jumps from 1 to 0 at sunset
     * while the angle stays near 180 − twilight.
     */
    public void interpolate(SolarState dest, SolarState src1, SolarState src2, float p , float lat, float lon) {
        // Refreshes the cached sun data from dest.timestamp; none of the fields it sets are read
        // in this method.
        updateSunTimes(lat, lon, dest);

        dest.sunriseAngle = WallpaperUtils.lerp(src1.sunriseAngle, src2.sunriseAngle, p);
        dest.sunsetAngle = WallpaperUtils.lerp(src1.sunsetAngle, src2.sunsetAngle, p);
        dest.twilightAngle = WallpaperUtils.lerp(src1.twilightAngle, src2.twilightAngle, p);
        dest.noonAngle = WallpaperUtils.lerp(src1.noonAngle, src2.noonAngle, p);

        float dnLerp1 = getDayAngle(src1.midnightAngle, src1.twilightAngle);
        float dnLerp2 = getDayAngle(src2.midnightAngle, src2.twilightAngle);
        float dayAngle = WallpaperUtils.lerpAngle(dnLerp1, dnLerp2, 360.0f, p);
        // Progress and the day flag are both derived again from the blended angle and the blended
        // twilight, so they agree with each other.
        dest.midnightAngle = getDnProgress(dayAngle, dest.twilightAngle);
        dest.isDaytime = isDaytimeAngle(dayAngle);


        // The amplitude is recovered as half the span between the blended highest and lowest
        // heights.
        float z = (dest.sunriseAngle - dest.sunsetAngle) / 2.0f;
        dest.sunProgress = getSunHeight(dayAngle, z, dest.noonAngle, dest.twilightAngle);
    }
}
