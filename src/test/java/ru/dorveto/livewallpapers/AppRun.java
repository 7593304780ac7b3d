/*
 * Starts the whole app under Robolectric and reports what it shows. Every service base URL is
 * pointed at a local HTTP server, and one Bastion7Service is created and registered for binding
 * before a place is set. The live wallpaper engine, one widget per provider and the launcher
 * activity then come up in that order, while run advances the main looper and the wallpaper's GL
 * view together. report prints each screen's texts and writes PNGs, once before and once after a
 * MetNoProvider forecast is fetched. The service field is the single controller that every bind
 * and start reaches.
 */
package ru.dorveto.livewallpapers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.utils.Array;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import device.DeviceGLSurfaceView;
import ru.dorveto.livewallpapers.Launch.AndroidWallpaperLauncher;
import ru.dorveto.livewallpapers.Service.Bastion7Service;
import ru.dorveto.livewallpapers.Service.location.LocationDirector;
import ru.dorveto.livewallpapers.Service.weather.MetNoProvider;
import ru.dorveto.livewallpapers.core.SceneLoader;
import ru.dorveto.livewallpapers.core.SolarState;
import stubserver.StubServer;

/**
 * README's start command (not a test; surefire runs it only when named): the app under Robolectric
 * as a device runs it, against the stand-ins. Prints what each screen shows and writes PNGs of them
 * to target/screens/. The place comes from -Dplace (a name in the geocoder's place list, or
 * lat,lng).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The qualifier w360dp-h640dp-xhdpi gives density 2, so the screen is 720 x 1280 pixels.
     */
    private final DisplayMetrics screen = app.getResources().getDisplayMetrics();
    private ServiceController<Bastion7Service> service;
    private AndroidGraphics wallpaper;

    @Test
    public void run() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress below.
        HttpServer server = StubServer.start(0);
        // Set before the service and the wallpaper exist, so every request they build goes to the
        // local server.
        WallpaperConfig.metNoUrl = WallpaperConfig.metarUrl = WallpaperConfig.darkSkyUrl = WallpaperConfig.weatherUndergroundUrl =
                WallpaperConfig.timeZoneDbUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // The weather service, created once and bound by whoever binds it, as the system does.
        service = Robolectric.buildService(Bastion7Service.class).create();
        // From here on, Robolectric answers any bindService for this component with this binder,
        // so the wallpaper's own bind reaches the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Bastion7Service.class), service.get().onBind(null));

        // The place, set by hand as FindLocationActivity sets a place picked from the geocoder's answers.
        String place = System.getProperty("place", "Oslo");
        // Optional spaces and sign around two groups of digits and dots: 59.9, 10.7 counts as
        // coordinates and Oslo as a name. Float.parseFloat ignores the surrounding spaces, while a
        // value such as 1.2.3 passes the pattern and then throws NumberFormatException.
        if (place.matches(" *-?[\\d.]+ *, *-?[\\d.]+ *")) {
            String[] at = place.split(",");
            service.get().getUpdater().setManualLocation(Float.parseFloat(at[0]), Float.parseFloat(at[1]), null);
        } else {
            // Only the first match is used, and its feature name becomes the location name.
            List<Address> places = new Geocoder(app).getFromLocationName(place, 1);
            if (places.isEmpty()) throw new IllegalArgumentException("no place named " + place + " in stubs/device/places.txt");
            Address found = places.get(0);
            service.get().getUpdater().setManualLocation((float) found.getLatitude(), (float) found.getLongitude(), found.getFeatureName());
        }

        // The live wallpaper, set as the system sets it: its engine gets a surface the size of the screen and is shown.
        AndroidWallpaperLauncher launcher = Robolectric.buildService(AndroidWallpaperLauncher.class).create().get();
        WallpaperService.Engine engine = launcher.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, screen.widthPixels, screen.heightPixels);
        // Engine.isVisible reads mReportedVisible, so the field is set directly before the
        // visibility callback.
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mReportedVisible", true);
        engine.onVisibilityChanged(true);
        wallpaper = (AndroidGraphics) launcher.getLiveWallpaper().getGraphics();
        // run(0) makes exactly one do-while pass, so frames are drawn one at a time until the
        // first complete frame or until 60 s have passed.
        for (long end = System.currentTimeMillis() + 60000; WallpaperConfig.firstFrame && System.currentTimeMillis() < end; ) run(0);

        // One widget of each provider in the manifest, placed on the home screen at its minimum size. Robolectric hands a
        // broadcast named to one receiver to every receiver whose filter takes its action; the system hands it to that one.
        for (ShadowApplication.Wrapper receiver : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            if (receiver.broadcastReceiver instanceof AppWidgetProvider) {
                app.unregisterReceiver(receiver.broadcastReceiver);
                app.registerReceiver(receiver.broadcastReceiver, new IntentFilter());
            }
        }
        Map<Integer, int[]> widgets = new TreeMap<>();
        PackageManager pm = app.getPackageManager();
        for (ResolveInfo provider : pm.queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE), PackageManager.GET_META_DATA)) {
            // The provider XML is read up to its root element, whose attributes give minWidth,
            // minHeight and initialLayout at indices 0, 1 and 2 of the array below.
            XmlResourceParser xml = provider.activityInfo.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            while (xml.next() != XmlPullParser.START_TAG) ;
            TypedArray info = app.obtainStyledAttributes(Xml.asAttributeSet(xml), new int[] {android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.initialLayout});
            // Builds the widget from the provider class and its initial layout. The TreeMap keeps
            // widget ids sorted, so reports list widgets in a fixed order, each with its minimum
            // size in pixels.
            int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Class.forName(provider.activityInfo.name).asSubclass(AppWidgetProvider.class), info.getResourceId(2, 0));
            widgets.put(id, new int[] {info.getDimensionPixelSize(0, 0), info.getDimensionPixelSize(1, 0)});
        }
        run(5000);

        // The launcher's icon: the activity of the manifest's launcher intent.
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible before five more
        // seconds run.
        Activity detail = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        run(5000);

        report("", detail, widgets, launcher);

        // A try that begins behind the licence check, which still refuses: the forecast download it guards, started
        // at the provider as WeatherStateDirector starts it. The screens then show what the app does with a forecast.
        LocationDirector at = service.get().getUpdater();
        // Fetches through MetNoProvider straight into the service's forecast manager, for the
        // place set above; the nulls fill the remaining arguments.
        new MetNoProvider().fetch(at.latitude, at.longitude, at.locationName, service.get().getForecastManager(), null, null, null);
        run(5000);
        report("forecast-", detail, widgets, launcher);
        // stop(0) closes the server at once.
        server.stop(0);
    }

    /** Prints each screen's texts, prefixed by phase, and writes their pictures. */
    private void report(String phase, Activity detail, Map<Integer, int[]> widgets, AndroidWallpaperLauncher launcher) throws Exception {
        LocationDirector at = service.get().getUpdater();
        // rsaCheckEnabled is printed as the licence state, next to the number of forecast entries
        // the service holds.
        System.out.println("\n" + phase + "service: place " + at.latitude + "," + at.longitude + " " + at.locationName + ", licence "
                + (WallpaperConfig.rsaCheckEnabled ? "granted" : "refused") + ", forecast entries " + service.get().getForecastManager().getLocalEntries().size
                + ", stand-in server " + WallpaperConfig.metNoUrl);
        // A width of 0 keeps the layout the activity already has.
        show(phase + "detail", detail.getWindow().getDecorView(), 0, 0);
        int d = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing are drawn, numbered from 1.
            if (dialog.isShowing()) show(phase + "detail-dialog" + ++d, dialog.getWindow().getDecorView(), 0, 0);
        }
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        if (notifications.isEmpty()) System.out.println(phase + "notification: none posted");
        // Each notification's custom content view is inflated into a FrameLayout and laid out at
        // screen width by 64 dp, which is 128 px at density 2.
        for (Notification n : notifications) show(phase + "notification", n.contentView.apply(app, new FrameLayout(app)), screen.widthPixels, (int) (64 * screen.density));
        for (Map.Entry<Integer, int[]> w : widgets.entrySet()) {
            // Widgets are drawn at the minimum size read from their provider XML.
            show(phase + "widget" + w.getKey(), shadowOf(AppWidgetManager.getInstance(app)).getViewFor(w.getKey()), w.getValue()[0], w.getValue()[1]);
        }
        Object listener = launcher.getLiveWallpaper().getApplicationListener();
        Map<String, Integer> layers = new TreeMap<>();
        // Counts the scene's layers by class name through private fields, so renaming scene or
        // layers breaks this report.
        for (Object layer : (Array<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(listener, "scene"), "layers")) {
            layers.merge(layer.getClass().getSimpleName(), 1, Integer::sum);
        }
        SolarState weather = ReflectionHelpers.getField(service.get(), "pendingWeather");
        System.out.println(phase + "wallpaper: scene " + WallpaperConfig.launchFrom + " loaded " + ((SceneLoader) ReflectionHelpers.getField(listener, "sceneLoader")).isLoaded()
                + ", " + wallpaper.getFrameId() + " frames drawn on " + screen.widthPixels + "x" + screen.heightPixels + " (no PNG: the GL stand-in"
                + " draws no pixels)\n  layers " + layers + "\n  weather drawn: sun " + weather.sunProgress + "°, cloud " + weather.cloudCover + ", precipitation " + weather.precipitation
                + ", fog " + weather.fog);
    }

    /** The device for ms of real time: the main looper, the wallpaper's GL thread, services started by the app. */
    private void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            // Each pass advances the main looper by 16 ms, draws one wallpaper frame, and then
            // passes at most one started-service intent to the single service controller as
            // startCommand.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            ((DeviceGLSurfaceView) wallpaper.getView()).drawFrame();
            if (shadowOf(app).getNextStartedService() != null) service.startCommand(0, 0);
            // The real 16 ms sleep lets background threads progress between passes.
            Thread.sleep(16);
        } while (System.currentTimeMillis() < end);
    }

    /** Prints the texts a screen shows and writes its picture to target/screens/name.png (laid out again at w x h when given). */
    private static void show(String name, View view, int w, int h) throws Exception {
        // When a size is given, the view is measured at exactly w x h and laid out at the origin;
        // otherwise it must already have a non-zero size, because createBitmap rejects 0.
        if (w > 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, w, h);
        }
        List<String> texts = new ArrayList<>();
        texts(view, texts);
        System.out.println(name + ": " + String.join(" | ", texts));
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        // mkdirs returns false when the folder already exists, and that result is ignored.
        new File("target/screens").mkdirs();
        try (OutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void texts(View view, List<String> out) {
        // Hidden or gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) out.add(((TextView) view).getText().toString());
        // Walks depth-first in child order; the instanceof test in the condition guards the cast,
        // so a leaf ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
