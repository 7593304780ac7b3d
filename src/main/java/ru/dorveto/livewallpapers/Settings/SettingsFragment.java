/*
 * Builds the wallpaper settings screen from R.xml.settings and can jump straight to a nested page
 * named by an incoming intent. onCreate looks preferences up into static fields and attaches click
 * and change listeners. The static refreshSummaries then rewrites summaries, titles and enabled
 * states from WallpaperConfig, LocationDirector and shared preferences, using
 * LiveWallpaperSettings.activityInstance as its Context. Because both the fields and the method
 * are static, a listener such as GpsManualUpdateClickListener can trigger a refresh without
 * holding the fragment. readPageFromIntent has to be called before onCreate for a page request to
 * take effect.
 */
package ru.dorveto.livewallpapers.Settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.dorveto.livewallpapers.UI.Custom.AutoSeekBarPreference;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.Service.location.LocationDirector;
import ru.dorveto.livewallpapers.Service.weather.WeatherSource;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.weatherlwp.pro.R;

import static ru.dorveto.livewallpapers.Settings.LiveWallpaperSettings.activityInstance;

public final class SettingsFragment extends PreferenceFragment {

    /**
     * These static references are filled by onCreate and read by refreshSummaries. Each stays null
     * when its key is not on the screen being shown, which is why every use is null-checked. They
     * outlive the fragment until the next onCreate overwrites them.
     */
    private static ListPreference openModePreference = null;
    private static ListPreference seasonPreference = null;
    private static Preference weatherUnitsPreference = null;
    private static ListPreference temperatureUnitsPreference = null;
    private static ListPreference speedUnitsPreference = null;
    private static ListPreference pressureUnitsPreference = null;
    private static ListPreference updateIntervalPreference = null;
    private static CheckBoxPreference gpsAutoUpdatePreference = null;
    private static Preference gpsManualUpdatePreference = null;
    private static Preference manualLocationPreference = null;
    private static ListPreference precipitationTypePreference = null;
    private static Preference precipitationIntensityPreference = null;
    private static CheckBoxPreference screenParallaxPreference = null;
    private static CheckBoxPreference autoScrollPreference = null;
    private static Preference screenParallaxPositionPreference = null;
    private static AutoSeekBarPreference manualSunDisplayPreference = null;
    private static CheckBoxPreference useNotificationPreference = null;
    private static ListPreference garlandObjectsPreference = null;
    /**
     * Key of the PreferenceScreen to open. readPageFromIntent sets it and onCreate clears it once
     * used.
     */
    private String mPendingPage;

    static {
        // Building a SolarState here runs SolarState's class initialization as soon as
        // SettingsFragment itself is initialized; the instance is thrown away.
        new SolarState(0L, 0, 0L);
    }

