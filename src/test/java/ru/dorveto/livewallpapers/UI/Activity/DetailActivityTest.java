/*
 * End-to-end Robolectric tests of DetailActivity, the weather panel drawn over the live wallpaper.
 * Before each test a local stub HTTP server takes the place of every weather and time-zone URL,
 * and a real Bastion7Service is registered as the binder for the activity's bindService. Tests
 * first give the service a location and a finished download, then open the activity and wait,
 * turning the main looper and GL frames, until the panel shows. Each test then drives views, menus
 * or dialogs and reads the Intents the application recorded, oldest first.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.badlogic.gdx.utils.Array;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import device.DeviceGLSurfaceView;
import ru.dorveto.livewallpapers.Service.Bastion7Service;
import ru.dorveto.livewallpapers.Service.weather.DarkSkyProvider;
import ru.dorveto.livewallpapers.Service.weather.MetNoProvider;
import ru.dorveto.livewallpapers.Service.weather.WeatherSource;
import ru.dorveto.livewallpapers.Settings.LiveWallpaperSettings;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.weatherlwp.pro.R;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
// A phone's screen: the refresh pull must travel 350 px
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class DetailActivityTest {
    /**
     * The stub server's address is written into the static URLs in WallpaperConfig, so it must
     * outlive every request made during the test.
     */
    private HttpServer server;
    private Bastion7Service service;
    private DetailActivity activity;

    /** The weather service as the system creates it for the first bindService. */
    static Bastion7Service bindableService() {
        Application app = RuntimeEnvironment.getApplication();
        Bastion7Service service = Robolectric.setupService(Bastion7Service.class);
        // After this call, bindService for that component hands back this service's binder, so
        // activities reach the same instance the test is holding.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Bastion7Service.class), service.onBind(null));
        return service;
    }

    @Before
    public void startService() throws Exception {
        // Port 0 lets the system pick a free port; the chosen port is then read back into the
        // URLs.
        server = StubServer.start(0);
        WallpaperConfig.metNoUrl = WallpaperConfig.darkSkyUrl = WallpaperConfig.timeZoneDbUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        service = bindableService();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    private void locateAndDownload() throws Exception {
        locateAndDownload(new MetNoProvider());
    }

    /** The place the user picked and the provider's download for it, as the service gets them. */
    private void locateAndDownload(WeatherSource provider) throws Exception {
        // Setting the location by hand means no location lookup is needed, and the name shown on
        // the panel is "Oslo".
        service.getUpdater().setManualLocation(59.91f, 10.75f, "Oslo");
        // The provider writes straight into the service's forecast manager; the three empty Arrays
        // are passed in as its other outputs.
        provider.fetch(59.91f, 10.75f, "Oslo", service.getForecastManager(), new Array(), new Array(), new Array());
        // The download finishes on another thread, so the forecast manager is polled until it
        // holds data.
        waitFor(() -> !service.getForecastManager().isEmpty);
    }

    /** Started from the launcher; the wallpaper behind draws until the panel shows. */
    private void open() throws Exception {
        // setup() takes the activity through create, start and resume, as a launcher start would.
        activity = Robolectric.buildActivity(DetailActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The panel stays hidden until the wallpaper has drawn, so this waits on its visibility.
        waitFor(() -> view(R.id.detailLayout).getVisibility() == View.VISIBLE);
    }

    /** Runs the main looper and, once the screen is open, frames of the wallpaper's GL thread
     *  (a thread of its own, as on a device) until done, 5 s at most. */
    private void waitFor(BooleanSupplier done) throws Exception {
        // There are at most 500 rounds of 10 ms sleep each, about 5 s in total, and the wait ends
        // as soon as done returns true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            if (activity != null) {
                // The wallpaper surface is the first child of the content frame; one frame is
                // drawn on a new thread and joined so each round waits for it to finish.
                Thread frame = new Thread(((DeviceGLSurfaceView) ((ViewGroup) view(R.id.content_framelayout)).getChildAt(0))::drawFrame);
                frame.start();
                frame.join();
            }
            // Idling the main looper runs whatever the GL frame or the download posted back to the
            // UI.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String itemText(int list, int position) {
        RecyclerView.ViewHolder holder = ((RecyclerView) view(list)).findViewHolderForAdapterPosition(position);
        // The time label inside an item is what identifies it; the holder is only there while the
        // item is laid out.
        return ((TextView) holder.itemView.findViewById(R.id.tvTime)).getText().toString();
    }

    @Test
    public void showsTheDownloadedWeatherOverTheWallpaper() throws Exception {
        locateAndDownload();
        open();
        // The panel waits for the wallpaper's first frame
        assertEquals(View.VISIBLE, view(R.id.detailLayout).getVisibility());
        assertEquals("Oslo", text(R.id.locationTextView));
        // The temperature is an optionally negative whole number followed by a degree sign.
        assertTrue(text(R.id.tempTextView).matches("-?\\d+°"));
        assertNotNull(((ImageView) view(R.id.weatherImageView)).getDrawable());
        assertTrue(text(R.id.weatherDescrTextView).length() > 0);
        assertTrue(text(R.id.windTextView).matches("\\d+ m/s"));
        assertTrue(text(R.id.humidityTextView).matches("\\d\\d?%|100%"));
        // The pressure pattern accepts 900 to 1099 hPa.
        assertTrue(text(R.id.pressureTextView2).matches("(9\\d\\d|10\\d\\d) hPa"));
        assertEquals(activity.getString(R.string.weather_provided) + " " + activity.getString(R.string.met_norway), text(R.id.weatherSourceTextView));
        // MET Norway gives no feels-like or precipitation chance: the second pressure row shows
        assertEquals(View.INVISIBLE, view(R.id.tempFeelsLikeTextView).getVisibility());
        assertEquals(View.GONE, view(R.id.precipLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pressureLayout2).getVisibility());
        // In the hourly strip the first item reads "now"; in the daily list the second item reads
        // "tomorrow".
        assertEquals(activity.getString(R.string.now), itemText(R.id.hourlyListView, 0));
        assertEquals(activity.getString(R.string.tomorrow), itemText(R.id.dailyListView, 1));
    }

    @Test
    public void darkSkyAddsFeelsLikeAndPrecipitationChance() throws Exception {
        // The source and key as the weather source screen stores them
        PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putInt(service.getString(R.string.weather_source_key), 1)
                .putString(service.getString(R.string.dark_sky_api_key_key), "stub-darksky-key").commit();
        // Source 1 and the stub key make the service choose DarkSky, which is pointed at the stub
        // server.
        locateAndDownload(new DarkSkyProvider());
        open();
        assertEquals(View.VISIBLE, view(R.id.tempFeelsLikeTextView).getVisibility());
        // The feels-like resource is formatted with a regex where the number goes, so the whole
        // label is matched.
        assertTrue(text(R.id.tempFeelsLikeTextView).matches(activity.getString(R.string.feels_like, "-?\\d+°")));
        assertTrue(text(R.id.probabilityPrecipitationTextView).matches("\\d\\d?%|100%"));
        assertEquals(View.VISIBLE, view(R.id.pressureLayout).getVisibility());
        assertTrue(text(R.id.pressureTextView).matches("(9\\d\\d|10\\d\\d) hPa"));
        assertEquals(activity.getString(R.string.weather_provided) + " " + activity.getString(R.string.dark_sky), text(R.id.weatherSourceTextView));
    }

    @Test
    public void pullToRefreshRunsADataPass() throws Exception {
        locateAndDownload();
        open();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) view(R.id.refresh);
        // The finger goes down at y = 100 and moves in 100 px steps to 1300, a pull of 1200 px,
        // well past the 350 px the layout needs.
        for (int y = 100; y <= 1300; y += 100) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(0, y, y == 100 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 400, y, 0));
        }
        // Lifting the finger at y = 1300 ends the pull with the spinner still running.
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 1400, MotionEvent.ACTION_UP, 400, 1300, 0));
        assertTrue(refresh.isRefreshing());
        // The layout calls its listener once the spinner has settled, an animation Robolectric
        // does not play; the pass's reports then stop the spinner.
        activity.onRefresh();
        // The spinner stops only after the refresh pass reports back, so the wait has to turn both
        // the looper and frames.
        waitFor(() -> !refresh.isRefreshing());
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void scrollingTheHourlyStripPreviewsThatTime() throws Exception {
        locateAndDownload();
        open();
        long now = System.currentTimeMillis();
        String shown = text(R.id.timeTextView);
        // Three items of two hours each
        ((RecyclerView) view(R.id.hourlyListView)).scrollBy(3 * activity.hourlyAdapter.itemWidth, 0);
        // Waiting for the time source to finish syncing as well means the previewed weather has
        // settled before it is read.
        waitFor(() -> !text(R.id.timeTextView).equals(shown) && !service.getTimeSource().isSyncing());
        // Three two-hour items move the preview 6 h, or 21,600,000 ms, ahead of now; 15 minutes of
        // slack covers rounding to the item's hour.
        assertEquals(now + 6 * 3600000, activity.currentWeather.timestamp, 15 * 60000);
    }

    @Test
    public void flipperPagesAndSourceLinkOpensTheProvider() throws Exception {
        locateAndDownload();
        open();
        ViewFlipper flipper = (ViewFlipper) view(R.id.viewFlipper);
        // A tap moves the flipper from its first page to its second.
        flipper.performClick();
        assertEquals(1, flipper.getDisplayedChild());
        view(R.id.weatherSourceTextView).performClick();
        // Tapping the source line opens the provider's page as a view Intent carrying its link.
        assertEquals(activity.getString(R.string.met_norway_link), nextStarted().getDataString());
    }

    @Test
    public void menuOpensSettingsShopAndWallpaperChooser() throws Exception {
        locateAndDownload();
        open();
        // Each round opens the menu popup again and taps the next item: 0 opens settings, 1 opens
        // the shop link and 2 opens the wallpaper chooser.
        for (int item = 0; item < 3; item++) {
            view(R.id.menuButton).performClick();
            ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, item, item);
        }
        // The latest first
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, nextStarted().getAction());
        assertEquals(activity.getString(R.string.more_scenes_app_link), nextStarted().getDataString());
        assertEquals(LiveWallpaperSettings.class.getName(), nextStarted().getComponent().getClassName());
        // Opening a menu item also finishes the panel.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notLicensedDialogLeadsToTheStore() throws Exception {
        // No location or download is set up here, so only the dialogs shown on opening matter.
        open();
        // Each AlertDialog among the shown dialogs must offer the store button as its positive
        // action.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                Button play = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                assertEquals(activity.getString(R.string.google_play_button), play.getText().toString());
                play.performClick();
            }
        }
        // The click's result is posted, so the looper must run before the Intent is recorded.
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.app_link), nextStarted().getDataString());
    }

    @Test
    public void withoutALocationTheErrorOpensTheLocationSearch() throws Exception {
        open();
        // With no location set, the error line shows the GPS-disabled message.
        assertEquals(activity.getString(R.string.gps_disabled), text(R.id.errorTextView));
        view(R.id.errorTextView).performClick();
        assertEquals(FindLocationActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Each call removes one recorded Intent, so successive calls step through the activities
     * started.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
