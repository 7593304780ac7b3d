/*
 * Runs Bastion7Service under Robolectric against a local HTTP server. The first test starts the
 * service with its licence gate not ready, then fetches a forecast by hand. It checks the ongoing
 * notification, the widget broadcast, the notification's menu button and the screen-off receiver.
 * The second test drives updateWidgetsAndNotifications itself to show that a full pass comes back
 * once the poll interval is over. The tests change static WallpaperConfig fields, which stay set
 * for later tests in the same JVM.
 */
package ru.dorveto.livewallpapers.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.dorveto.livewallpapers.Service.weather.MetNoProvider;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.Widgets.DetailWidget;
import ru.dorveto.livewallpapers.Widgets.NotificationConfigActivity;
import ru.dorveto.weatherlwp.pro.R;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Bastion7ServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notificationShowsThePlaceWithTheLicenceRefused() throws Exception {
        HttpServer server = StubServer.start(0);
        // Port 0 lets the OS pick a free port, and both URL fields point at that one server.
        WallpaperConfig.metNoUrl = WallpaperConfig.timeZoneDbUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        ServiceController<Bastion7Service> controller = Robolectric.buildService(Bastion7Service.class).create().startCommand(0, 1);
        Bastion7Service service = controller.get();
        // The gate is not ready, so startDownload returns false and no forecast arrives by itself;
        // the fetch below supplies one.
        assertFalse(service.getDataManager().getLicenseGate().isReady());
        assertFalse(service.getForecastManager().startDownload());

        service.getUpdater().setManualLocation(59.94f, 30.31f, "Petersburg");
        // the download the refused check guards, started behind it as the director starts it
        new MetNoProvider().fetch(59.94f, 30.31f, "Petersburg", service.getForecastManager(), null, null, null);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fetch answers on another thread, so notification 101 is polled for up to ten
        // seconds: 100 tries, 100 ms apart.
        for (int i = 0; i < 100 && shadowOf(manager).getNotification(101) == null; i++) Thread.sleep(100);
        Notification notification = shadowOf(manager).getNotification(101);
        // Applying the RemoteViews to a throwaway parent builds real views whose text and click
        // handlers can be checked.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("Petersburg", ((TextView) view.findViewById(R.id.locationTV)).getText().toString());
        // The same pass that posts the notification also broadcasts a widget update.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())));

        view.findViewById(R.id.notifMenuButton).performClick();
        // The click fires a PendingIntent, and its activity start is recorded only after the main
        // looper runs the queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NotificationConfigActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Screen-off reaches the receiver the service registered, and keyguardLocked is read after
        // the looper has idled.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.keyguardLocked);

        // After destroy, the worker thread is interrupted and joined for up to five seconds, so it
        // stops before the server closes and the next test runs.
        controller.destroy();
        service.updateThread.interrupt();
        service.updateThread.join(5000);
        server.stop(0);
    }

    @Test
    public void fullPassRunsAgainOnceThePollIntervalIsOverThoughCheapPassesRanWithinIt() throws Exception {
        ServiceController<Bastion7Service> controller = Robolectric.buildService(Bastion7Service.class).create();
        Bastion7Service service = controller.get();
        // create() starts the worker, and a non-zero lastNotifyTime shows it has run a pass; the
        // test waits up to five seconds for that.
        for (int i = 0; i < 100 && service.lastNotifyTime == 0; i++) Thread.sleep(50);
        controller.destroy(); // the worker has started; stop it so the test alone drives the passes
        service.updateThread.interrupt();
        service.updateThread.join(5000);
        long interval = WallpaperConfig.pollIntervalMs;
        // A 300 ms window against eight passes 100 ms apart: the window ends around the fourth
        // pass, so at least one later pass must be a full one.
        WallpaperConfig.pollIntervalMs = 300;
        WallpaperConfig.visible = false;
        service.lastNotifyTime = System.currentTimeMillis(); // as if a full pass had just run
        long fullBefore = fullPasses();
        for (int i = 0; i < 8; i++) { // a pass every 100 ms, as the worker's cheap passes within the window
            service.updateWidgetsAndNotifications();
            Thread.sleep(100);
        }
        // The old interval is put back before asserting, so a failure does not leave the short one
        // for other tests.
        WallpaperConfig.pollIntervalMs = interval;
        assertTrue(fullPasses() > fullBefore);
    }

    /** Full passes so far: only they ask DetailWidget to update. */
    private long fullPasses() {
        // The count only grows, so comparing it before and after the loop gives the full passes
        // run in between.
        return shadowOf(app).getBroadcastIntents().stream().filter(intent -> intent.getComponent() != null
                && DetailWidget.class.getName().equals(intent.getComponent().getClassName())).count();
    }

    @Test
    public void bootBroadcastStartsTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot receiver's service start is only recorded, not run, so it is read back from the
        // shadow application.
        assertEquals(Bastion7Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
