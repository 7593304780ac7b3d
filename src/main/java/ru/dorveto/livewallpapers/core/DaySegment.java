/*
 * Groups SolarState entries, taken in list order, into calendar days and splits each day into four
 * six-hour periods. Each day and each period gets a summary: temperature minimum, maximum and
 * average, plus a packed weather code. groupByDay walks the list once and closes a day at the
 * first entry on another date, then cuts that day's entries into periods; summarize fills each
 * node from an inclusive index range. The four static Calendars are shared by all the helpers,
 * which are synchronized on the class. groupByDay sets their time zone first, so later sameDay and
 * samePeriod calls compare dates in that zone.
 */
package ru.dorveto.livewallpapers.core;

import java.util.Calendar;
import java.util.TimeZone;

import com.badlogic.gdx.utils.Array;

public final class DaySegment {
    public long startTime;
    /**
     * Four period nodes of a day node, indexed by hourBucket (hours 0-5, 6-11, 12-17, 18-23); left
     * null on period nodes.
     */
    public DaySegment[] children;
    /**
     * Weather code from SolarState.stateCode; stays 0 on the blank nodes made for periods without
     * entries.
     */
    public int kind;
    /**
     * 0 for a day node, 1 to 4 for its periods (bucket + 1).
     */
    public int level;
    public float minValue;
    public float maxValue;
    /**
     * Mean temperature over the summarized entries; minValue and maxValue cover the same range.
     */
    public float average;
    /**
     * sameDay uses dayCal and periodCal, hourBucket uses hourCal, atHour uses rangeCal; groupByDay
     * sets the time zone on all four.
     */
    private static Calendar dayCal;
    private static Calendar periodCal;
    private static Calendar hourCal;
    private static Calendar rangeCal;

    static {
        DaySegment.dayCal = Calendar.getInstance();
        DaySegment.periodCal = Calendar.getInstance();
        DaySegment.hourCal = Calendar.getInstance();
        DaySegment.rangeCal = Calendar.getInstance();
    }

    private DaySegment(int level) {
        super();
        this.kind = 0;
        this.level = level;
    }

    /**
     * Hour of day in the Calendar's zone divided by 6, so 0..3; e.g. 14:30 gives 14 / 6 = 2.
     */
    private synchronized static int hourBucket(long time) {
        DaySegment.hourCal.setTimeInMillis(time);
        int bucket = DaySegment.hourCal.get(Calendar.HOUR_OF_DAY) / 6;
        return bucket;
    }

    /**
     * Moves time to the given hour of its own day with minutes and seconds zeroed; the millisecond
     * field is left as it was.
     */
    public synchronized static long atHour(long time, int hour) {
        DaySegment.rangeCal.setTimeInMillis(time);
        DaySegment.rangeCal.set(Calendar.HOUR_OF_DAY, hour);
        DaySegment.rangeCal.set(Calendar.MINUTE, 0);
        DaySegment.rangeCal.set(Calendar.SECOND, 0);
        long version = DaySegment.rangeCal.getTimeInMillis();
        return version;
    }

    /**
     * Returns one level-0 node per run of consecutive entries on one date in tz, each with four
     * children. An empty input gives an empty array, after the zones are set. Example: entries at
     * 10:00 and 14:00 on one day and 09:00 the next give two days. The first day has children[1]
     * from the 10:00 entry, timed 09:00, and children[2] from the 14:00 entry, timed 15:00;
     * children 0 and 3 are blank nodes.
     */
    public static Array<DaySegment> groupByDay(Array<SolarState> states, TimeZone tz) {
        Array<DaySegment> result = new Array<DaySegment>();
        DaySegment.dayCal.setTimeZone(tz);
        DaySegment.periodCal.setTimeZone(tz);
        DaySegment.hourCal.setTimeZone(tz);
        DaySegment.rangeCal.setTimeZone(tz);
        if (states.size <= 0) {
            return result;
        }
        long dayStart = states.get(0).timestamp;
        // currentDayStart..currentDayEnd is the open day's inclusive range; differentDay marks
        // that entry i belongs to the next date.
        boolean differentDay = false;
        int currentDayEnd = 0;
        int currentDayStart = 0;
        int i = 0;
        while (i < states.size) {
            if (sameDay(states.get(i).timestamp, dayStart)) {
                currentDayEnd = i;
            } else {
                differentDay = true;
            }
            // A day closes at the list's last entry or at the first entry on another date; in the
            // second case entry i is left out, since currentDayEnd still points before it.
            if (i == states.size - 1 || differentDay) {
                DaySegment daySegment = new DaySegment(0);
                daySegment.children = new DaySegment[4];
                long periodStart = states.get(currentDayStart).timestamp;

                // periodFirst..periodEnd is the open period's range, and periodStart the first
                // entry's time that later entries are compared with.
                int periodFirst = currentDayStart;
                int periodEnd = periodFirst;

                int bucket = 0;
                boolean differentPeriod = false;

                for (int j = periodEnd; j <= currentDayEnd; ++j) {
                    long currentTime = states.get(j).timestamp;
                    if (samePeriod(currentTime, periodStart)) {
                        periodEnd = j;
                        // bucket comes from the period's first entry; when the period changes it
                        // keeps the closing period's value for the summarize call below.
                        bucket = hourBucket(periodStart);
                        if (bucket >= 4) {
                            bucket = 3;
                        }
                    } else {
                        differentPeriod = true;
                    }
                    if (j != currentDayEnd && !differentPeriod) {
                        continue;
                    }
                    // The child's time is the middle of its bucket on entry j's day (03:00, 09:00,
                    // 15:00 or 21:00).
                    DaySegment subSegment = new DaySegment(bucket + 1).summarize(states, periodFirst, periodEnd, periodStart(currentTime, bucket));
                    daySegment.children[bucket] = subSegment;
                    periodStart = states.get(j).timestamp;
                    periodFirst = j;
                    periodEnd = periodFirst;
                    // The entry that closed the period opens the next one. When it is the day's
                    // last entry, it is looked at once more, so that its own period closes too.
                    if (differentPeriod && j == currentDayEnd) {
                        --j;
                    }
                    differentPeriod = false;
                }

                // Buckets without entries get a blank node of the right level, so children holds
                // no null once a day is built.
                for (int k = 0; k < 4; ++k) {
                    if (daySegment.children[k] == null) {
                        daySegment.children[k] = new DaySegment(k + 1);
                    }
                }

                // periodFirst now points at the day's last entry, so this is noon of that date.
                long startOfDay = atHour(states.get(periodFirst).timestamp, 12);
                // The day node is summarized from the raw entries, not from its children.
                daySegment.summarize(states, currentDayStart, currentDayEnd, startOfDay);
                result.add(daySegment);

                // The entry that closed the day opens the next one. When it is the last entry, it
                // is looked at once more, so that its own day closes too.
                dayStart = states.get(i).timestamp;
                currentDayEnd = i;
                currentDayStart = currentDayEnd;
                if (differentDay && i == states.size - 1) {
                    differentDay = false;
                    continue;
                }
                differentDay = false;
            }

            ++i;
        }
        return result;
    }

