/*
 * Drives HourlyAdapter and DailyAdapter from one WeatherStateDirector fed with a made-up forecast,
 * and checks the labels, temperatures and widths they bind. Before each test the director gets 24
 * SolarStates, three hours apart, through onWeatherReady, so both adapters read the same days.
 * Items are bound straight onto holders by bind, or laid out for real in an activity when measured
 * widths are needed. The hourly test writes the static WallpaperConfig.surfaceWidth, which the
 * adapter reads again on refresh.
 */
package ru.dorveto.livewallpapers.UI.Custom;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.badlogic.gdx.utils.Array;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;

import ru.dorveto.livewallpapers.Service.WeatherStateDirector;
import ru.dorveto.livewallpapers.Service.location.LocationDirector;
import ru.dorveto.livewallpapers.Service.time.ServerClock;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.weatherlwp.pro.R;

@RunWith(RobolectricTestRunner.class)
public class ForecastAdaptersTest {
    /**
     * HOUR is an hour in milliseconds; MIDNIGHT is the local start of today, taken once when the
     * class loads.
     */
    private static final long HOUR = 3600000, MIDNIGHT = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    private final Context context = RuntimeEnvironment.getApplication();
    private final ServerClock clock = new ServerClock(context);
    /**
     * A bare RecyclerView serves as the parent for holders made by bind; only the hourly test
     * attaches it to a window.
     */
    private final RecyclerView list = new RecyclerView(context);
    private WeatherStateDirector director;

    /** A provider's three days from today's midnight, every 3 hours: day d at 10 d ± 2 degrees. */
    @Before
    public void deliverForecast() {
        list.setLayoutManager(new LinearLayoutManager(context));
        director = new WeatherStateDirector(context, new LocationDirector(context, null), clock, null);
        Array<SolarState> entries = new Array<>();
        for (int i = 0; i < 24; i++) {
            SolarState state = new SolarState(MIDNIGHT + i * 3 * HOUR, 0, 0L);
            // Worked: i / 8 is integer division, so entries 0 to 7 are day 0, 8 to 15 day 1 and 16
            // to 23 day 2; even entries add 2 and odd ones take 2, so day 1 swings between 8 and
            // 12 degrees.
            state.temperature = i / 8 * 10 + (i % 2 == 0 ? 2 : -2);
            entries.add(state);
        }
        director.onWeatherReady(System.currentTimeMillis(), 0, 0, "Oslo", 0, entries, null, false);
    }

    /**
     * Creates a holder of view type 0 and binds it outside any layout, so text, visibility and
     * LayoutParams can be read, but not measured sizes.
     */
    private View bind(RecyclerView.Adapter adapter, int position) {
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void hourlyStripStartsNowAtTheCentreThenEvenHours() {
        // Set before the adapter is built because the first item's width is worked out from it.
        WallpaperConfig.surfaceWidth = 200;
        HourlyAdapter adapter = new HourlyAdapter(context, director, clock);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        // Setting the list as an activity's content and idling the main looper runs a real layout
        // pass, so findViewHolderForAdapterPosition and getWidth return laid-out values.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(list);
        shadowOf(getMainLooper()).idle();
        View now = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(context.getString(R.string.now), text(now, R.id.tvTime));
        // Half the surface less half an item, plus the time left to the first even hour
        long toEvenHour = adapter.interval / adapter.timeStep;
        // Worked: with a surface 200 px wide the centre is 100, so the first item spans 100 less
        // half an item plus the extra for the time left to the next even hour; the delta of 1
        // covers integer rounding.
        assertEquals(100 - adapter.itemWidth / 2 + toEvenHour, now.getWidth(), 1);

        Calendar next = Calendar.getInstance();
        // Worked: at 13:xx one hour is added, giving 14; at 14:xx two are added, giving 16, the
        // next even hour after the current one.
        next.add(Calendar.HOUR_OF_DAY, next.get(Calendar.HOUR_OF_DAY) % 2 == 0 ? 2 : 1);
        View first = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(String.format("%02d", next.get(Calendar.HOUR_OF_DAY)), text(first, R.id.tvTime));
        assertEquals(adapter.itemWidth, first.getWidth());
        // The adapter's last position binds to a hidden item.
        assertEquals(View.GONE, bind(adapter, adapter.getItemCount() - 1).getVisibility());

        // The wallpaper's new size reaches the current item at the next refresh
        WallpaperConfig.surfaceWidth = 400;
        adapter.refresh();
        shadowOf(getMainLooper()).idle();
        // now is the same item view; after refresh and a layout pass its width follows the new
        // centre of 200.
        assertEquals(200 - adapter.itemWidth / 2 + toEvenHour, now.getWidth(), 1);
    }

    @Test
    public void dailyListShowsEachDaysRange() {
        // The last argument is a width shared among the days: 600 over three days gives the 200 dp
        // checked below.
        DailyAdapter vertical = new DailyAdapter(context, director, clock, true, 600);
        assertEquals(3, vertical.getItemCount());
        View tomorrow = bind(vertical, 1);
        assertEquals(context.getString(R.string.tomorrow), text(tomorrow, R.id.tvTime));
        // Day 1's entries from the setup run from 8 to 12 degrees.
        assertEquals("12°", text(tomorrow, R.id.tvMaxTemp));
        assertEquals("8°", text(tomorrow, R.id.tvMinTemp));
        // Worked: MIDNIGHT + 48 h falls on day 2, which shows the full weekday name rather than
        // the word for tomorrow.
        assertEquals(new SimpleDateFormat("EEEE").format(MIDNIGHT + 48 * HOUR), text(bind(vertical, 2), R.id.tvTime));

        // A row of short day names, the width shared out but no narrower than 70 dp
        DailyAdapter row = new DailyAdapter(context, director, clock, false, 600);
        View day = bind(row, 1);
        assertEquals(new SimpleDateFormat("EEE").format(MIDNIGHT + 24 * HOUR), text(day, R.id.tvTime));
        float density = context.getResources().getDisplayMetrics().density;
        // Worked: 600 / 3 = 200 dp, turned into pixels by the display density and truncated to
        // int.
        assertEquals((int) (200 * density), day.findViewById(R.id.dailyItemLinearLayout).getLayoutParams().width);
        // Worked: 100 / 3 is about 33 dp, under the floor, so the item keeps 70 dp.
        assertEquals((int) (70 * density), bind(new DailyAdapter(context, director, clock, false, 100), 0)
                .findViewById(R.id.dailyItemLinearLayout).getLayoutParams().width);
    }
}
