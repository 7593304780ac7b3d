/*
 * Shows current weather, an hourly strip and a daily forecast taken from a bound Bastion7Service,
 * over either the live wallpaper or an embedded WallpaperFragment. onStart binds the service
 * through DetailServiceConnection, and onResume attaches this activity as the service listener;
 * onPause and onStop detach it, and onStop also unbinds. Service callbacks arrive off the UI
 * thread: onWeatherUpdated copies the data into currentWeather and posts DetailRefreshRunnable,
 * while onStatusChanged posts to mainHandler. setDailySummary rebuilds the adapters and refreshes
 * the state flags, updateWeatherViews fills the text views, and updateVisibility picks the layout
 * and error text from those flags and from global WallpaperConfig state.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;

import ru.dorveto.livewallpapers.Launch.WallpaperFragment;
import ru.dorveto.livewallpapers.Service.Bastion7Service;
import ru.dorveto.livewallpapers.Service.ServiceListener;
import ru.dorveto.livewallpapers.Service.time.ServerClock;
import ru.dorveto.livewallpapers.Service.time.TimeZoneDirector;
import ru.dorveto.livewallpapers.Service.weather.WeatherSource;
import ru.dorveto.livewallpapers.Settings.SettingsHelper;
import ru.dorveto.livewallpapers.UI.Custom.DailyAdapter;
import ru.dorveto.livewallpapers.UI.Custom.HourlyAdapter;
import ru.dorveto.livewallpapers.UI.WeatherUtils;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.weatherlwp.pro.R;

/**
 * Besides pull-to-refresh and service callbacks, implements the libGDX fragment Callbacks
 * interface that a host of an AndroidFragmentApplication fragment such as WallpaperFragment must
 * provide; its only method here, exit, is left empty.
 */
