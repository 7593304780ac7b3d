/*
 * Holds one row of the hourly forecast list and sizes it in one of three ways: a hidden spacer, a
 * widened "now" item, or a plain forecast item of the adapter's itemWidth. Each width comes from
 * WallpaperConfig.surfaceWidth and fields of the owning HourlyAdapter, which also supplies the
 * context, the shared calendar and the time formatter. The expanded flag records whether the
 * widened width is in effect, so refreshWidth can recompute it later without rebinding.
 */
package ru.dorveto.livewallpapers.UI.Custom;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.UI.WeatherUtils;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.weatherlwp.pro.R;

public final class ForecastViewHolder extends RecyclerView.ViewHolder {
    private HourlyAdapter adapter;
    private TextView timeText;
    private TextView tempText;
    private ImageView iconImage;
    private LinearLayout mainLayout;
    /**
     * True only after bindCurrent; collapse and bindForecast clear it, so refreshWidth touches
     * only the widened row.
     */
    private boolean expanded;

    public ForecastViewHolder(HourlyAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        this.timeText = (TextView)view.findViewById(R.id.tvTime);
        this.tempText = (TextView)view.findViewById(R.id.tvTemp);
        this.iconImage = (ImageView) view.findViewById(R.id.ivImage);
        this.mainLayout = (LinearLayout)view.findViewById(R.id.mainLayout);
    }

    public final void collapse() {
        this.mainLayout.setVisibility(View.GONE);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)this.mainLayout.getLayoutParams();
        // Integer halves truncate separately, e.g. surfaceWidth 1080 and itemWidth 201 give 540 -
        // 100 = 440.
        params.width = WallpaperConfig.surfaceWidth / 2 - adapter.itemWidth / 2;
        this.mainLayout.setLayoutParams(params);
        this.expanded = false;
    }

    public final void bindCurrent(SolarState state) {
        // Leaves the adapter's shared calendar set to this state's time, which other rows bound
        // later will see.
        adapter.calendar.setTimeInMillis(state.timestamp);
        int code = WeatherUtils.getIconCode(state);
        iconImage.setImageResource(adapter.context.getResources().getIdentifier("wi" + code, "drawable", adapter.context.getPackageName()));
        timeText.setText(adapter.context.getString(R.string.now));
        tempText.setText(WeatherUtils.formatTemperature(state.temperature, false, false));
        mainLayout.setVisibility(View.VISIBLE);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)mainLayout.getLayoutParams();
        // The collapsed width plus interval/timeStep in float, truncated once at the end; e.g. 440
        // + 3600/36.0 = 540.
        params.width = (int)(WallpaperConfig.surfaceWidth / 2 - adapter.itemWidth / 2 + (float)adapter.interval / adapter.timeStep);
        mainLayout.setLayoutParams(params);
        expanded = true;
    }

    /**
     * Recomputes the widened width after the adapter's interval or timeStep change; rows that are
     * not expanded keep their width.
     */
    public final void refreshWidth() {
        if (expanded) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)mainLayout.getLayoutParams();
            params.width = (int)(WallpaperConfig.surfaceWidth / 2 - adapter.itemWidth / 2 + (float)adapter.interval / adapter.timeStep);
            mainLayout.setLayoutParams(params);
        }
    }

    /**
     * The icon is looked up by name as drawable "wi<code>" from WeatherUtils.getIconCode.
     */
    public final void bindForecast(SolarState state) {
        int code = WeatherUtils.getIconCode(state);
        iconImage.setImageResource(adapter.context.getResources().getIdentifier("wi" + code, "drawable", adapter.context.getPackageName()));
        // adapter.hourFormat is used when WallpaperConfig.use24HourFormat is set, otherwise
        // twelveHourFormat.
        timeText.setText(adapter.timeFormatter.formatTimeInCalendar(state.timestamp, WallpaperConfig.use24HourFormat ? adapter.hourFormat : adapter.twelveHourFormat, adapter.calendar, false));
        tempText.setText(WeatherUtils.formatTemperature(state.temperature, false, false));
        mainLayout.setVisibility(View.VISIBLE);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)mainLayout.getLayoutParams();
        params.width = adapter.itemWidth;
        mainLayout.setLayoutParams(params);
        expanded = false;
    }
}
