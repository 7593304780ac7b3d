package ru.dorveto.livewallpapers.UI.Custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.utils.Array;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

import ru.dorveto.livewallpapers.Service.WeatherStateDirector;
import ru.dorveto.livewallpapers.Service.time.ServerClock;
import ru.dorveto.livewallpapers.Service.time.TimeZoneDirector;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.weatherlwp.pro.R;

/**
 * Hourly item adapter
 */
public final class HourlyAdapter extends RecyclerView.Adapter {
    private long endTime;
    private long startTime;

    long interval;
    private int scrollLength;

    SimpleDateFormat hourFormat = new SimpleDateFormat("HH"),
            twelveHourFormat = new SimpleDateFormat("hh");

    Context context;

    private ServerClock serverClock;

    private boolean empty; // data source is empty

    Calendar calendar;

    private float density = 0;
    public int itemWidth = 0;

    private int stepHours = 2;
    public long timeStep;

    private ForecastViewHolder[] holders;

    private Array items;

    TimeZoneDirector timeFormatter;

    /**
     * Zeroes minutes and smaller fields, then always moves forward at least one hour until the
     * hour is even in the calendar's time zone. Example: 13:25 becomes 14:00, 14:10 becomes 16:00.
     */
    private static void alignToEvenHour(Calendar calendar, boolean forward) {
        calendar.set(Calendar.MINUTE, 0); // align by whole hour
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        do {
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        } while (calendar.get(Calendar.HOUR_OF_DAY) % 2 == 1);
    }

    public HourlyAdapter(Context context, WeatherStateDirector state, ServerClock clock) {
        this.context = context;

        serverClock = clock;

        timeFormatter = state.getTimeZoneDirector();

        density = context.getResources().getDisplayMetrics().density;

        itemWidth = (int) (density * 40);

        calendar = Calendar.getInstance();

        items = state.getPending();


        // If there are no pending items yet, create them up to the last entry time
        if (null == items) {
            Calendar start = Calendar.getInstance();

            start.setTimeZone(timeFormatter.getTimeZone());
            start.setTimeInMillis(clock.getCurrentTime());

            items = new Array();

            long end = state.getLastEntryTime(); // Last stored local time segment

            // The first item is the exact current time; the rest fall on even hours up to and
            // including end.
            while (start.getTimeInMillis() <= end) {
                SolarState entry = new SolarState(start.getTimeInMillis(), 0, 0L);
                state.fillWeather(entry, false);
                items.add(entry);

                alignToEvenHour(start, true);
            }

            // Sort the items once they are all added
            SolarState.sortByTime(items);

            // Then store them as pending items
            state.setPending(items);


        // Else if there are saved items, drop the first one and the stale ones
        // and insert an item for the current time at the beginning.
        } else if (items.size > 0) {
            // Drops the previous current-time item first, then the stale items; a fresh
            // current-time item is put at the front afterwards.
            items.removeIndex(0);

            long currentTimestamp = clock.getCurrentTime();

            for (Iterator<SolarState> it = items.iterator(); it.hasNext(); ) {
                if (it.next().timestamp <= currentTimestamp)
                    it.remove();
            }

            Calendar calendar = Calendar.getInstance();

            calendar.setTimeZone(timeFormatter.getTimeZone());
            calendar.setTimeInMillis(clock.getCurrentTime());

            SolarState entry = new SolarState(calendar.getTimeInMillis(), 0, 0L);

            state.fillWeather(entry, false);
            items.insert(0, entry);

            // Store the updated items as pending items
            state.setPending(items);
        }

        if (items.size > 0) {
            // interval is the gap from the current-time item to the next one; for a list built
            // above it is more than 0 and at most 2 hours.
            startTime = clock.getCurrentTime();
            // Interval between two local time value is determined by the item at index 1
            interval = items.size > 1 ? ((SolarState) items.get(1)).timestamp - ((SolarState) items.get(0)).timestamp : 0;
            endTime = ((SolarState) items.get(items.size - 1)).timestamp;
            // Whole items after the first, minus the first gap measured in 2-hour steps (7.2E06
            // ms), in pixels. Example: 10 items, 1-hour first gap, itemWidth 80 give (9 - 0.5) *
            // 80 = 680.
            scrollLength = (int) ((items.size - 1 - interval / 7.2E06F) * itemWidth);
            // Milliseconds per pixel; with itemWidth 80 this is 7200000 / 80 = 90000, using
            // integer division.
            timeStep = stepHours * 60 * 60 * 1000 / itemWidth;
            
            empty = false;
        } else
            empty = true;

        // Extra item is added to draw time value
        holders = new ForecastViewHolder[items.size + 1];

        Log.d("BS7 HourlyAdapter", "set HourlyListRecycleAdapter, count = " + items.size);
    }

    /**
     * With no items it returns the current clock time without mapping.
     */
    public final long timeAt(int x) {
        if (empty)
            return serverClock.getCurrentTime();

        return WallpaperUtils.mapRangeLong(startTime, endTime, x, 0L, scrollLength);
    }

    /**
     * Moves the start time to now; scrollLength and endTime keep their values from construction.
     */
    public final void refresh() {
        if (empty) return;

        startTime = serverClock.getCurrentTime();

        interval = items.size > 1 ? ((SolarState) items.get(1)).timestamp - startTime : 0;

        // holders[0] stays null until position 0 has been bound.
        if (null != holders[0])
            holders[0].refreshWidth();
    }

    @Override
    public final int getItemCount() {
        // One trailing item beyond the data, which onBindViewHolder collapses; the holders array
        // is sized for it.
        return empty ? 0 : items.size + 1;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ForecastViewHolder lvHolder = (ForecastViewHolder) holder;
        holders[position] = lvHolder;

        // The first item shows the current state, the extra last item is collapsed
        if (position == 0) {
            lvHolder.bindCurrent((SolarState) items.get(position));
        } else if (position == items.size) {
            lvHolder.collapse();
        } else
            lvHolder.bindForecast((SolarState) items.get(position));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.hourly_item, parent, false);
        return new ForecastViewHolder(this, view);
    }
}