    /**
     * Derives each summary from WallpaperConfig fields, not from the preference's own stored
     * value, so it shows whatever WallpaperConfig holds at call time. Any exception is caught and
     * printed, which leaves every preference after the failing one unrefreshed.
     */
    public static void refreshSummaries() {
        try {
        // No strings can be loaded without the activity, so a call made before
        // LiveWallpaperSettings.onCreate does nothing.
        if (activityInstance == null) return;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityInstance);

        if ((openModePreference != null)) {
            // launchMode 1 and 2 have their own texts; any other value, 0 included, shows the
            // not-open text.
            if (WallpaperConfig.launchMode == 1)
                openModePreference.setSummary(activityInstance
                        .getString(R.string.open_settings_mode_double_tap));
            else if (WallpaperConfig.launchMode == 2)
                openModePreference.setSummary(activityInstance
                        .getString(R.string.open_settings_mode_triple_touch));
            else
                openModePreference.setSummary(activityInstance
                        .getString(R.string.open_settings_mode_not_open));
        }
        if ((updateIntervalPreference != null)) {
            String intervalString = "";
            // Matching is by exact value against the 30 minute, 1 hour and 2 hour strings; any
            // other interval leaves an empty summary.
            if (WallpaperConfig.sceneChangeIntervalMs == 1800000L) {
                intervalString = activityInstance.getString(R.string.weather_update_interval_30m);
            } else if (WallpaperConfig.sceneChangeIntervalMs == 3600000L) {
                intervalString = activityInstance.getString(R.string.weather_update_interval_1h);
            } else if (WallpaperConfig.sceneChangeIntervalMs == 7200000L) {
                intervalString = activityInstance.getString(R.string.weather_update_interval_2h);
            }
            updateIntervalPreference.setSummary(intervalString);
        }
        if ((seasonPreference != null)) {
            String seasonString = "";
            // -1 means automatic and 0 to 3 pick summer, autumn, winter and spring in that order;
            // any other index gives an empty summary.
            if (WallpaperConfig.selectedSceneIndex == -1) {
                seasonString = activityInstance.getString(R.string.automatically);
            } else if (WallpaperConfig.selectedSceneIndex == 0) {
                seasonString = activityInstance.getString(R.string.summer);
            } else if (WallpaperConfig.selectedSceneIndex == 1) {
                seasonString = activityInstance.getString(R.string.autumn);
            } else if (WallpaperConfig.selectedSceneIndex == 2) {
                seasonString = activityInstance.getString(R.string.winter);
            } else if (WallpaperConfig.selectedSceneIndex == 3) {
                seasonString = activityInstance.getString(R.string.spring);
            }
            seasonPreference.setSummary(seasonString);
        }
        if ((precipitationTypePreference != null)) {
            String precipitationString = "";
            // -1 shows automatic, the three SolarState kind constants pick rain, snow and sleet,
            // and any other value falls through to none.
            if (WallpaperConfig.forcedPrecipitationType == -1) {
                precipitationString = activityInstance.getString(R.string.automatically);
            } else if (WallpaperConfig.forcedPrecipitationType == SolarState.kindRising) {
                precipitationString = activityInstance.getString(R.string.rain);
            } else if (WallpaperConfig.forcedPrecipitationType == SolarState.kindFalling) {
                precipitationString = activityInstance.getString(R.string.snow);
            } else if (WallpaperConfig.forcedPrecipitationType == SolarState.kindSteady) {
                precipitationString = activityInstance.getString(R.string.sleet);
            } else {
                precipitationString = activityInstance.getString(R.string.none);
            }
            precipitationTypePreference.setSummary(precipitationString);
        }
        if ((precipitationIntensityPreference != null)) {
            // Intensity can only be edited when a specific type is forced; both 0 and -1 disable
            // it.
            if (WallpaperConfig.forcedPrecipitationType == 0 || WallpaperConfig.forcedPrecipitationType == -1) {
                precipitationIntensityPreference.setEnabled(false);
            } else {
                precipitationIntensityPreference.setEnabled(true);
            }
        }
        // Builds "temperature, speed, pressure" from three lookups joined by ", ". For example,
        // with useCelsius true and speedUnit 0, the text starts with the Celsius string, then ", "
        // and the m/s string.
        if ((weatherUnitsPreference != null)) {
            String unitsString = "";
            if (WallpaperConfig.useCelsius) {
                unitsString += activityInstance.getString(R.string.weather_units_temperature_celsius);
            } else {
                unitsString += activityInstance.getString(R.string.weather_units_temperature_fahrenheit);
            }
            unitsString += ", ";
            // speedUnit 0 gives m/s and UNITS_IMPERIAL_WITHMPH gives mph; any other value gives
            // km/h.
            if (WallpaperConfig.speedUnit == 0) {
                unitsString += activityInstance.getString(R.string.mps);
            } else if (WallpaperConfig.speedUnit == WeatherSource.UNITS_IMPERIAL_WITHMPH) {
                unitsString += activityInstance.getString(R.string.mph);
            } else {
                unitsString += activityInstance.getString(R.string.kmph);
            }
            unitsString += ", ";
            // PRESSURE_MMHG is tested first, then 0 for hPa, then PRESSURE_INHG, and any other
            // value falls to mb.
            if (WallpaperConfig.pressureUnit == WeatherSource.PRESSURE_MMHG) {
                unitsString += activityInstance.getString(R.string.mmHg);
            } else if (WallpaperConfig.pressureUnit == 0) {
                unitsString += activityInstance.getString(R.string.hPa);
            } else if (WallpaperConfig.pressureUnit == WeatherSource.PRESSURE_INHG) {
                unitsString += activityInstance.getString(R.string.inHg);
            } else {
                unitsString += activityInstance.getString(R.string.mb);
            }
            weatherUnitsPreference.setSummary(unitsString);
        }
        // The three single-unit preferences repeat the mappings of the combined summary above, so
        // a change to one mapping must be made in both places.
        if (temperatureUnitsPreference != null) {
            if (WallpaperConfig.useCelsius) {
                temperatureUnitsPreference.setSummary(activityInstance.getString(R.string.weather_units_temperature_celsius));
            } else {
                temperatureUnitsPreference.setSummary(activityInstance.getString(R.string.weather_units_temperature_fahrenheit));
            }
        }

        if (speedUnitsPreference != null) {
            if (WallpaperConfig.speedUnit == 0) {
                speedUnitsPreference.setSummary(activityInstance.getString(R.string.mps));
            } else if (WallpaperConfig.speedUnit == WeatherSource.UNITS_IMPERIAL_WITHMPH) {
                speedUnitsPreference.setSummary(activityInstance.getString(R.string.mph));
            } else {
                speedUnitsPreference.setSummary(activityInstance.getString(R.string.kmph));
            }
        }

        if (pressureUnitsPreference != null) {
            if (WallpaperConfig.pressureUnit == WeatherSource.PRESSURE_MMHG) {
                pressureUnitsPreference.setSummary(activityInstance.getString(R.string.mmHg));
            } else if (WallpaperConfig.pressureUnit == 0) {
                pressureUnitsPreference.setSummary(activityInstance.getString(R.string.hPa));
            } else if (WallpaperConfig.pressureUnit == WeatherSource.PRESSURE_INHG) {
                pressureUnitsPreference.setSummary(activityInstance.getString(R.string.inHg));
            } else {
                pressureUnitsPreference.setSummary(activityInstance.getString(R.string.mb));
            }
        }

        if (gpsManualUpdatePreference != null) {
            // gpsUpdateRequested is set by GpsManualUpdateClickListener. While it is true, the button
            // stays disabled and shows the update-in-progress text.
            if (WallpaperConfig.gpsUpdateRequested) {
                gpsManualUpdatePreference.setEnabled(false);
                gpsManualUpdatePreference.setSummary(activityInstance.getString(
                        R.string.gps_manual_update_summary_update));
            } else {
                gpsManualUpdatePreference.setEnabled(true);
                // lastFixTime is read as epoch milliseconds and formatted in the default time
                // zone. A value of 0 or less counts as no fix yet and clears the summary.
                if (LocationDirector.lastFixTime > 0) {
                    gpsManualUpdatePreference.setSummary(activityInstance.getString(
                            R.string.gps_manual_update_summary_last_update) + " "
                            + new SimpleDateFormat("yyyy.MM.dd HH:mm").format(
                            new Date(LocationDirector.lastFixTime)));
                } else {
                    gpsManualUpdatePreference.setSummary("");
                }
            }
        }

        // While the auto-update checkbox is ticked, the manual location text is hidden. Otherwise
        // it shows the string stored under location_string_key in the default shared preferences,
        // or empty if nothing is stored. This branch reads the checkbox state, not a
        // WallpaperConfig field.
        if (manualLocationPreference != null && gpsAutoUpdatePreference != null) {
            if (gpsAutoUpdatePreference.isChecked())
                manualLocationPreference.setSummary("");
            else
                manualLocationPreference.setSummary(prefs.getString(
                        activityInstance.getString(R.string.location_string_key),
                        ""));
        }

        // Auto scroll can only be changed while screen parallax is unchecked.
        if (screenParallaxPreference != null && autoScrollPreference != null) {
            if (screenParallaxPreference.isChecked())
                autoScrollPreference.setEnabled(false);
            else
                autoScrollPreference.setEnabled(true);
        }

        if (manualSunDisplayPreference != null) {
            // A negative forcedSunAngle means no manual sun offset, so only the plain title is shown.
            // Values up to 0.5 are shown with an up arrow and values above 0.5 with a down arrow,
            // each mapped through blurRadius.
            if (WallpaperConfig.forcedSunAngle >= 0) {
                String sunoffset = "";
                int degrees = 0;
                // Exactly 0.5 takes the up-arrow branch. The mapped value is truncated toward zero
                // by the int cast before it is shown in degrees.
                if (WallpaperConfig.forcedSunAngle <= 0.5f) {
                    degrees = (int) WallpaperUtils.mapRange(-WallpaperConfig.blurRadius,
                            WallpaperConfig.blurRadius, WallpaperConfig.forcedSunAngle, 0, 0.5f);
                    sunoffset = "↑";
                } else {
                    degrees = (int) WallpaperUtils.mapRange(WallpaperConfig.blurRadius,
                            -WallpaperConfig.blurRadius, WallpaperConfig.forcedSunAngle, 0.5f, 1.0f);
                    sunoffset = "↓";
                }
                manualSunDisplayPreference.setTitle(activityInstance.getString(
                        R.string.manual_display_sun_title) + " (" + sunoffset + degrees + "°)");
            } else {
                manualSunDisplayPreference.setTitle(activityInstance.getString(
                        R.string.manual_display_sun_title));
            }
        }

        // The parallax position is editable only when both parallax and auto scroll are unchecked.
        if (screenParallaxPreference != null && autoScrollPreference != null &&
                screenParallaxPositionPreference != null) {
            if ((!screenParallaxPreference.isChecked()) && (!autoScrollPreference.isChecked())) {
                screenParallaxPositionPreference.setEnabled(true);
            } else {
                screenParallaxPositionPreference.setEnabled(false);
            }
        }

        // The summary is always the tree-colors text, whatever value is selected.
        if (garlandObjectsPreference != null) {
            garlandObjectsPreference.setSummary(activityInstance
                    .getString(R.string.garland_lights_color_tree_colors));
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the intent and updates the pending page
     * @param intent the intent to read the extras from
     * @return true if the settings fragment is supposed to display a specific page, false otherwise
     */
    public boolean readPageFromIntent(Intent intent) {
        // Clearing first means that a rejected intent also cancels any earlier request. For
        // example, an ACTION_VIEW intent with no extras returns false and leaves mPendingPage
        // null. Only ACTION_VIEW with a non-empty "page" extra is accepted.
        mPendingPage = null;
        if (intent == null) return false;
        if (! Intent.ACTION_VIEW.equals(intent.getAction())) return false;
        if (intent.getExtras() != null) {
            String page = intent.getExtras().getString("page");
            if (!TextUtils.isEmpty(page)) {
                mPendingPage = page;
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            // The whole hierarchy is loaded first so that findPreference can find a nested page.
            addPreferencesFromResource(R.xml.settings);
            if (mPendingPage != null) {
                // the external intent is asking us to skip directly to a specific page
                Preference pref = findPreference(mPendingPage);
                // Only keys of a PreferenceScreen are honoured. An unknown key, or a key of
                // another preference type, leaves the root screen shown, but the request is still
                // consumed. The title cast requires the host activity to be LiveWallpaperSettings.
                if (pref instanceof PreferenceScreen) {
                    PreferenceScreen screen = ((PreferenceScreen) pref);
                    ((LiveWallpaperSettings) getActivity()).setTitle(screen.getTitle());
                    // After the root is replaced, the lookups below search only this page, so
                    // preferences outside it come back null and their static fields are set to
                    // null.
                    setPreferenceScreen(screen);
                }
                mPendingPage = null; // consume the page request
            }

            // Each cast requires the settings XML to declare that key with that type. onCreate has
            // no catch, so a mismatch throws here.
            openModePreference = (ListPreference) findPreference(
                    getString(R.string.open_settings_mode_key));
            seasonPreference = (ListPreference) findPreference(getString(R.string.season_key));
            precipitationTypePreference = (ListPreference) findPreference(
                    getString(R.string.precipitation_type_key));
            precipitationIntensityPreference = findPreference(
                    getString(R.string.precipitation_intensity_key));
            weatherUnitsPreference = findPreference(getString(
                    R.string.weather_units_key));
            temperatureUnitsPreference = (ListPreference) findPreference(getString(
                    R.string.weather_units_temperature_key));
            speedUnitsPreference = (ListPreference) findPreference(
                    getString(R.string.weather_units_speed_key));
            pressureUnitsPreference = (ListPreference) findPreference(
                    getString(R.string.weather_units_pressure_key));
            gpsAutoUpdatePreference = (CheckBoxPreference) findPreference(
                    getString(R.string.gps_auto_update_key));
            screenParallaxPreference = (CheckBoxPreference) findPreference(
                    getString(R.string.screen_parallax_key));
            autoScrollPreference = (CheckBoxPreference) findPreference(
                    getString(R.string.auto_scroll_key));
            screenParallaxPositionPreference = findPreference(
                    getString(R.string.screen_parallax_position_key));
            manualLocationPreference = findPreference(
                    getString(R.string.gps_manual_location_key));
            updateIntervalPreference = (ListPreference) findPreference(
                    getString(R.string.weather_update_interval_key));
            garlandObjectsPreference = (ListPreference) findPreference (
                    getString(R.string.settings_objects_garland_key));
            manualSunDisplayPreference = (AutoSeekBarPreference) findPreference (
                    getString(R.string.manual_display_sun_key));
            useNotificationPreference = (CheckBoxPreference) findPreference (
                    getString(R.string.use_notification_key));

            // Listeners are attached only to preferences on the screen being shown, so a nested
            // page gets handlers only for its own entries.
            if (useNotificationPreference != null) {
                useNotificationPreference.setOnPreferenceChangeListener(
                        new ServiceToggleListener(this));
            }

            Preference rateMePreference = findPreference(getString(R.string.rate_me_key));
            if (rateMePreference != null) {
                rateMePreference.setOnPreferenceClickListener(new RateAppClickListener(this));
            }

            Preference companyAppsPreference = findPreference(getString(R.string.all_our_apps_key));
            if (companyAppsPreference != null) {
                companyAppsPreference.setOnPreferenceClickListener(
                        new MarketClickListener(this));
            }

            if (gpsAutoUpdatePreference != null) {
                gpsAutoUpdatePreference.setOnPreferenceChangeListener(
                        new GpsAutoUpdateListener(this));
            }

            // Assigned before refreshSummaries runs, which needs it to show the last-fix time or
            // the in-progress state.
            gpsManualUpdatePreference = findPreference(getString(R.string.gps_manual_update_key));
            if (gpsManualUpdatePreference != null) {
                gpsManualUpdatePreference.setOnPreferenceClickListener(
                        new GpsManualUpdateClickListener(this));
            }

            Preference sharePreference = findPreference(getString(R.string.share_key));
            if (sharePreference != null) {
                sharePreference.setOnPreferenceClickListener(
                        new ShareClickListener(this));
            }

            // First refresh, run once every field above has been assigned.
            refreshSummaries();
    }

    /**
     * Refreshes again each time the fragment resumes, so summaries pick up WallpaperConfig and
     * LocationDirector values that changed while it was not visible.
     */
    @Override
    public void onResume() { super.onResume(); refreshSummaries(); }
}
