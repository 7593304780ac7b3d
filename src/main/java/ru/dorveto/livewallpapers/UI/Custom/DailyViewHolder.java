/*
 * Holds one daily forecast row and fills it from a DaySegment, reading layout mode, width,
 * density, formats and context from the owning DailyAdapter. In the narrow layout the constructor
 * fixes each item's width so the row spreads across the available space.
 */
package ru.dorveto.livewallpapers.UI.Custom;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.dorveto.livewallpapers.UI.WeatherUtils;
import ru.dorveto.livewallpapers.core.DaySegment;
import ru.dorveto.weatherlwp.pro.R;

/**
 * Daily item view holder
 */
public final class DailyViewHolder extends RecyclerView.ViewHolder {
    /**
     * Start time of the last bound segment.
     */
    private long time = 0;

    private TextView timeView, minTempView, maxTempView;
    private ImageView iconView;

    private DailyAdapter adapter;

    public DailyViewHolder(final DailyAdapter adapter, View view) {
        super(view);

        this.adapter = adapter;

        timeView = (TextView) view.findViewById(R.id.tvTime);
        minTempView = (TextView) view.findViewById(R.id.tvMinTemp);
        maxTempView = (TextView) view.findViewById(R.id.tvMaxTemp);
        iconView = (ImageView) view.findViewById(R.id.ivImage);

        if (!adapter.wideLayout) {
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.dailyItemLinearLayout);
            ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
            // Adapter width divided by item count, at least 70, times density: width 420 with 5
            // items gives 84, times density 2 is 168 px; with 10 items 42 is raised to 70, giving
            // 140 px.
            params.width = (int) (adapter.density * Math.max(70.0f, adapter.width / adapter.getItemCount()));
            linearLayout.setLayoutParams(params);
        }
    }

    public final void bind(final DaySegment entry, int position) {
        time = entry.startTime;

        // The wide layout's vertical list labels the first two rows today and tomorrow and later
        // rows by full weekday name; the horizontal list always uses the short weekday name.
        timeView.setText(
                adapter.wideLayout
                        ? position == 0
                            ? adapter.context.getString(R.string.today)
                            : position == 1
                                ? adapter.context.getString(R.string.tomorrow)
                                : WeatherUtils.capitalize(adapter.timeFormatter.formatTimeInCalendar(time, adapter.dayFormat, adapter.calendar, false))
                        : WeatherUtils.capitalize(adapter.timeFormatter.formatTimeInCalendar(time, adapter.shortDayFormat, adapter.calendar, false)));

        // The drawable is looked up by name as "wi" plus the segment kind; an unknown name yields
        // resource id 0.
        iconView.setImageResource(adapter.context.getResources().getIdentifier("wi" + entry.kind, "drawable", adapter.context.getPackageName()));

        minTempView.setText(WeatherUtils.formatTemperature(entry.minValue, false, false));
        maxTempView.setText(WeatherUtils.formatTemperature(entry.maxValue, false, false));
    }
}
