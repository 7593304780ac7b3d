/*
 * Places the five widget providers on Robolectric's widget host and checks what Bastion7Service
 * makes them show and what their taps start. Before each test an HttpServer from StubServer is
 * started on a free local port and both WallpaperConfig download URLs are pointed at it; after
 * each test any service started is destroyed and the server stopped. Forecasts reach the service
 * through feed, which calls MetNoProvider directly. Widget updates land on other threads, so drawn
 * and showing poll the main looper until the view shows what is expected.
 */
package ru.dorveto.livewallpapers.Widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.badlogic.gdx.utils.Array;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.text.SimpleDateFormat;
import java.util.function.Predicate;
import java.util.function.Supplier;

import ru.dorveto.livewallpapers.Service.Bastion7Service;
import ru.dorveto.livewallpapers.Service.weather.MetNoProvider;
import ru.dorveto.livewallpapers.UI.Activity.DetailActivity;
import ru.dorveto.livewallpapers.UI.WeatherUtils;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.weatherlwp.pro.R;
import stubserver.StubServer;

/**
 * The widgets placed on Robolectric's widget host, fed by the running Bastion7Service, which gets
 * its forecast from the stand-in weather server. The licence stand-in refuses, so the clicks the
 * licence guards are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Application app;
    private ShadowAppWidgetManager host;
    private HttpServer server;
    /**
     * Stays null until startService runs, which is why stop checks it before destroying.
     */
    private ServiceController<Bastion7Service> service;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = shadowOf(AppWidgetManager.getInstance(app));
        // Port 0 lets the system choose a free port, which is then read back from the server's
        // address.
        server = StubServer.start(0);
        WallpaperConfig.metNoUrl = WallpaperConfig.timeZoneDbUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
        // Stops the server with no grace delay.
        server.stop(0);
    }

    /**
     * Places one widget. Robolectric also hands a broadcast addressed to one provider to every
     * receiver whose filter takes its action, which the system does not, so the receivers of the
     * other four providers are taken off.
     */
    private int place(Class<? extends AppWidgetProvider> provider, int layout) {
        // Every other provider's receiver is removed, so a broadcast for this widget reaches only
        // its own provider.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver instanceof AppWidgetProvider && receiver.broadcastReceiver.getClass() != provider) {
                app.unregisterReceiver(receiver.broadcastReceiver);
            }
        }
        // Returns the new widget id, which the helpers below use to find its views.
        return host.createWidget(provider, layout);
    }

    private Bastion7Service startService() {
        // Created and started with flags 0 and start id 0; the controller is kept so stop can
        // destroy it and the config test can start it again.
        service = Robolectric.buildService(Bastion7Service.class).create().startCommand(0, 0);
        return service.get();
    }

    /** Downloads a forecast into the service as its MET Norway download does. */
    private static Bastion7Service feed(Bastion7Service s) {
        // The empty Arrays fill the other three parameters; the forecast lands in the service's
        // ForecastManager.
        new MetNoProvider().fetch(59.9f, 10.7f, "Oslo", s.getForecastManager(), new Array(), new Array(), new Array());
        return s;
    }

    /** Runs the main looper until the widget's view passes the test, and returns the widget's view. */
    private View drawn(int widgetId, int viewId, Predicate<View> done) throws InterruptedException {
        // Up to 400 tries with 50 ms sleeps, about 20 s, before the widget counts as not drawn.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The host's view is fetched again on every try, so a redraw since the last try is
            // seen.
            if (done.test(host.getViewFor(widgetId).findViewById(viewId))) return host.getViewFor(widgetId);
            Thread.sleep(50);
        }
        throw new AssertionError("widget " + widgetId + " not drawn");
    }

    private View drawn(int widgetId, int textId) throws InterruptedException {
        return drawn(widgetId, textId, v -> ((TextView) v).length() > 0);
    }

    /** Waits until the widget's text shows what the service holds, as its download lands on another thread. */
    private View showing(int widgetId, int textId, Supplier<String> expected) throws InterruptedException {
        // The expected text is worked out again on each try, so it follows the service's current
        // weather while the download lands.
        return drawn(widgetId, textId, v -> ((TextView) v).getText().toString().equals(expected.get()));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static int alpha(View widget, int id) {
        return ((ImageView) widget.findViewById(id)).getImageAlpha();
    }

    private int icon(View widget, int id) {
        // The drawable's source resource id is compared with iconOf, which looks up the "wi" +
        // code drawable.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int iconOf(int code) {
        return app.getResources().getIdentifier("wi" + code, "drawable", app.getPackageName());
    }

    /**
     * Clicks, idles so the click's pending intent fires, and returns the activity it started, or
     * null if it started none.
     */
    private Intent tap(View widget, int id) {
        widget.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertOpensDetail(Intent started, String from) {
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        // The launch_from extra names the widget that opened the detail screen.
        assertEquals(from, started.getStringExtra("launch_from"));
    }

    @Test
    public void widget1ShowsTheCurrentWeatherAndOpensTheDetailScreen() throws Exception {
        // The widget is placed before any service runs, so placing it has to start the service.
        int id = place(DetailWidget.class, R.layout.widget);
        // Placed while the service is not running: the widget starts it.
        assertEquals(Bastion7Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Bastion7Service s = feed(startService());
        // The expected temperature is built with the same formatter and flags as widget 1, from
        // the service's current weather.
        View w = showing(id, R.id.temperatureTextView, () -> WeatherUtils.formatTemperature(s.getCurrentWeather().temperature, true, false));
        SolarState now = s.getCurrentWeather();
        assertEquals(iconOf(WeatherUtils.getIconCode(now)), icon(w, R.id.weatherImageView));
        assertEquals(127, alpha(w, R.id.circleImageView));
        assertOpensDetail(tap(w, R.id.widgetLayout), "widget1");
    }

    @Test
    public void widget2ShowsClockWeatherAndSlotsAndAnswersItsTaps() throws Exception {
        // Here the service is fed before the widget is placed, so the first draw can already hold
        // the forecast.
        Bastion7Service s = feed(startService());
        int id = place(DetailWidget2.class, R.layout.widget2);
        View w = showing(id, R.id.temperatureTextView, () -> WeatherUtils.formatTemperature(s.getCurrentWeather().temperature, false, false));
        assertEquals("Oslo", text(w, R.id.locationTextView));
        assertTrue(text(w, R.id.timeTextView).matches("\\d\\d:\\d\\d"));
        assertFalse(text(w, R.id.descriptionTextView).isEmpty());
        for (int slot : new int[] {R.id.time0, R.id.time1, R.id.time2}) assertEquals(View.VISIBLE, w.findViewById(slot).getVisibility());
        // Each slot shows two temperatures in the form "high / low", either of which may be
        // negative.
        assertTrue(text(w, R.id.time0TempTextView).matches("-?\\d+° / -?\\d+°"));

        // Tapping the clock opens the alarm list.
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, tap(w, R.id.timeTextView).getAction());
        // Reviewing a slot needs the licence, which the stand-in refuses: the clock stays.
        tap(w, R.id.time1);
        // An offset delta of 0 means the slot tap did not move the service's clock.
        assertEquals(0, s.getTimeSource().getOffsetDelta());
        // A review action without a time is caught.
        app.sendBroadcast(new Intent(app, DetailWidget2.class).setAction("ON_WIDGET2_REVIEW_"));
        // The review broadcast with no time is handled without a crash; the full-layout tap after
        // it still opens the detail screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DetailActivity.class.getName(), tap(w, R.id.widget2FullLayout).getComponent().getClassName());
    }

    @Test
    public void widget3AloneKeepsTheServiceAwakeAndShowsToday() throws Exception {
        // No widgets are placed at the start of the test, so hasWidgets is false.
        assertFalse(WeatherUtils.hasWidgets(app));
        int id = place(DetailWidget3.class, R.layout.widget3);
        // With only this widget placed the service still wakes each minute for its clock.
        assertTrue(WeatherUtils.hasWidgets(app));

        Bastion7Service s = startService();
        // No forecast for today yet: the plain icon and no temperatures.
        View w = drawn(id, R.id.timeTextView);
        // Before any forecast the weather icon is the code 0 drawable and the temperature is
        // empty.
        assertEquals(iconOf(0), icon(w, R.id.weatherImageView));
        assertEquals("", text(w, R.id.tempTextView));

        feed(s);
        w = drawn(id, R.id.tempTextView);
        // The degree sign is stripped so the two temperatures can be compared as integers; the
        // first must not be below the second.
        int max = Integer.parseInt(text(w, R.id.tempTextView).replace("°", ""));
        assertTrue(max >= Integer.parseInt(text(w, R.id.temp2TextView).replace("°", "")));
        assertTrue(text(w, R.id.timeTextView).matches("\\d\\d:\\d\\d"));
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, tap(w, R.id.timeTextView).getAction());
        assertOpensDetail(tap(w, R.id.widget3FullLayout), "widget3");
    }

    @Test
    public void widget4ListsTheWeekAndOpensTheDetailScreen() throws Exception {
        Bastion7Service s = feed(startService());
        int id = place(DetailWidget4.class, R.layout.widget4);
        View w = drawn(id, R.id.locationTextView);
        assertEquals("Oslo", text(w, R.id.locationTextView));
        // Today's short day name is taken in the forecast's time zone at the service's current
        // time, then capitalised as the widget shows it.
        String today = s.getForecastManager().getTimeZoneDirector().formatTime(s.getTimeSource().getCurrentTime(), new SimpleDateFormat("EEE"));
        assertEquals(WeatherUtils.capitalize(today), text(w, R.id.description0TextView));
        // Slot 6 is visible and shows one temperature.
        assertEquals(View.VISIBLE, w.findViewById(R.id.time6).getVisibility());
        assertTrue(text(w, R.id.temp6TextView).matches("-?\\d+°"));

        // Reviewing a day needs the licence, which the stand-in refuses: the clock stays.
        tap(w, R.id.time1);
        assertEquals(0, s.getTimeSource().getOffsetDelta());
        assertOpensDetail(tap(w, R.id.widget4FullLayout), "widget4");
    }

    @Test
    public void widget5ShowsTheManualWeatherAndIgnoresTapsWithoutTheLicence() throws Exception {
        String cloud = app.getString(R.string.manual_display_cloud_key), fog = app.getString(R.string.manual_display_fog_key);
        // The manual weather as the settings screen stores it: clear sky, fog, rain and snow.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(cloud + "_auto", false).putInt(cloud, 0)
                .putBoolean(fog + "_auto", false).putString(app.getString(R.string.precipitation_type_key), "3").commit();
        // The settings are stored before the service starts, so its first draw of widget 5 already
        // shows the manual weather: cloud at 0, fog and precipitation type "3".
        startService();
        int id = place(DetailWidget5.class, R.layout.widget5);
        View w = drawn(id, R.id.proOnlyTextView, v -> v.getVisibility() == View.VISIBLE);
        // The chosen states are drawn at alpha 255 and the others dimmed to 128.
        assertEquals(255, alpha(w, R.id.clearSkyImage));
        assertEquals(128, alpha(w, R.id.partyCloudSkyImage));
        assertEquals(128, alpha(w, R.id.cloudSkyImage));
        assertEquals(255, alpha(w, R.id.fogImage));
        assertEquals(255, alpha(w, R.id.rainImage));
        assertEquals(255, alpha(w, R.id.snowImage));
        int dim = app.getResources().getColor(R.color.whiteTransparentWidget5);
        // The automatic-sky label uses the dimmed colour, as the sky is set by hand.
        assertEquals(dim, ((TextView) w.findViewById(R.id.autoSkyTextView)).getCurrentTextColor());

        // Both taps need the licence; the stored settings checked next are unchanged.
        tap(w, R.id.autoSkyTextView);
        tap(w, R.id.rainImage);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(cloud + "_auto", true));
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.precipitation_type_key), ""));
    }

    @Test
    public void configScreenSetsTheTransparency() throws Exception {
        startService();
        int id = place(DetailWidget5.class, R.layout.widget5);
        // Opened without a widget id there is nothing to configure.
        assertTrue(Robolectric.buildActivity(WidgetConfigActivity.class).setup().get().isFinishing());

        // The configure intent carries the placed widget's id, which the screen must hand back in
        // its result.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity config = Robolectric.buildActivity(WidgetConfigActivity.class, configure).setup().get();
        SeekBar bar = config.findViewById(R.id.blackoutSeekBar);
        bar.setProgress(80);
        ViewGroup screen = (ViewGroup) bar.getParent();
        // OK is the last child of the slider's parent.
        screen.getChildAt(screen.getChildCount() - 1).performClick();
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // The result returns the same widget id, with RESULT_OK.
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // The screen starts the service, which redraws the widgets.
        service.startCommand(0, 0);
        // Worked: progress 80 becomes 0.8 × 255 = 204, the alpha the rectangle must reach after
        // the service redraws.
        drawn(id, R.id.rectangleImageView, v -> ((ImageView) v).getImageAlpha() == 204);
    }
}
