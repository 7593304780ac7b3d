/*
 * Feeds MyFirebaseMessagingService two data messages that name the weatherSource screen. The one
 * that carries an appLanguage entry posts nothing. The one without it posts notification 0, and
 * tapping that opens WeatherSourceActivity.
 */
package ru.dorveto.livewallpapers.Service.FCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import ru.dorveto.livewallpapers.UI.Activity.WeatherSourceActivity;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void pushMessageOpensTheScreenItNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Map<String, String> data = new HashMap<>();
        data.put("activity", "weatherSource");
        data.put("appLanguage", "xx");
        service.onMessageReceived(new RemoteMessage(data, "New source", "Try it"));
        // With appLanguage set to xx, nothing is posted under id 0.
        assertNull(shadowOf(manager).getNotification(0));

        // The same map is reused, so the second message differs from the first only by the missing
        // appLanguage key.
        data.remove("appLanguage");
        service.onMessageReceived(new RemoteMessage(data, "New source", "Try it"));
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("New source", notification.extras.getString(Notification.EXTRA_TITLE));
        // Sending the content PendingIntent records the activity start, which shows that the
        // activity value weatherSource leads to WeatherSourceActivity.
        notification.contentIntent.send();
        assertEquals(WeatherSourceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