public class DetailActivity extends FragmentActivity
        implements
        SwipeRefreshLayout.OnRefreshListener,
        com.badlogic.gdx.backends.android.AndroidFragmentApplication.Callbacks,
        ServiceListener {

    /**
     * Tag for the Log.d calls in setDailySummary.
     */
    String logTag = "BS7 DetailActivity";

    /**
     * Set to this in onCreate and passed to helpers, adapters and dialogs.
     */
    Context context;

    /**
     * Starts false and is cleared in onStop after unbinding; updateVisibility, setupDailyList,
     * onPause and onResume touch weatherService only while it is true.
     */
    boolean bound = false;

    // type of the weather source
    int weatherType = 0;

    // time of the last weather update
    long updatedTime = 0;

    // current location being shown
    String locationName;

    // currently shown weather
    SolarState currentWeather;

    // scroll offset for hourly weather
    int scrollOffset = 0;

    // weather data is available
    boolean hasWeatherData = false;

    // a location is known (found by GPS or set by hand)
    boolean hasLocation = false;

    // date/time formats
    SimpleDateFormat timeFormatH24Day = new SimpleDateFormat("HH:mm, EEE, d MMM");
    /**
     * The 12-hour day format adds the AM/PM marker, while the short 12-hour format below has none;
     * each pair is chosen by WallpaperConfig.use24HourFormat.
     */
    SimpleDateFormat timeFormatH12Day = new SimpleDateFormat("hh:mm a, EEE, d MMM");
    SimpleDateFormat timeFormatH24 = new SimpleDateFormat("HH:mm");
    SimpleDateFormat timeFormatH12 = new SimpleDateFormat("hh:mm");

    // Firebase analytics
    private FirebaseAnalytics analytics;

    // launched as ordinary app
    private boolean openedAsApp;

    /**
     * Hidden or shown and slid in by updateVisibility.
     */
    private RelativeLayout detailLayout;
    private ImageButton menuButton;
    private LinearLayout precipLayout;
    private LinearLayout locationLayout;
    private LinearLayout weatherDataLayout;
    /**
     * Its alpha is reset to WallpaperConfig.tiltFactor by resetBackgroundAlpha.
     */
    private ImageView backgroundImageView;

    TextView locationTextView;
    TextView timeTextView;
    TextView tempTextView;
    TextView tempFeelsLikeTextView;
    TextView weatherDescrTextView;
    TextView humidityTextView;
    TextView windTextView;
    TextView windDirectionTextView;
    TextView precipProbabilityTextView;
    TextView sunAngleTextView;
    TextView sunriseTextView;
    TextView sunsetTextView;
    TextView moonTextView;
    TextView pressureTextView;
    /**
     * Gets the same text as pressureTextView; setDailySummary decides which of the two rows is
     * visible.
     */
    TextView pressureTextView2;
    TextView fogTextView;
    TextView cloudTextView;
    TextView weatherSourceTextView;
    ImageView weatherImageView;
    /**
     * Text is chosen in updateVisibility; a tap goes to DetailLocationClickListener.
     */
    private TextView errorTextView;
    TextView updatedTextView;
    /**
     * A pull calls onRefresh; updateVisibility shows the spinner on a fresh slide-in while the
     * service is downloading and stops it when the layout is hidden.
     */
    SwipeRefreshLayout swipeRefresh;

    private LinearLayout pressureLayout;
    /**
     * Visible exactly when pressureLayout is gone, so one pressure row shows at a time.
     */
    private LinearLayout pressureLayout2;

    // animations
    ViewFlipper viewFlipper;

    // weather forecast
    private RecyclerView hourlyListView;
    /**
     * Its layout manager is replaced by setupDailyList on each configuration change.
     */
    private RecyclerView dailyListView;

    private View dailyBottomLine;
    private LinearLayoutManager dailyLayoutManager;
    private DailyAdapter dailyAdapter;

    LinearLayoutManager hourlyLayoutManager;
    /**
     * Recreated on every rebuild in setDailySummary and refreshed by updateWeatherViews.
     */
    HourlyAdapter hourlyAdapter;

    // optimize update for the same data
    private int lastDataHash = 0;

    // number of launches
    int launchCount;

    // rating dialog already shown
    boolean rateShown = false;

    // forwards status messages to the main thread
    private Handler mainHandler = new DetailWeatherHandler(this, Looper.getMainLooper());

    // time the activity was created
    long createdTime = 0;

    /**
     * Static, so it is shared by all instances: once setDailySummary clears it, later instances
     * skip the forced rebuild in updateWeatherViews unless other code sets it again.
     */
    public static boolean firstDailyUpdate = true;

    /**
     * Built in onCreate and used by onStart to bind each time the activity becomes visible.
     */
    private Intent serviceIntent;

    private ServiceConnection serviceConnection;

    // time formatting and the clock from the service
    TimeZoneDirector timeFormatter;
    /**
     * Both are taken from the service in setDailySummary and read by updateWeatherViews and the
     * adapters.
     */
    ServerClock serverClock;

    // weather update service
    Bastion7Service weatherService;

    /**
     * Use to reset background alpha value when foreground activity is shown
     */
    final void resetBackgroundAlpha() {
        // Clearing idle means updateWeatherViews skips this reset on later updates until idle is
        // set again.
        WallpaperConfig.idle = false;
        backgroundImageView.setAlpha(WallpaperConfig.tiltFactor);
    }

    /**
     * Builds the overflow menu anchored to view; the set-wallpaper item is removed when
     * WallpaperConfig.needsRedraw is set, the same flag onCreate uses to detect launch from the
     * live wallpaper.
     */
    static void showPopupMenu(DetailActivity activity, View view) {
        PopupMenu menu = new PopupMenu(activity.context, view);
        menu.inflate(R.menu.popupmenu);
        if (WallpaperConfig.needsRedraw) {
            menu.getMenu().removeItem(R.id.setWallpaperMenu);
        }
        menu.setOnMenuItemClickListener(new DetailMenuItemClickListener(activity));
        // The menu is shown through MenuPopupHelper instead of PopupMenu.show so that
        // setForceShowIcon can make item icons visible.
        MenuPopupHelper helper = new MenuPopupHelper(activity.context, (MenuBuilder) menu.getMenu(), view);
        helper.setForceShowIcon(true);
        helper.show();
    }

    // fill all views with the given weather
    static void updateWeatherViews(DetailActivity activity, SolarState weather) {
        // Runs first, so the layout and error text follow the current flags even when the method
        // returns early below.
        activity.updateVisibility();
        if (activity.hasWeatherData) {
            // With data but no known location the old texts stay in place.
            if (!activity.hasLocation) {
                return;
            }
            // The first call builds the adapters and assigns timeFormatter and serverClock, which
            // the lines below dereference.
            if (firstDailyUpdate) {
                activity.setDailySummary(false);
            }
            if (WallpaperConfig.idle) {
                activity.resetBackgroundAlpha();
            }
            // Prompts wait until the wallpaper scene has settled. The tutorial needs it unseen, at
            // least one earlier launch, and withinWindow reporting that now is not within 7000 ms
            // of createdTime; otherwise the rating dialog may show after more than 6 launches.
            // Example: launchCount 8 with the tutorial already shown skips to the rating branch.
            if (!WallpaperConfig.firstFrame && !WallpaperConfig.sceneSwitched) {
                if (!WallpaperConfig.tutorialShown && activity.launchCount > 0
                        && !WallpaperUtils.withinWindow(activity.createdTime, System.currentTimeMillis(), 7000L)) {
                    Intent intent = new Intent(activity.context, TutorialActivity.class);
                    activity.context.startActivity(intent);
                    WallpaperConfig.tutorialShown = true;
                } else if (!activity.rateShown && activity.launchCount > 6) {
                    WeatherUtils.showRateDialog(activity.context);
                    activity.rateShown = true;
                }
            }
            // Formatted through the forecast's TimeZoneDirector with the day pattern chosen by the
            // 24-hour flag.
            activity.timeTextView.setText(activity.timeFormatter.formatTime(weather.timestamp,
                    WallpaperConfig.use24HourFormat ? activity.timeFormatH24Day : activity.timeFormatH12Day));
            activity.locationTextView.setText(activity.locationName);
            activity.tempTextView.setText(WeatherUtils.formatTemperature(weather.temperature, false, false));
            activity.tempFeelsLikeTextView.setText(String.format(activity.context.getString(R.string.feels_like),
                    WeatherUtils.formatTemperature(weather.feelsLike, false, false)));
            // The icon drawable is looked up by name at run time, built from "wi" and the code
            // from WeatherUtils.getIconCode.
            activity.weatherImageView.setImageResource(activity.context.getResources()
                    .getIdentifier("wi" + WeatherUtils.getIconCode(weather), "drawable",
                            activity.context.getPackageName()));
            // A non-empty label from the source wins; otherwise the string resource named after
            // stateValue is looked up, and setText receives its resource id.
            if (weather.label != null && !weather.label.equals("")) {
                activity.weatherDescrTextView.setText(weather.label);
            } else {
                activity.weatherDescrTextView.setText(activity.context.getResources()
                        .getIdentifier("weather_description_" + weather.stateValue, "string",
                                activity.context.getPackageName()));
            }
            activity.windTextView.setText(WeatherUtils.formatWindSpeed(weather.windSpeed, activity.context));
            activity.windDirectionTextView.setText(WeatherUtils.getWindDirectionName(weather.windBearing, activity.context));
            activity.pressureTextView.setText(WeatherUtils.formatPressure(weather.pressure, activity.context));
            activity.pressureTextView2.setText(WeatherUtils.formatPressure(weather.pressure, activity.context));
            activity.humidityTextView.setText(WeatherUtils.formatPercent(weather.humidity, true));
            activity.precipProbabilityTextView.setText(WeatherUtils.formatPercent(weather.precipitationTrend, true));
            // Rounded and given a degree sign, e.g. sunProgress 23.6 shows "24°".
            activity.sunAngleTextView.setText(Math.round(weather.sunProgress) + "\u00b0");
            activity.sunriseTextView.setText(activity.timeFormatter.formatTime(weather.sunStartTime,
                    WallpaperConfig.use24HourFormat ? activity.timeFormatH24 : activity.timeFormatH12));
            activity.sunsetTextView.setText(activity.timeFormatter.formatTime(weather.sunEndTime,
                    WallpaperConfig.use24HourFormat ? activity.timeFormatH24 : activity.timeFormatH12));
            // Moon illumination text is derived from the sunOffset field.
            activity.moonTextView.setText(WeatherUtils.formatMoonIllumination(weather.sunOffset));
            activity.fogTextView.setText(WeatherUtils.formatPercent(weather.fog, true));
            activity.cloudTextView.setText(WeatherUtils.formatPercent(weather.cloudCover, true));
            activity.weatherSourceTextView.setText(WeatherUtils.getProviderText(weather.sourceId, activity.context));
            // Overwrites the value setDailySummary took from the forecast manager with this
            // snapshot's sourceId.
            activity.weatherType = weather.sourceId;
            // The "updated" label followed by updatedTime, formatted by formatTimeInZone with the
            // short pattern and the flag set to true.
            activity.updatedTextView.setText(new StringBuilder()
                    .append(activity.getString(R.string.updated)).append(" ")
                    .append(activity.timeFormatter.formatTimeInZone(activity.updatedTime,
                            WallpaperConfig.use24HourFormat ? activity.timeFormatH24 : activity.timeFormatH12,
                            true)).toString());
            // Hourly refresh is skipped while the server clock is syncing or before any adapter
            // exists.
            if (!activity.serverClock.isSyncing() && activity.hourlyAdapter != null) {
                activity.hourlyAdapter.refresh();
            }
        }
    }

    /**
     * Static entry point so helper classes can reach the private setDailySummary.
     */
    static void updateDailySummary(DetailActivity activity, boolean viewReset) {
        activity.setDailySummary(viewReset);
    }

    // update daily weather forecast
    private void setDailySummary(boolean viewReset) {
        // A hash of the forecast entries lets unchanged data skip the adapter rebuild.
        int newHash = weatherService.getForecastManager().getEntriesHash();

        // new data hash does not match the current
        // or this is the first run
        if (firstDailyUpdate || !viewReset || lastDataHash != newHash || lastDataHash == 0) {
            Log.d(logTag, "setDailySummary... new hash = " + newHash);

            // get the service clock
            serverClock = weatherService.getTimeSource();

            // time formatter of the current forecast
            timeFormatter = weatherService.getForecastManager().getTimeZoneDirector();

            hourlyAdapter = new HourlyAdapter(
                    context,
                    weatherService.getForecastManager(),
                    serverClock);

            hourlyListView.setAdapter(hourlyAdapter);
            // Restores the hourly position from scrollOffset, which onStop resets to 0.
            hourlyLayoutManager.scrollToPositionWithOffset(0, -scrollOffset);

            dailyAdapter = new DailyAdapter(
                    context,
                    weatherService.getForecastManager(),
                    serverClock,
                    isWideLayout(),
                    WeatherUtils.getScreenWidthDp(context));

            dailyListView.setAdapter(dailyAdapter);

            // Stored only after a rebuild; the static flag is cleared for every instance.
            lastDataHash = newHash;
            firstDailyUpdate = false;
        } else {
            // same data as already shown
            Log.d(logTag, "setDailySummary... hash is coincides");
        }

        // update location name
        locationName = weatherService.getForecastManager().locationName;

        // time of the last weather update
        updatedTime = weatherService.getForecastManager().updateTime;

        // Drives the visibility of most layouts in updateVisibility.
        hasWeatherData = !weatherService.getForecastManager().isEmpty;

        // is a location known?
        hasLocation = weatherService.getUpdater().hasLocation;

        weatherType = weatherService.getForecastManager().weatherSource;

        // Called on every pass, unlike the idle-guarded call in updateWeatherViews.
        resetBackgroundAlpha();

        // these items are only shown for current and history data
        boolean useSummaryView = (
                weatherType == WeatherSource.SOURCE_DARK_SKY ||
                weatherType == WeatherSource.SOURCE_WEATHER_UNDERGROUND
        );

        tempFeelsLikeTextView.setVisibility(useSummaryView? View.VISIBLE : View.INVISIBLE);
        precipLayout.setVisibility(useSummaryView? View.VISIBLE : View.GONE);
        pressureLayout.setVisibility(useSummaryView? View.VISIBLE: View.GONE);
        pressureLayout2.setVisibility(useSummaryView? View.GONE : View.VISIBLE);
    }

    final void updateVisibility() {
        // The detail layout stays hidden while the wallpaper scene switches, before its first
        // frame, or while the service is not bound.
        boolean hide = WallpaperConfig.sceneSwitched || WallpaperConfig.firstFrame || !bound;

        // The slide-in runs only on a change from hidden to shown, so repeated calls while visible
        // do not restart it.
        if (detailLayout.getVisibility() != View.VISIBLE && !hide) {
            Animation slide_in_top = AnimationUtils.loadAnimation(this, R.anim.start_animation);
            detailLayout.startAnimation(slide_in_top);

            if (bound && weatherService.getForecastManager().isDownloading) {
                // show the refreshing progress bar when starting if app is still updating weather
                swipeRefresh.setRefreshing(true);
            }
        }

        detailLayout.setVisibility(hide? View.GONE : View.VISIBLE);

        // Hiding stops the spinner so it is not left running on a hidden layout.
        if (hide) {
            // force stop refreshing when hiding
            swipeRefresh.setRefreshing(false);
        }

        // INVISIBLE keeps the space so the layout does not jump when data arrives. The location
        // row needs either data or a location, while the data and daily views need data.
        locationLayout.setVisibility(hasWeatherData || hasLocation ? View.VISIBLE : View.INVISIBLE);
        weatherDataLayout.setVisibility(hasWeatherData ? View.VISIBLE : View.INVISIBLE);

        dailyListView.setVisibility(hasWeatherData ? View.VISIBLE : View.INVISIBLE);
        dailyBottomLine.setVisibility(hasWeatherData ? View.VISIBLE : View.INVISIBLE);

        // Error priority when bound: no location, then (with data) no error text is set, then
        // downloading, then no internet.
        if (!bound || (hasWeatherData && hasLocation)) {
            // not bound, or weather data and a location are both available: no error
            errorTextView.setVisibility(View.GONE);
            return;
        }

        // Made visible first, so each branch below only needs to set the text, e.g. bound with
        // data but no location shows the gps_disabled text.
        errorTextView.setVisibility(View.VISIBLE);

        if (!hasLocation) {
            // service is bound, no location is known
            errorTextView.setText(getString(R.string.gps_disabled));
            return;
        }

        if (hasWeatherData) {
            // service is bound, weather data exists
            return;
        }

        // service is bound, no weather data, a location is known
        if (weatherService.getForecastManager().isDownloading) {
            // downloading
            errorTextView.setText(getString(R.string.downloading));
        } else {
            // no internet
            errorTextView.setText(getString(R.string.weather_description_0_internet));
        }
    }

    final void registerWeatherListener() {
        weatherService.setListener(this);
    }

    // forward the status to the main thread handler
    @Override
    public final void onStatusChanged(int status) {
        // Sends what 0 with the status boxed as the message object; DetailWeatherHandler handles
        // it on the main thread.
        mainHandler.obtainMessage(0, status).sendToTarget();
    }

    /**
     * libGDX fragment callback; nothing happens on exit.
     */
    @Override
    public void exit() {
    }

    // detail forecast callback
    @Override
    public final void onWeatherUpdated(SolarState currentData) {
        // copy the new data and refresh the views on the UI thread
        currentWeather.copyAll(currentData);
        Runnable r = new DetailRefreshRunnable(this);
        runOnUiThread(r);
    }

    private void setupDailyList() {
        boolean wideLayout = isWideLayout();
        // Where isWideLayout reports true the daily list runs vertically, otherwise horizontally.
        dailyLayoutManager = wideLayout ?
                new DetailVerticalLayoutManager(this, this, LinearLayout.VERTICAL, false) :
                new DetailHorizontalLayoutManager(this, this, LinearLayout.HORIZONTAL, false);

        dailyListView.setLayoutManager(dailyLayoutManager);
        dailyListView.setHasFixedSize(true);

        // recreate the adapter for the new layout
        if (bound) {
            dailyAdapter = new DailyAdapter(
                    context,
                    weatherService.getForecastManager(),
                    serverClock,
                    wideLayout,
                    WeatherUtils.getScreenWidthDp(context));
            dailyListView.setAdapter(dailyAdapter);
        }
    }

    /**
     * In landscape, true when the screen is under 450 dp tall. In portrait, true unless the width
     * exceeds 800 dp and the height exceeds 450 dp. Example: a 411 by 731 dp portrait phone gives
     * true, and a landscape screen 800 dp tall gives false.
     */
    private boolean isWideLayout() {
        int screenOrientation = getResources().getConfiguration().orientation;
        boolean isPortrait = screenOrientation == Configuration.ORIENTATION_PORTRAIT;
        if (!isPortrait) {
            // landscape mode
            float dpHeight = WeatherUtils.getScreenHeightDp(context);
            return dpHeight < 450;
        }
        // portrait mode
        return !(WeatherUtils.getScreenWidthDp(context) > 800) ||
                !(WeatherUtils.getScreenHeightDp(context) > 450);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reruns the list setup so the daily list matches the new orientation and size.
        setupDailyList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The negation of the condition at the check below: the window keeps showing the wallpaper
        // only when opened from the live wallpaper without lost focus. This is set before
        // super.onCreate and setContentView.
        if (!WallpaperConfig.needsRedraw || WallpaperConfig.focusLost) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        context = this;

        WallpaperConfig.launchingDetail = false;

        analytics = FirebaseAnalytics.getInstance(context);

        // current weather being shown
        currentWeather = new SolarState(0L, 0, 0L);

        if (WallpaperConfig.needsRedraw && !WallpaperConfig.focusLost) {
            // opened from the live wallpaper
            openedAsApp = false;
        } else {
            // opened as an app: show the wallpaper in a fragment
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_framelayout, new WallpaperFragment())
                    .commit();
            openedAsApp = true;
        }

        // analytics
        Bundle b1 = new Bundle();
        if (openedAsApp) {
            analytics.logEvent("open_detail_activity_as_app", b1);
        } else {
            analytics.logEvent("open_detail_activity_as_lwp", b1);
        }

        if (!WallpaperConfig.rsaCheckEnabled) {
            WeatherUtils.showNotLicensedDialog(context);
        }

        // check launch count
        launchCount = SettingsHelper.incrementLaunchCount(context);
        analytics.setUserProperty("launchCount", "" + SettingsHelper.getLaunchCount(context));
        float ms = SettingsHelper.getMillisSinceInstall(context);
        // Milliseconds to hours, truncated by the int cast below, e.g. 9000000 ms gives 2.5 and is
        // reported as 2.
        float hours = ms / 3600000;
        analytics.setUserProperty("timeOfUse", "" + (int) hours);

        // service info
        serviceIntent = new Intent(this, Bastion7Service.class);
        // Routes connection events to this activity.
        serviceConnection = new DetailServiceConnection(this);

        WeatherUtils.checkPlayServices(this);

        detailLayout = (RelativeLayout) findViewById(R.id.detailLayout);

        precipLayout = (LinearLayout) findViewById(R.id.precipLayout);
        pressureLayout = (LinearLayout) findViewById(R.id.pressureLayout);
        pressureLayout2 = (LinearLayout) findViewById(R.id.pressureLayout2);
        locationLayout = (LinearLayout) findViewById(R.id.locationLayout);
        weatherDataLayout = (LinearLayout) findViewById(R.id.weatherDataLayout);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(this);
        // Pull distance of 350 px before a refresh starts; the spinner moves from -50 to 60 px
        // with scaling.
        swipeRefresh.setDistanceToTriggerSync(350);
        swipeRefresh.setProgressViewOffset(true, -50, 60);

        swipeRefresh.setColorSchemeResources(
                R.color.red_swipe, R.color.blue_swipe,
                R.color.green_swipe, R.color.orange_swipe);

        backgroundImageView = (ImageView) findViewById(R.id.backgroundIv);

        locationTextView = (TextView) findViewById(R.id.locationTextView);
        timeTextView = (TextView) findViewById(R.id.timeTextView);
        tempTextView = (TextView) findViewById(R.id.tempTextView);
        tempFeelsLikeTextView = (TextView) findViewById(R.id.tempFeelsLikeTextView);
        weatherDescrTextView = (TextView) findViewById(R.id.weatherDescrTextView);
        humidityTextView = (TextView) findViewById(R.id.humidityTextView);
        windTextView = (TextView) findViewById(R.id.windTextView);
        windDirectionTextView = (TextView) findViewById(R.id.windDirectionTextView);

        precipProbabilityTextView = (TextView) findViewById(R.id.probabilityPrecipitationTextView);

        sunAngleTextView = (TextView) findViewById(R.id.sunAngleTextView);
        sunriseTextView = (TextView) findViewById(R.id.sunriseTextView);
        sunsetTextView = (TextView) findViewById(R.id.sunsetTextView);
        moonTextView = (TextView) findViewById(R.id.moonTextView);
        pressureTextView = (TextView) findViewById(R.id.pressureTextView);
        pressureTextView2 = (TextView) findViewById(R.id.pressureTextView2);
        fogTextView = (TextView) findViewById(R.id.fogTextView);
        cloudTextView = (TextView) findViewById(R.id.cloudTextView);

        weatherSourceTextView = (TextView) findViewById(R.id.weatherSourceTextView);
        weatherImageView = (ImageView) findViewById(R.id.weatherImageView);
        errorTextView = (TextView) findViewById(R.id.errorTextView);
        updatedTextView = (TextView) findViewById(R.id.updatedTextView);

        dailyBottomLine = findViewById(R.id.dailyBottomLine);

        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        // Fade animations used when the flipper changes children.
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fadeout));
        viewFlipper.setOnClickListener(new DetailFlipperClickListener(this));

        menuButton = (ImageButton) findViewById(R.id.menuButton);

        hourlyListView = (RecyclerView) findViewById(R.id.hourlyListView);
        hourlyLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        hourlyListView.setLayoutManager(hourlyLayoutManager);
        // DetailScrollListener watches the hourly strip.
        hourlyListView.addOnScrollListener(new DetailScrollListener(this));

        dailyListView = (RecyclerView) findViewById(R.id.dailyListView);
        setupDailyList();
        ((SimpleItemAnimator) dailyListView.getItemAnimator()).setSupportsChangeAnimations(false);
        dailyListView.setItemAnimator(null);

        weatherSourceTextView.setOnClickListener(new DetailOpenLinkClickListener(this));
        errorTextView.setOnClickListener(new DetailLocationClickListener(this));
        locationLayout.setOnClickListener(new DetailSearchClickListener(this));
        menuButton.setOnClickListener(new DetailMenuClickListener(this));

        // creation time
        createdTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No callbacks arrive while paused; onResume attaches the listener again.
        if (bound) {
            weatherService.setListener(null);
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh asks the service to start a new data fetch.
        weatherService.startDataThread();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Attaches again only if still bound; updateVisibility runs either way and hides the
        // layout when unbound.
        if (bound) {
            registerWeatherListener();
        }

        // update the layout visibility
        updateVisibility();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // BIND_AUTO_CREATE starts the service if needed; the connection callback arrives later,
        // asynchronously.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Global flag that is true only between onStart and onStop.
        WallpaperConfig.detailVisible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        WallpaperConfig.detailVisible = false;

        // reset scroll position when not visible on screen
        scrollOffset = 0;
        if (hourlyLayoutManager != null) {
            hourlyListView.smoothScrollToPosition(0);
        }

        // The listener is cleared whenever a service reference exists, even if bound is already
        // false.
        if (weatherService != null) {
            weatherService.setListener(null);
        }

        // Unbinds only while bound, since unbinding a connection that is not bound throws
        // IllegalArgumentException.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

}
