/*
 * Background service that keeps weather state current for the wallpaper, five home-screen widget
 * providers and an ongoing notification. onCreate wires the license manager, server clock,
 * location director and weather director, then starts a loop thread that repeatedly calls
 * updateWidgetsAndNotifications. Callers pull a per-frame state from updateCurrentWeather, which
 * refills on demand or when the last refill falls outside a 5000 ms window, and blends between two
 * states during a transition. Attaching or detaching a ServiceListener through setListener
 * schedules such a transition. Other threads wake the loop early by interrupting updateThread, and
 * running and keyguardLocked are flags shared with the loop and the screen receiver.
 */
package ru.dorveto.livewallpapers.Service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.util.Date;

import ru.dorveto.livewallpapers.Service.time.ServerClock;
import ru.dorveto.livewallpapers.Service.location.LocationDirector;
import ru.dorveto.livewallpapers.Service.location.PositionListener;
import ru.dorveto.livewallpapers.Service.weather.WeatherSource;
import ru.dorveto.livewallpapers.Settings.SettingsHelper;
import ru.dorveto.livewallpapers.UI.Activity.DetailActivity;
import ru.dorveto.livewallpapers.UI.WeatherUtils;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.Widgets.DetailWidget;
import ru.dorveto.livewallpapers.Widgets.DetailWidget2;
import ru.dorveto.livewallpapers.Widgets.DetailWidget3;
import ru.dorveto.livewallpapers.Widgets.DetailWidget4;
import ru.dorveto.livewallpapers.Widgets.DetailWidget5;
import ru.dorveto.livewallpapers.Widgets.NotificationConfigActivity;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.weatherlwp.pro.R;

/**
 * Preference changes reload settings, position fixes go to the weather director, and status
 * changes force a refill and may wake the loop.
 */
