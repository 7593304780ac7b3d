/*
 * Adapter for a list of daily forecast segments taken from the weather state, keeping only those
 * starting after today's midnight. The constructor captures everything the view holders read:
 * context, layout mode, available width, display density, the time zone formatter, shared date
 * formats and a calendar. onCreateViewHolder picks the item layout by wideLayout, and
 * onBindViewHolder hands each segment and its position to DailyViewHolder.bind.
 */
package ru.dorveto.livewallpapers.UI.Custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.utils.Array;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.dorveto.livewallpapers.Service.WeatherStateDirector;
import ru.dorveto.livewallpapers.Service.time.ServerClock;
import ru.dorveto.livewallpapers.Service.time.TimeZoneDirector;
import ru.dorveto.livewallpapers.core.DaySegment;
import ru.dorveto.weatherlwp.pro.R;

/**
 * Adapter for the daily forecast list
 */
public final class DailyAdapter extends RecyclerView.Adapter {
    Context context;
    boolean wideLayout;

    /**
     * Narrow-layout holders divide this width by the item count before scaling it by density.
     */
    float width = 0;

    TimeZoneDirector timeFormatter;

    /**
     * Shared by every holder together with the single calendar below.
     */
    SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE"),
            shortDayFormat = new SimpleDateFormat("EEE");

    Calendar calendar;

    float density = 0;

    /**
     * Indexed by adapter position and filled as rows are bound; sized to the filtered item count.
     */
    private DailyViewHolder[] holders;
    private Array items;

    public DailyAdapter(final Context context, WeatherStateDirector state, ServerClock clock, boolean wideLayout, float width) {
        this.context = context;
        this.wideLayout = wideLayout;
        this.width = width;

        density = context.getResources().getDisplayMetrics().density;

        calendar = Calendar.getInstance();

        timeFormatter = state.getTimeZoneDirector();

        Array entries = state.getLocalEntries();

        // Keep only entries starting after hour 0 of the current time
        items = new Array();

        long currentTimestamp = clock.getCurrentTime();

        long midnightTimestamp = DaySegment.atHour(currentTimestamp, 0);

        // The comparison is strict, so a segment starting exactly at midnight is dropped along
        // with all earlier ones.
        for (int i = 0; i < entries.size; i++)
            if (((DaySegment) entries.get(i)).startTime > midnightTimestamp)
                items.add(entries.get(i));

        holders = new DailyViewHolder[items.size];
    }

    @Override
    public final int getItemCount() {
        return items.size;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DailyViewHolder dailyViewHolder = (DailyViewHolder) holder;
        holders[position] = dailyViewHolder;
        dailyViewHolder.bind((DaySegment) items.get(position), position);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // wideLayout also decides in DailyViewHolder whether the item width is forced and which
        // day-name format is used.
        View view = wideLayout
                ? LayoutInflater.from(context).inflate(R.layout.daily_item2, parent, false)
                : LayoutInflater.from(context).inflate(R.layout.daily_item3, parent, false);

        return new DailyViewHolder(this, view);
    }
}
