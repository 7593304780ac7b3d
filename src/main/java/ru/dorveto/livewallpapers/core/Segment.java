/*
 * Picks the sun-position segment that is active for a SolarState and writes the choice back into
 * it. Each Segment pairs a low and a high sun value with a kind: by day, by night, or an open
 * range reaching up to 90 or down to -90. selectSegment first looks for the first segment
 * containing s.sunProgress and stores its progress from 0 to 1. Failing that, it places the sun on
 * a loop built from sunsetAngle and sunriseAngle. It then reports a transition between the segment
 * that ended last and the next one to begin.
 */
package ru.dorveto.livewallpapers.core;

public final class Segment {
    /**
     * Bounds in the units of s.sunProgress. Kind 1 applies by day, 2 by night, 3 and 4 by day or
     * night with one bound per side; any other kind never matches directly.
     */
    private float low;
    private float high;
    private int kind;

    public Segment(float low, float high, int kind) {
        super();
        this.low = low;
        this.high = high;
        this.kind = kind;
    }

    /**
     * Writes upIndex, progressValue and switching on s, plus switchProgress and downIndex in the
     * transition case; segments are tried in array order and the first match wins.
     */
    public static void selectSegment(Segment[] segments, SolarState s) {
        int segIndex = 0;
        float segProgress = -1.0f;
        while (segIndex < segments.length) {
            Segment seg = segments[segIndex];
            float progress = s.sunProgress;
            boolean isDay = s.isDaytime;

            // Day segment: a progress inside low..high is mapped onto 0..1, with low giving 0.
            if (seg.kind == 1 && isDay) {
                if (!WallpaperUtils.isBetween(seg.low, seg.high, progress)) {
                    segProgress = -1.0f;
                } else {
                    segProgress = WallpaperUtils.mapRange(0.0f, 1.0f,
                            progress, seg.low, seg.high);
                }
            } else {
                // Night segment: the bounds go to isBetween as high, low, but the mapping still
                // sends low to 0 and high to 1.
                if (seg.kind == 2 && !isDay) {
                    if (!WallpaperUtils.isBetween(seg.high, seg.low, progress)) {
                        segProgress = -1.0f;
                    } else {
                        segProgress = WallpaperUtils.mapRange(0.0f, 1.0f,
                                progress, seg.low, seg.high);
                    }
                } else {
                    // Kind 3 runs from low by day, or from high by night, up to 90; e.g. low 60
                    // and progress 75 by day give 0.5.
                    if (seg.kind == 3) {
                        float limit = 90.0f;
                        if (isDay && progress >= seg.low) {
                            segProgress = WallpaperUtils.mapRange(0.0f, 1.0f,
                                    progress, seg.low, limit);
                        } else {
                            if (!isDay && progress >= seg.high) {
                                segProgress = WallpaperUtils.mapRange(
                                        0.0f, 1.0f, progress, seg.high, limit);
                            } else {
                                segProgress = -1.0f;
                            }
                        }
                    } else {
                        if (seg.kind != 4) {
                            segProgress = -1.0f;
                        } else {
                            // Kind 4 mirrors kind 3 toward -90, with low used at night and high by
                            // day.
                            float limit = -90.0f;
                            if (!isDay && progress <= seg.low) {
                                segProgress = WallpaperUtils.mapRange(0.0f, 1.0f,
                                        progress, seg.low, limit);
                            } else {
                                if (isDay && progress <= seg.high) {
                                    segProgress = WallpaperUtils.mapRange(0.0f,
                                            1.0f, progress, seg.high, limit);
                                } else {
                                    segProgress = -1.0f;
                                }
                            }
                        }
                    }
                }
            }
            // The negated test also skips a NaN progress; -1 marks no match.
            if (!(segProgress >= 0.0f)) {
                ++segIndex;
                continue;
            }
            s.upIndex = segIndex;
            s.progressValue = segProgress;
            s.switching = false;
            s.switchProgress = 0.0f;
            break;
        }
        // No segment holds the sun. Day values between sunsetAngle and sunriseAngle fill 0..fnpos
        // of a loop, and night values fill fnpos..2*fnpos, so dayAngle is a position on a cycle of
        // length 2*fnpos.
        if (segProgress < 0.0f) {
            float fnpos = s.sunriseAngle - s.sunsetAngle;
            float dayAngle;
            if (s.isDaytime) {
                dayAngle = WallpaperUtils.mapRange(0.0f, fnpos, s.sunProgress, s.sunsetAngle, s.sunriseAngle);
            } else {
                dayAngle = WallpaperUtils.mapRange(fnpos, fnpos * 2.0f, s.sunProgress, s.sunriseAngle, s.sunsetAngle);
            }
            float difAngle = -1.0f;
            for (int j = 0; j < segments.length; ++j) {
                // Only segments whose high lies from sunsetAngle to sunriseAngle are placed, kinds
                // 1 and 4 on the day half. dif is how far back along the loop the segment ended,
                // wrapped by 2*fnpos; the smallest picks upIndex.
                if (!(segments[j].high > s.sunriseAngle) && !(segments[j].high < s.sunsetAngle)) {
                    float angle2;
                    if (segments[j].kind != 1 && segments[j].kind != 4) {
                        angle2 = WallpaperUtils.mapRange(fnpos, fnpos * 2.0f, segments[j].high, s.sunriseAngle, s.sunsetAngle);
                    } else {
                        angle2 = WallpaperUtils.mapRange(0.0f, fnpos, segments[j].high, s.sunsetAngle, s.sunriseAngle);
                    }
                    float dif = dayAngle - angle2 + (dayAngle >= angle2 ? 0.0f : fnpos * 2.0f);
                    if (difAngle == -1.0f || dif < difAngle) {
                        s.upIndex = j;
                        difAngle = dif;
                    }
                }
            }
            float angle3 = -1.0f;
            for (int i = 0; i < segments.length; ++i) {
                // The same for starts: kinds 1 and 3 start on the day half, and the segment
                // starting soonest ahead becomes downIndex.
                if (!(segments[i].low > s.sunriseAngle) && !(segments[i].low < s.sunsetAngle)) {
                    float angle3a;
                    if (segments[i].kind != 1 && segments[i].kind != 3) {
                        angle3a = WallpaperUtils.mapRange(fnpos, fnpos * 2.0f, segments[i].low, s.sunriseAngle, s.sunsetAngle);
                    } else {
                        angle3a = WallpaperUtils.mapRange(0.0f, fnpos, segments[i].low, s.sunsetAngle, s.sunriseAngle);
                    }
                    float dif2 = angle3a - dayAngle + (angle3a >= dayAngle ? 0.0f : fnpos * 2.0f);
                    if (angle3 == -1.0f || dif2 < angle3) {
                        s.downIndex = i;
                        angle3 = dif2;
                    }
                }
            }
            // With both found, switchProgress is the share of the gap already passed; e.g. 5 since
            // the last end and 15 to the next start give 5 / 20 = 0.25.
            if (!(difAngle < 0.0f)) {
                if (!(angle3 < 0.0f)) {
                    s.switching = true;
                    s.switchProgress = WallpaperUtils.mapRange(0.0f, 1.0f, difAngle, 0.0f, angle3 + difAngle);
                    s.progressValue = 1.0f;
                    return;
                }
            }
            // If either side had no candidate, the first segment is shown at half progress.
            s.upIndex = 0;
            s.switching = false;
            s.progressValue = 0.5f;
        }
    }
}