    /**
     * Fills this node from entries start..end inclusive, which must hold at least one entry, and
     * returns it. Conditions fold like this: Rising meeting Falling gives Steady, and Steady sets
     * Steady. A later Rising or Falling replaces Steady, so Rising, Falling, Rising ends as
     * Rising.
     */
    private DaySegment summarize(Array<SolarState> states, int start, int end, long startTimeValue) {
        this.startTime = startTimeValue;
        this.minValue = states.get(start).temperature;
        this.maxValue = this.minValue;
        this.average = 0.0f;
        int selectedCondition = 0;
        int selectedTemperature = 0;
        boolean temperature1 = false;
        boolean temperature2 = false;
        boolean hadThunder = false;
        for (int i = start; i <= end; ++i) {
            if (states.get(i).temperature < this.minValue) {
                this.minValue = states.get(i).temperature;
            }
            if (states.get(i).temperature > this.maxValue) {
                this.maxValue = states.get(i).temperature;
            }
            this.average += states.get(i).temperature;
            if (states.get(i).thunder) {
                hadThunder = true;
            }
            if (states.get(i).condition == SolarState.kindRising) {
                if (selectedCondition == SolarState.kindFalling) {
                    selectedCondition = SolarState.kindSteady;
                } else {
                    selectedCondition = SolarState.kindRising;
                }
            }
            if (states.get(i).condition == SolarState.kindFalling) {
                if (selectedCondition == SolarState.kindRising) {
                    selectedCondition = SolarState.kindSteady;
                } else {
                    selectedCondition = SolarState.kindFalling;
                }
            }
            if (states.get(i).condition == SolarState.kindSteady) {
                selectedCondition = SolarState.kindSteady;
            }
            // Precipitation level counts only entries with a nonzero condition, with no
            // minPrecipitation cut as in SolarState.updateState. One entry above midThreshold
            // makes it 2 for the rest of the range.
            if (states.get(i).condition != 0) {
                if (states.get(i).precipitation > SolarState.midThreshold) {
                    selectedTemperature = 2;
                } else if (selectedTemperature == 0) {
                    selectedTemperature = 1;
                }
            }
            // These two flags and hadThunder fill stateCode's cloud, snow and thunder parameters in
            // that order.
            if (states.get(i).cloudCover > SolarState.lowThreshold) {
                temperature1 = true;
            }
            if (states.get(i).cloudCover <= SolarState.highThreshold) {
                temperature2 = true;
            }
        }
        // end - start + 1 is the entry count.
        this.average /= (float) (end - start + 1);
        this.kind = SolarState.stateCode(selectedCondition, selectedTemperature, temperature1, temperature2, hadThunder);
        return this;
    }

    /**
     * True when both instants fall on the same date in the Calendars' zone; the year is checked
     * too, so the same day number in different years differs.
     */
    public synchronized static boolean sameDay(long t1, long t2) {
        DaySegment.dayCal.setTimeInMillis(t1);
        DaySegment.periodCal.setTimeInMillis(t2);
        return DaySegment.dayCal.get(Calendar.DAY_OF_YEAR) == DaySegment.periodCal.get(Calendar.DAY_OF_YEAR) && DaySegment.dayCal.get(Calendar.YEAR) == DaySegment.periodCal.get(Calendar.YEAR);
    }

    /**
     * 3 + period * 6 gives 03, 09, 15 or 21 o'clock, the middle of the six-hour bucket.
     */
    private synchronized static long periodStart(long t, int period) {
        long periodStart = atHour(t, 3 + period * 6);
        return periodStart;
    }

    /**
     * Same date and same six-hour bucket.
     */
    public synchronized static boolean samePeriod(long t1, long t2) {
        return sameDay(t1, t2) && hourBucket(t1) == hourBucket(t2);
    }
}
