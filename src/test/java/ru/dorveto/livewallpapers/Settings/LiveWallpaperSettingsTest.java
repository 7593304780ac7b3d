/*
 * Opens LiveWallpaperSettings under Robolectric with Bastion7Service created, then works its
 * preferences as a user would: list dialogs, checkbox clicks, slider rows and link buttons. Each
 * test checks what shows on screen, such as summaries, titles and enabled states. It also checks
 * the static WallpaperConfig fields that the changes reach. Helpers find preferences by
 * string-resource key, put a preference's row into the activity's view tree so its widgets
 * respond, and read the next started activity. A view intent with a page extra opens just that
 * sub-screen.
 */
package ru.dorveto.livewallpapers.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.dorveto.livewallpapers.Service.Bastion7Service;
import ru.dorveto.livewallpapers.UI.Custom.SeekBarPreference;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.weatherlwp.pro.R;

/** The settings screen, with the service running: its preference listener loads every change. */
@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperSettingsTest {
    private Application app;
    /**
     * Destroyed after each test, so every test creates its own service.
     */
    private ServiceController<Bastion7Service> service;
    private SettingsFragment fragment;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(Bastion7Service.class).create();
        fragment = open(new Intent());
    }

    @After
    public void stop() {
        service.destroy();
    }

    private static SettingsFragment open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the fragment in
        // android.R.id.content already exists.
        LiveWallpaperSettings screen = Robolectric.buildActivity(LiveWallpaperSettings.class, intent).setup().get();
        return (SettingsFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference pref(int key) {
        // Keys are string resources, so the lookup uses the string; findPreference gives null when
        // the shown screen lacks the key.
        return fragment.findPreference(app.getString(key));
    }

    private String summary(int key) {
        // String.valueOf turns a null summary into the text null, so a missing summary fails the
        // comparison instead of throwing.
        return String.valueOf(pref(key).getSummary());
    }

    private void click(int key) {
        // performClick with the screen as parent runs the preference's own click handling: a
        // ListPreference opens its dialog, a CheckBoxPreference toggles.
        pref(key).performClick(fragment.getPreferenceScreen());
    }

    /** Opens the list and picks the entry with this value, which closes the list. */
    private void choose(int key, String value) {
        click(key);
        // The dialog is the latest one shown; the index comes from findIndexOfValue, which gives
        // -1 for a value not in the list.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(((ListPreference) pref(key)).findIndexOfValue(value));
        dialog.dismiss();
        // Idling the main looper afterwards runs whatever the choice queued, before the test reads
        // the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The preference's row, shown in the screen's list. */
    private View row(Preference preference) {
        // getView with no old view builds a fresh row, and adding it to the list's parent puts it
        // in the activity's view tree.
        ViewGroup list = fragment.getActivity().findViewById(android.R.id.list);
        View row = preference.getView(null, list);
        ((ViewGroup) list.getParent()).addView(row);
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    private Intent started() {
        // Each call takes the returned start off the recorded queue, so successive calls read
        // successive starts.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void listChoicesReachTheWallpaperAndShowInTheSummaries() {
        // Defaults before any change: automatic season, metric units, and the intensity preference
        // disabled.
        assertEquals(app.getString(R.string.automatically), summary(R.string.season_key));
        assertEquals("°C, m/s, hPa", summary(R.string.weather_units_key));
        assertFalse(pref(R.string.precipitation_intensity_key).isEnabled());

        // Every choice goes through the dialog and picks its entry by value, not by position.
        choose(R.string.season_key, "2");
        choose(R.string.precipitation_type_key, "1");
        choose(R.string.weather_units_temperature_key, "1");
        choose(R.string.weather_units_speed_key, "2");
        choose(R.string.weather_units_pressure_key, "1");
        choose(R.string.weather_update_interval_key, "2");
        choose(R.string.open_settings_mode_key, "2");

        // Season 2 shows as winter, and update interval 2 stores two hours, 7,200,000 ms, in
        // sceneChangeIntervalMs.
        assertEquals(2, WallpaperConfig.selectedSceneIndex);
        assertEquals(app.getString(R.string.winter), summary(R.string.season_key));
        assertEquals(1, WallpaperConfig.forcedPrecipitationType);
        assertEquals(app.getString(R.string.rain), summary(R.string.precipitation_type_key));
        // Choosing rain as the precipitation type enables the intensity preference.
        assertTrue(pref(R.string.precipitation_intensity_key).isEnabled());
        assertFalse(WallpaperConfig.useCelsius);
        assertEquals(2, WallpaperConfig.speedUnit);
        assertEquals(1, WallpaperConfig.pressureUnit);
        // The units summary joins the three unit choices, here °F, km/h and mmHg.
        assertEquals("°F, km/h, mmHg", summary(R.string.weather_units_key));
        assertEquals(2 * 60 * 60 * 1000L, WallpaperConfig.sceneChangeIntervalMs);
        assertEquals(app.getString(R.string.weather_update_interval_2h), summary(R.string.weather_update_interval_key));
        assertEquals(2, WallpaperConfig.launchMode);
        assertEquals(app.getString(R.string.open_settings_mode_triple_touch), summary(R.string.open_settings_mode_key));
    }

    @Test
    public void switchesAndButtonsReachTheWallpaper() {
        // Auto scroll is disabled while screen parallax is on. Turning parallax off enables auto
        // scroll and the parallax position, and turning auto scroll on disables the position
        // again.
        assertFalse(pref(R.string.auto_scroll_key).isEnabled());
        click(R.string.screen_parallax_key);
        assertFalse(WallpaperConfig.screenParallax);
        assertTrue(pref(R.string.auto_scroll_key).isEnabled());
        assertTrue(pref(R.string.screen_parallax_position_key).isEnabled());
        click(R.string.auto_scroll_key);
        assertTrue(WallpaperConfig.autoScroll);
        assertFalse(pref(R.string.screen_parallax_position_key).isEnabled());

        click(R.string.use_default_timezone_key);
        assertTrue(WallpaperConfig.useDefaultTimeZone);
        // Toggling the notification also starts Bastion7Service.
        click(R.string.use_notification_key);
        assertFalse(WallpaperConfig.useNotification);
        assertEquals(Bastion7Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // GPS off and no place chosen yet: no place shows.
        click(R.string.gps_auto_update_key);
        assertFalse(((CheckBoxPreference) pref(R.string.gps_auto_update_key)).isChecked());
        assertFalse(WallpaperConfig.gpsAutoUpdate);
        assertEquals("", summary(R.string.gps_manual_location_key));
        // Asking for a manual update sets the flag, disables the button and switches its summary
        // to the update text.
        click(R.string.gps_manual_update_key);
        assertTrue(WallpaperConfig.gpsUpdateRequested);
        assertFalse(pref(R.string.gps_manual_update_key).isEnabled());
        assertEquals(app.getString(R.string.gps_manual_update_summary_update), summary(R.string.gps_manual_update_key));
    }

    @Test
    public void slidersStoreTheirValues() {
        // The row must be in the view tree for its SeekBar to exist; onStopTrackingTouch stores
        // the value as a lifted finger would, and progress 100 becomes maxFps 60.
        View fps = row(pref(R.string.fps_key));
        SeekBar bar = fps.findViewById(R.id.seekBar);
        bar.setProgress(100);
        ((SeekBarPreference) pref(R.string.fps_key)).onStopTrackingTouch(bar);
        assertEquals(60, WallpaperConfig.maxFps);

        // The sun slider starts on automatic; unticking it puts the sun at the slider's 50 %.
        View sun = row(pref(R.string.manual_display_sun_key));
        assertFalse(sun.findViewById(R.id.seekBar).isEnabled());
        ((CheckBox) sun.findViewById(R.id.checkBox)).performClick();
        assertTrue(sun.findViewById(R.id.seekBar).isEnabled());
        // The stored angle is 0.5, and the title shows it in degrees as ↑60°.
        assertEquals(0.5f, WallpaperConfig.forcedSunAngle, 1e-6f);
        assertEquals(app.getString(R.string.manual_display_sun_title) + " (↑60°)", pref(R.string.manual_display_sun_key).getTitle());
    }

    @Test
    public void linksStartTheirIntents() {
        // Each link starts an activity whose data is the matching string resource.
        click(R.string.rate_me_key);
        assertEquals(app.getString(R.string.app_link), started().getDataString());
        click(R.string.all_our_apps_key);
        assertEquals(app.getString(R.string.bastion7_market), started().getDataString());
        // Share starts a chooser, and the intent inside it carries the app link as its text.
        click(R.string.share_key);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.app_link), share.getStringExtra(Intent.EXTRA_TEXT));

        // The screen's last preference is the about group, and the last item in that group is the
        // row of social buttons.
        PreferenceGroup about = (PreferenceGroup) fragment.getPreferenceScreen().getPreference(fragment.getPreferenceScreen().getPreferenceCount() - 1);
        View buttons = row(about.getPreference(about.getPreferenceCount() - 1));
        // Pairs of a button id and the link string that button opens.
        int[][] links = {{R.id.vkImageView, R.string.vk_link}, {R.id.fbImageView, R.string.fb_link}, {R.id.instImageView, R.string.inst_link}};
        for (int[] link : links) {
            buttons.findViewById(link[0]).performClick();
            assertEquals(app.getString(link[1]), started().getDataString());
        }
    }

    @Test
    public void aDeepLinkOpensItsPage() {
        // The page extra names a sub-screen key, so the fragment shows only that screen: season is
        // absent, and the activity takes the screen's title.
        SettingsFragment units = open(new Intent(Intent.ACTION_VIEW).putExtra("page", app.getString(R.string.weather_units_key)));
        assertEquals(app.getString(R.string.weather_units_key), units.getPreferenceScreen().getKey());
        assertNull(units.findPreference(app.getString(R.string.season_key)));
        assertEquals(app.getString(R.string.weather_units_title), units.getActivity().getTitle());
        // A page that is not a screen opens the whole settings screen.
        SettingsFragment whole = open(new Intent(Intent.ACTION_VIEW).putExtra("page", app.getString(R.string.season_key)));
        assertTrue(whole.findPreference(app.getString(R.string.season_key)) != null);
    }
}
