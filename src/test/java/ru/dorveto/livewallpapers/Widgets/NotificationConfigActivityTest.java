/*
 * Takes the notification settings from the service's broadcast receiver through
 * NotificationConfigActivity and back into Bastion7Service. The screen opens from the receiver's
 * intent, the blackout box, slider and notification box are changed, and OK writes the static
 * WallpaperConfig values and starts the service. A restart is then simulated by destroying the
 * service and resetting those statics before creating it again, which proves the values come back
 * from stored preferences.
 */
package ru.dorveto.livewallpapers.Widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.dorveto.livewallpapers.Service.Bastion7Service;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.weatherlwp.pro.R;

@RunWith(RobolectricTestRunner.class)
public class NotificationConfigActivityTest {

    /**
     * Runs the activity through setup with the given intent, so its views are built and filled
     * from the settings.
     */
    private static NotificationConfigActivity open(Intent intent) {
        return Robolectric.buildActivity(NotificationConfigActivity.class, intent).setup().get();
    }

    /**
     * The OK button is found as the last child of the slider's parent, so this helper depends on
     * that layout order.
     */
    private static void ok(NotificationConfigActivity screen) {
        ViewGroup box = (ViewGroup) screen.blackoutSeekBar.getParent();
        box.getChildAt(box.getChildCount() - 1).performClick();
    }

    @Test
    public void choicesReachTheServiceAndSurviveARestart() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<Bastion7Service> service = Robolectric.buildService(Bastion7Service.class).create();
        // The button on the notification opens the screen.
        new Bastion7Service.Bastion7ServiceReceiver().onReceive(app, new Intent("ACTION_NOTIFICATION_SETTINGS"));
        // The receiver's intent becomes the next started activity, which is opened exactly as
        // launched.
        NotificationConfigActivity screen = open(shadowOf(app).getNextStartedActivity());
        CheckBox notification = screen.findViewById(R.id.checkBoxNotifEnabled);
        assertTrue(notification.isChecked());
        assertFalse(screen.blackoutCheckBox.isChecked());
        assertFalse(screen.blackoutSeekBar.isEnabled());

        screen.blackoutCheckBox.performClick();
        assertTrue(screen.blackoutSeekBar.isEnabled());
        // Worked: progress 40 on the slider is stored as 0.4, as checked below.
        screen.blackoutSeekBar.setProgress(40);
        // The notification starts ticked, so this click turns it off.
        notification.performClick();
        ok(screen);
        assertTrue(screen.isFinishing());
        // OK starts Bastion7Service so that it picks up the new values.
        assertEquals(Bastion7Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(0.4f, WallpaperConfig.notificationBackground, 1e-6f);
        assertFalse(WallpaperConfig.useNotification);

        // A restart: the process starts with the defaults and the service loads the stored values.
        service.destroy();
        // Resetting the statics to what a fresh process holds means only the stored preferences
        // can bring back 0.4 and false.
        WallpaperConfig.notificationBackground = -1f;
        WallpaperConfig.useNotification = true;
        service = Robolectric.buildService(Bastion7Service.class).create();
        assertEquals(0.4f, WallpaperConfig.notificationBackground, 1e-6f);
        assertFalse(WallpaperConfig.useNotification);
        // A plain intent is enough; the screen fills itself from the stored settings.
        screen = open(new Intent());
        assertTrue(screen.blackoutCheckBox.isChecked());
        assertEquals(40, screen.blackoutSeekBar.getProgress());
        assertFalse(((CheckBox) screen.findViewById(R.id.checkBoxNotifEnabled)).isChecked());

        // With the background box unticked the slider is ignored: a transparent background.
        screen.blackoutCheckBox.performClick();
        ok(screen);
        // The stored value is read with a default of 0, so -1 proves the untick wrote it and did
        // not just leave it out.
        assertEquals(-1f, PreferenceManager.getDefaultSharedPreferences(app).getFloat(app.getString(R.string.notification_background_key), 0f), 0f);
        assertEquals(-1f, WallpaperConfig.notificationBackground, 0f);
        service.destroy();
    }
}
