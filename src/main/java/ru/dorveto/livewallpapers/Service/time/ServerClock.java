/*
 * Supplies a smoothed clock for display. Its base is device time plus the stored clockOffset, and
 * on top of that sits a currentOffset. Each update eases currentOffset toward targetOffset through
 * WallpaperUtils.lerpLong at smoothingRate. correctTo sets a fast correction that, outside the
 * detail screen, falls back to zero after 5000 ms. correctGradually sets a slow correction that
 * stays. getCorrectedTime uses the time cached by the last update, so update must run before each
 * read.
 */
package ru.dorveto.livewallpapers.Service.time;

import android.content.Context;
import android.preference.PreferenceManager;

import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.weatherlwp.pro.R;

public final class ServerClock {
    private long lastAdjustTime;
    private long currentOffset = 0L;
    private long targetOffset = 0L;
    private boolean adjusting = false;
    private int smoothingRate = 2;
    private long clockOffset = 0L;
    private boolean synced = false;
    /**
     * Initialised before the constructor loads clockOffset, so until the first update it lacks the
     * stored offset.
     */
    private long currentTime = getCurrentTime();

    public ServerClock(Context context) {
        currentOffset = 0;
        clockOffset = PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.clock_offset_key), 0);
    }

    public final void update() {
        currentTime = getCurrentTime();
        if (currentOffset != targetOffset) {
            currentOffset = WallpaperUtils.lerpLong(currentOffset, targetOffset, smoothingRate);
            // When not adjusting, the offset snaps to the target once it is within 10 s; while
            // adjusting, it snaps within 250 s.
            if (!adjusting && Math.abs(currentOffset - targetOffset) < 10 * 1000) {
                currentOffset = targetOffset;
                synced = true;
            } else if (adjusting && Math.abs(currentOffset - targetOffset) < 250000) {
                currentOffset = targetOffset;
                synced = true;
                adjusting = false;
            }
        } else {
            // synced stays true for one update after the snap, so isSyncing reports true for one
            // more call.
            synced = false;
        }
        // Once lastAdjustTime leaves the 5000 ms window, and the detail screen is not visible, the
        // target returns to 0 and the offset eases back quickly.
        if (!WallpaperConfig.detailVisible && targetOffset != 0 && !WallpaperUtils.withinWindow(lastAdjustTime, System.currentTimeMillis(), 5000)) {
            smoothingRate = 10;
            targetOffset = 0L;
            adjusting = true;
        }
    }

    public final void correctTo(long msCorrection) {
        smoothingRate = 10;
        // The target is the gap between the wanted time and the base time. For example, a
        // correction 60000 ms ahead of getCurrentTime gives targetOffset 60000.
        targetOffset = msCorrection - getCurrentTime();
        lastAdjustTime = System.currentTimeMillis();
        adjusting = true;
    }

    /**
     * Leaves clockOffset and smoothingRate unchanged.
     */
    public final void reset() {
        currentOffset = 0;
        targetOffset = 0;
    }

    public final void correctGradually(long msCorrection) {
        smoothingRate = 2;
        targetOffset = msCorrection - getCurrentTime();
        adjusting = false;
    }

    public final long getCurrentTime() {
        // useDefaultTimeZone ignores the stored clock offset.
        return System.currentTimeMillis() + (WallpaperConfig.useDefaultTimeZone ? 0 : clockOffset);
    }

    public final void setClockOffset(long clockOffset) {
        this.clockOffset = clockOffset;
    }

    public final long getCorrectedTime() {
        return currentTime + currentOffset;
    }

    public final boolean isSyncing() {
        return (targetOffset != currentOffset) || synced;
    }

    public final long getOffsetDelta() {
        return targetOffset - currentOffset;
    }

}