public class Bastion7Service extends Service  implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        PositionListener,
        WeatherStatusListener {

    String logTag = "BS7 Bastion7Service";

    PendingIntent contentIntent;

    /**
     * Set true by the loop's run method when it starts and false when it ends or in onDestroy;
     * most interrupt calls on updateThread are gated on it.
     */
    boolean running = false;
    Context appContext;
    RemoteViews notificationViews;
    NotificationCompat.Builder notificationBuilder;
    String notificationId = "bs7_notification_id01";
    /**
     * Records whether notification 101 is posted; the loop compares it with
     * WallpaperConfig.useNotification, so turning notifications off still leads to a full pass
     * that cancels it.
     */
    boolean notificationShown;
    NotificationManager notificationManager;
    /**
     * The loop thread; interrupting it cuts its sleep short and forces an immediate pass.
     */
    Thread updateThread;

    private FirebaseAnalytics analytics;

    /**
     * fromWeather and toWeather are the endpoints of a transition. pendingWeather is the state
     * handed out by updateCurrentWeather and reused on every call, while currentWeather is a
     * separate state for widgets and the notification.
     */
    private SolarState fromWeather = new SolarState(0L, 0, 0L);
    private SolarState toWeather = new SolarState(0L, 0, 0L);
    private SolarState pendingWeather;
    SolarState currentWeather;
    /**
     * The transition window is measured in wall-clock milliseconds; 2000 is only the initial
     * length, and scheduleTransition overwrites it.
     */
    private long animationStart;
    private long transitionLength = 2000L;

    // *****************  Bind Binder callback ********************
    private ServiceBinder binder = new ServiceBinder(this);
    /**
     * Every bind gets the same binder, whose getService returns this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    // *********************************************************

    // **********************  service listener ************************
    ServiceListener listener;
    public final void setListener(ServiceListener value) {
        // Attaching a listener when none was set starts a 500 ms transition toward a plain fill;
        // clearing it starts a 2000 ms transition back to the wallpaper look. Swapping one
        // listener for another, or any change while needsRedraw is false, animates nothing.
        if (listener == null && value != null && WallpaperConfig.needsRedraw) {
            scheduleTransition(500L, false);
        } else if (listener != null && value == null && WallpaperConfig.needsRedraw){
            scheduleTransition(2000L, true);
        }

        listener = value;
        // Whatever the change, the clock is reset and pendingRefresh makes the next
        // updateCurrentWeather call refill instead of reusing the previous contents.
        timeSource.reset();
        pendingRefresh = true;
    }
    // *************************************************************

    // **************** Screen State Broadcast Receiver *******************

    boolean keyguardLocked;
    /**
     * Registered in onCreate and unregistered in onDestroy; it sets keyguardLocked on screen off
     * and clears it on screen on.
     */
    private BroadcastReceiver screenReceiver;

    // ****************************************************************

    public final void startDataThread() {
        // One-shot thread that locates, downloads the forecast and then wakes the loop; it is
        // separate from updateThread.
        Thread thread = new UpdateThread(Bastion7Service.this);
        thread.start();
    }

    public final ServerClock getTimeSource() {
        return timeSource;
    }

    public final LicenseManager getDataManager() {
        return dataManager;
    }

    public final LocationDirector getUpdater() {
        return updater;
    }

    public final WeatherStateDirector getForecastManager() {
        return forecastManager;
    }

    public final SolarState getCurrentWeather() {
        return currentWeather;
    }

    /**
     * Created in onCreate; the getters above return null if called before that.
     */
    private LicenseManager dataManager;
    ServerClock timeSource;
    LocationDirector updater;
    WeatherStateDirector forecastManager;

    /**
     * Opens the notification settings from the notification button and starts
     * the service after boot.
     */

    public static class Bastion7ServiceReceiver extends BroadcastReceiver{

        /**
         * Handles two actions: the notification's settings button and boot completion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // A null intent or action is ignored, so the comparisons below never see null.
            if(intent == null || intent.getAction() == null) return;

            final String action = intent.getAction();

            if(action.equalsIgnoreCase("ACTION_NOTIFICATION_SETTINGS")){

                //Close the notification shade menu
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

                //Start ConfigActivity
                Intent notificationConfigActivityIntent = new Intent(context, NotificationConfigActivity.class);
                // NEW_TASK is needed because the activity is started from a receiver context, not
                // from an activity.
                notificationConfigActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(notificationConfigActivityIntent);
            }
            else if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
                try {
                    // A failure to start the service is reported to Firebase Crash and printed
                    // instead of escaping the receiver.
                    context.startService(new Intent(context, Bastion7Service.class));
                } catch (Exception e) {
                    FirebaseCrash.report(e);
                    e.printStackTrace();
                }
            }
        }
    }

    // *********************************************************************
    //                          Service Lifecycle

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();

        analytics = FirebaseAnalytics.getInstance(appContext);

        // Both wallpaper entry points set this same path, so it is filled whichever component
        // starts first.
        WallpaperConfig.wallpaperKey = getFilesDir().getAbsolutePath();

        // Both states must exist before the loop thread and updateCurrentWeather use them; they
        // start zeroed.
        currentWeather = new SolarState(0L, 0, 0L);
        pendingWeather = new SolarState(0L, 0, 0L);

        // Seeds keyguardLocked from the current lock state; afterward ScreenStateReceiver treats
        // screen off as locked and screen on as unlocked.
        keyguardLocked = ((KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();

        //Screen state broadcast
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenStateReceiver(this);
        registerReceiver(screenReceiver, screenStateFilter);

        notificationShown = false;

        // From here on, preference changes go to onSharedPreferenceChanged; the next line loads
        // settings once at startup.
        PreferenceManager.getDefaultSharedPreferences(appContext).registerOnSharedPreferenceChangeListener(this);

        SettingsHelper.loadSettings(null, "", appContext, analytics);

        dataManager = new LicenseManager(appContext);
        timeSource = new ServerClock(appContext);
        // The weather director takes the location director, the clock and this service, so those
        // are created first.
        updater = new LocationDirector(appContext, this);
        forecastManager = new WeatherStateDirector(appContext, updater, timeSource, this);

        // The loop starts last because its first pass calls updateWidgetsAndNotifications, which
        // needs timeSource and forecastManager.
        startUpdateThread();

        Log.d(logTag, "Bastion7Service onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Setting visible makes the loop's next pass a full one; a running loop is woken right
        // away below.
        WallpaperConfig.visible = true;

        if (running && updateThread != null) {
            updateThread.interrupt();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // Undoes the registration made in onCreate.
        unregisterReceiver(screenReceiver);

        super.onDestroy();
        // The loop is not interrupted here; it leaves its while loop the next time it checks the
        // flag after waking.
        running  = false;

        // Detaches the service from the five widget providers that updateWidgets attached it to.
        DetailWidget.setService(null);
        DetailWidget2.setService(null);
        DetailWidget3.setService(null);
        DetailWidget4.setService(null);
        DetailWidget5.setService(null);

        Log.d(logTag, "Bastion7Service onDestroy");
    }

    //                              End Service Lifecycle
    // *****************************************************************************

    private boolean needsRefresh = true;
    /**
     * Forces a refill on the next updateCurrentWeather call; it is set by setListener, by
     * onStatusChanged and when a transition ends. The needsRefresh field above copies firstFrame
     * at the end of each call, so the first call after firstFrame turns false also refills.
     */
    private boolean pendingRefresh = true;
    /**
     * Wall-clock time of the last refill in updateCurrentWeather, which anchors the 5000 ms
     * window.
     */
    private long lastUpdateTime;
    /**
     * True from scheduleTransition until the window passes or the clock jumps while a listener is
     * attached.
     */
    public boolean animating = false;

    /**
     * If there isn't already a worker thread running, create one and start it.
     */

    final void startUpdateThread() {
        // A new loop is started only while running is false; any leftover thread reference is
        // interrupted and dropped first.
        if (!running) {
            if (updateThread != null) {
                updateThread.interrupt();
                updateThread = null;
            }
            updateThread = new Thread(updateRunnable);
            updateThread.start();
        }
    }

    /**
     * The same Runnable backs every loop thread that startUpdateThread creates.
     */
    private Runnable updateRunnable = new MinutelyUpdater(this);

    /**
     * Returns the weather state to render, refreshing it or advancing a running
     * transition when needed.
     */

    public final SolarState updateCurrentWeather() {

        // Marked disabled until a refill or blend below enables it, so a call that does neither
        // returns a disabled state.
        pendingWeather.enabled = false;

        // Called on every frame; the license gate checked below decides between user adjustments
        // and wallpaper defaults.
        dataManager.checkLicenseIfDue();

        timeSource.update();
        // A zero corrected time means there is no usable time yet, and it forces a refill in the
        // check below.
        pendingWeather.timestamp = timeSource.getCorrectedTime();

        // Refills when the portrait flag is set, the clock is syncing, pendingRefresh is set,
        // firstFrame has just turned false (needsRefresh still holds the earlier true), the last
        // refill falls outside the 5000 ms window, or there is no time yet. Otherwise only the
        // timestamp changes.
        if (WallpaperConfig.portrait || timeSource.isSyncing() || pendingRefresh
                || !WallpaperConfig.firstFrame && needsRefresh
                || !WallpaperUtils.withinWindow(lastUpdateTime, System.currentTimeMillis(), 5000L)
                || pendingWeather.timestamp == 0L) {
            // The flags that triggered the refill are cleared first, and lastUpdateTime restarts
            // the 5000 ms window.
            WallpaperConfig.portrait = false;
            lastUpdateTime = System.currentTimeMillis();
            pendingRefresh = false;
            applyWeather(pendingWeather, false);
            pendingWeather.enabled = true;
            // With a listener attached, the plain fill is reported to it. Without one, the state
            // is shaped for the wallpaper: user adjustments when rsaCheckEnabled is set and the
            // license gate is ready, wallpaper defaults otherwise.
            if (listener != null) {
                listener.onWeatherUpdated(pendingWeather);
            }
            if (listener == null) {
                if (WallpaperConfig.rsaCheckEnabled && dataManager.getLicenseGate().isReady()) {
                    forecastManager.applyUserAdjustments(pendingWeather);
                } else {
                    forecastManager.applyWallpaperDefaults(pendingWeather, dataManager.getLicenseGate());
                }
                pendingWeather.enabled = true;
            }
        }

        // The transition ends once the current time leaves the window, or when the clock is
        // syncing with an offset change above 1000 ms while a listener is attached; ending sets
        // pendingRefresh so the next call refills.
        if (animating) {
            long currentTime = System.currentTimeMillis();
            if (!WallpaperUtils.withinWindow(currentTime, animationStart + transitionLength, transitionLength)
                    || (timeSource.isSyncing() && Math.abs(timeSource.getOffsetDelta()) > 1000L && listener != null)) {
                animating = false;
                pendingRefresh = true;
            } else {
                // Time is mapped onto 0..1 across the window and then eased with a cosine; for
                // example, 1000 ms into a 2000 ms transition maps to 0.5 before easing.
                float mix    = WallpaperUtils.cosineInterpolate(0.0f, 1.0f, WallpaperUtils.mapRangeTime(0.0f, 1.0f, System.currentTimeMillis(),
                        animationStart, animationStart + transitionLength));
                // The timestamp moves between the endpoints by the eased mix; endpoints 2000 ms
                // apart at mix 0.5 give from plus 1000 ms.
                pendingWeather.timestamp = fromWeather.timestamp + (long) ((toWeather.timestamp - fromWeather.timestamp) * mix);

                pendingWeather.blend(fromWeather, toWeather, mix);
                // The sun state is interpolated with the director's coordinates, while dayMode is
                // not blended and is taken from the target.
                forecastManager.getSunCalculator().interpolate(pendingWeather, fromWeather, toWeather, mix, forecastManager.latitude, forecastManager.longitude);

                pendingWeather.dayMode = toWeather.dayMode;
                pendingWeather.enabled = true;
            }
        }

        // Stores this call's firstFrame for the refill check on the next call.
        needsRefresh = WallpaperConfig.firstFrame;

        // While visible and the loop is running, each call wakes the loop so a full pass follows.
        if (WallpaperConfig.visible && running) {
            updateThread.interrupt();
        }

        // Returns the shared pendingWeather instance, which the next call overwrites.
        return pendingWeather;
    }

    @Override
    public final void onPosition(float latitude, float longitude, String placeName, boolean firstUpdate) {
        // Only the coordinates are passed on; placeName and firstUpdate are not used here.
        forecastManager.markLocationChanged(latitude, longitude);
    }

    @Override
    public final void onStatusChanged(int statusCode) {
        // Any status change forces a refill and is forwarded to an attached listener.
        pendingRefresh = true;
        if (listener != null) {
            listener.onStatusChanged(statusCode);
        }

        if (statusCode == WeatherSource.STATUS_TIME_ZONE_CHANGED || statusCode == 0) {
            lastNotifyTime = 0L; // forces an immediate full widget update
            if (running) {
                updateThread.interrupt();
            }
        }
    }

    /**
     * Time of the last full widget-and-notification pass; the loop compares it with
     * pollIntervalMs.
     */
    long lastNotifyTime = 0L;

    private void applyWeather(SolarState weather, boolean fullUpdate) {
        // Synchronized on the service so fills from the loop thread and from updateCurrentWeather
        // or scheduleTransition never overlap.
        synchronized (this) {
            // The location is refreshed before the fill so the fill uses the latest position.
            updater.refreshLocation();
            forecastManager.fillWeather(weather, fullUpdate);
        }
    }

    /**
     *
     * Starts a smooth transition of the wallpaper weather when the detailed UI
     * listener is attached or removed.
     *
     * @param length - transition length in milliseconds
     * @param listenerRemoved - true when the listener is removed
     */

    private void scheduleTransition(long length, boolean listenerRemoved) {

        animationStart = System.currentTimeMillis();
        transitionLength = length;

        // The transition starts from whatever pendingWeather last held, so the first blended frame
        // matches the previous one.
        fromWeather.copyAll(pendingWeather);

        // The target is filled for the moment the transition ends; when a listener attaches, that
        // is clock time plus 500 ms.
        toWeather.timestamp = timeSource.getCurrentTime() + transitionLength;
        // Removing the listener targets the wallpaper look: defaults alone while the license gate
        // isn't ready, otherwise a fill plus user adjustments. Attaching targets a plain fill,
        // which matches what the listener receives.
        if (listenerRemoved) {
            if (!dataManager.getLicenseGate().isReady()) {
                forecastManager.applyWallpaperDefaults(toWeather, dataManager.getLicenseGate());
            } else {
                applyWeather(toWeather, false);
                forecastManager.applyUserAdjustments(toWeather);
            }
        } else {
            applyWeather(toWeather, false);
        }

        // Set last, after both endpoints are ready.
        animating = true;
    }

    /**
     *
     * Asks all widgets of the given provider class to redraw themselves.
     *
     */

    private static void sendWidgetUpdate(Context context, Class<?> widget) {
        // An explicit intent to the provider class, so only that provider receives this update
        // broadcast.
        Intent intent = new Intent(context.getApplicationContext(), widget);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager man = AppWidgetManager.getInstance(context);
        int[] ids = man.getAppWidgetIds(new ComponentName(context, widget));

        // On API 11 and later, collection views in these widgets also get a data-changed notice
        // for the list id.
        if (Build.VERSION.SDK_INT >= 11) {
            man.notifyAppWidgetViewDataChanged(ids, android.R.id.list);
        }

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    private void updateWidgets(boolean notifyUpdate) {

        // Each provider is given this service before its update broadcast is sent.
        DetailWidget.setService(this);
        DetailWidget2.setService(this);
        DetailWidget3.setService(this);
        DetailWidget4.setService(this);
        DetailWidget5.setService(this);

        // Full passes update all five providers; cheap passes update only DetailWidget2 and
        // DetailWidget3.
        if (notifyUpdate) {
            sendWidgetUpdate(appContext, DetailWidget.class);
            sendWidgetUpdate(appContext, DetailWidget2.class);
            sendWidgetUpdate(appContext, DetailWidget3.class);
            sendWidgetUpdate(appContext, DetailWidget4.class);
            sendWidgetUpdate(appContext, DetailWidget5.class);
        } else {
            sendWidgetUpdate(appContext, DetailWidget2.class);
            sendWidgetUpdate(appContext, DetailWidget3.class);
        }

        // Clearing visible lets the following loop passes be cheap until something sets visible
        // again.
        WallpaperConfig.visible = false;
    }

    /**
     * Returns false without touching the views when the director has no data or notifications are
     * off; the caller then skips posting or cancels.
     */
    private boolean updateNotificationViews(SolarState weather2) {

        if (!forecastManager.isEmpty && WallpaperConfig.useNotification) {

            // The icon drawable is looked up by the name "wi" plus the icon code.
            notificationViews.setImageViewResource(R.id.image, appContext.getResources().getIdentifier("wi" + WeatherUtils.getIconCode(weather2), "drawable", appContext.getPackageName()));
            notificationViews.setTextViewText(R.id.tempTV, WeatherUtils.formatTemperature(weather2.temperature, false, true));
            // For the two named sources, the location line shows precipitation probability instead
            // of the place name; the wind line is the same in both branches.
            if (weather2.sourceId != WeatherSource.SOURCE_DARK_SKY && weather2.sourceId != WeatherSource.SOURCE_WEATHER_UNDERGROUND) {
                //windSpeed notification
                notificationViews.setTextViewText(R.id.windTv, getString(R.string.wind) + " " + WeatherUtils.formatWindSpeed(weather2.windSpeed, appContext) +
                        ", " + WeatherUtils.getWindDirectionName(weather2.windBearing, appContext));
                //Location name
                notificationViews.setTextViewText(R.id.locationTV, forecastManager.locationName);
            } else {
                notificationViews.setTextViewText(R.id.windTv, getString(R.string.wind) + " " + WeatherUtils.formatWindSpeed(weather2.windSpeed, appContext) +
                        ", " + WeatherUtils.getWindDirectionName(weather2.windBearing, appContext));
                notificationViews.setTextViewText(R.id.locationTV, getString(R.string.probability_of_precipitation) + " " + WeatherUtils.formatPercent(weather2.precipitationTrend, true));
            }
            int textColor;
            // Above 0.5 the background is dark, so text is light and the icon is tinted white; for
            // example, 0.8 gives grey 51 below, which is dark.
            if (WallpaperConfig.notificationBackground > 0.5f) {
                textColor = getResources().getColor(R.color.notification_light);
                notificationViews.setInt(R.id.image, "setColorFilter", 0xffffffff);
            } else {
                textColor = getResources().getColor(R.color.notification_dark);
                notificationViews.setInt(R.id.image, "setColorFilter", 0xff000000);
            }
            int notificationColor;
            // A negative value gives a fully transparent background; otherwise grey level 255 * (1
            // - notificationBackground), e.g. 0.25 gives 191.
            if (WallpaperConfig.notificationBackground < 0) {
                notificationColor = Color.argb(0, 0xff, 0xff, 0xff);
            } else {
                int clearColor = (int) (255.0f * (1.0f - WallpaperConfig.notificationBackground));
                notificationColor = Color.argb(255, clearColor, clearColor, clearColor);
            }

            notificationViews.setInt(R.id.notificationLayout, "setBackgroundColor", notificationColor);
            notificationViews.setTextColor(R.id.tempTV, textColor);
            notificationViews.setTextColor(R.id.locationTV, textColor);
            notificationViews.setTextColor(R.id.windTv, textColor);
            notificationViews.setInt(R.id.notifMenuButton, "setColorFilter", textColor);

            // The small icon follows the current temperature and is resolved by name like the
            // large image.
            notificationBuilder.setSmallIcon(appContext.getResources().getIdentifier(WeatherUtils.getTemperatureIconName(weather2.temperature), "drawable", appContext.getPackageName()));

            // The views and builder are updated but nothing is posted here; the caller calls
            // notify.
            return true;

        } else return false;

    }

    /**
     * Runs once per loop pass. The current state always gets a full fill. A cheap pass then
     * updates two widgets when the wallpaper isn't visible and the last full pass lies within
     * pollIntervalMs; otherwise a full pass posts, updates or cancels notification 101 and updates
     * all widgets.
     */
    void updateWidgetsAndNotifications() {
        WeatherUtils.refreshTimeFormat(appContext);
        currentWeather.timestamp = timeSource.getCurrentTime();
        applyWeather(currentWeather, true);
        if (!WallpaperConfig.visible && WallpaperUtils.withinWindow(lastNotifyTime, System.currentTimeMillis(), WallpaperConfig.pollIntervalMs)) {
            Log.d(logTag, "updateWidgetsAndNotifications time " + new Date(currentWeather.timestamp).toString());
            updateWidgets(false);
        } else {
            // The first full pass builds the notification parts once: a content intent to
            // DetailActivity, the custom layout, and a settings button that broadcasts to
            // Bastion7ServiceReceiver.
            if (notificationViews == null) {
                SolarState weather2 = currentWeather;
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Intent notificationIntent = new Intent(appContext, DetailActivity.class);
                contentIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationViews = new RemoteViews(getPackageName(), R.layout.custom_notification);

                Intent onNotifIntent = new Intent(appContext, Bastion7ServiceReceiver.class);
                onNotifIntent.setAction("ACTION_NOTIFICATION_SETTINGS");
                PendingIntent pendingSettings = PendingIntent.getBroadcast(appContext, 0, onNotifIntent,0);

                notificationViews.setOnClickPendingIntent(R.id.notifMenuButton, pendingSettings);
                notificationBuilder = new NotificationCompat.Builder(appContext, notificationId)
                        .setOngoing(true)
                        .setContent(notificationViews)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(appContext.getResources().getIdentifier(WeatherUtils.getTemperatureIconName(weather2.temperature), "drawable", appContext.getPackageName()));

                // On Android O and later, the notification must belong to a channel; this one is
                // created silent, without lights or vibration.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    NotificationChannel notificationChannel = new NotificationChannel(notificationId,
                            getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setSound(null, null);
                    notificationChannel.enableLights(false);
                    notificationChannel.enableVibration(false);
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                Notification notification = notificationBuilder.build();
                notification.flags |= Notification.FLAG_ONGOING_EVENT;

                // Posted only if the views were filled; a failure to post is reported to Firebase
                // Crash instead of thrown.
                if(updateNotificationViews(weather2)) {
                    try {
                        notificationManager.notify(101, notification);
                        notificationShown = true;
                    } catch(Exception e) {
                        FirebaseCrash.report(e);
                        e.printStackTrace();
                    }
                }
            } else if (updateNotificationViews(currentWeather)) {
                // Later full passes reuse the same views and builder and post a fresh build under
                // the same id.
                notificationManager.notify(101, notificationBuilder.build());
                notificationShown = true;
            } else {
                // Cancelling clears notificationShown, so the loop's useNotification !=
                // notificationShown check stops forcing passes for it.
                notificationManager.cancel(101);
                notificationShown = false;
            }
            // Widgets are updated after the notification; this also clears visible.
            updateWidgets(true);
            Log.d(logTag, "updateWidgetsAndNotifications fully " + new Date(currentWeather.timestamp).toString());
            // Stamped after a full pass only, so the poll window is measured from the last full
            // pass and the cheap passes within it do not extend it.
            lastNotifyTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Forwards the changed key to SettingsHelper, the same loader onCreate calls once at
        // startup.
        SettingsHelper.loadSettings(prefs, key, appContext, analytics);
    }

}
