/*
 * Turns incoming Firebase Cloud Messaging messages into one system notification. onMessageReceived
 * takes the title and body from the message's notification part when it has one, otherwise from
 * the "title" and "text" data keys, and passes them with the data map to showNotification. The
 * data map then decides whether the device language allows the notification, which activity a tap
 * opens and which drawable becomes the large icon. "appLanguage" must equal the device language,
 * ignoring case, while "notForAppLanguage" blocks by substring, so "ru,uk" suppresses the
 * notification on a device whose language is "ru".
 */
package ru.dorveto.livewallpapers.Service.FCM;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;

import ru.dorveto.livewallpapers.UI.Activity.WeatherSourceActivity;
import ru.dorveto.livewallpapers.Settings.LiveWallpaperSettings;
import ru.dorveto.livewallpapers.UI.Activity.DetailActivity;
import ru.dorveto.weatherlwp.pro.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Есть ли полезная нагрузка в сообщении?
        if (remoteMessage.getData().size() > 0) {
            // Only logged here; the data map itself is passed on in both branches below.
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
        }

        // A notification part takes precedence over the data keys for title and body, but the data
        // keys still control language filtering, target activity and icon.
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            showNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle(), remoteMessage.getData());
        } else if(remoteMessage.getData().size() > 0){

            // A missing "title" or "text" key leaves an empty string, so the notification is still
            // posted with a blank title or text.
            String title = "";
            if(remoteMessage.getData().containsKey("title")) title = remoteMessage.getData().get("title");

            String text = "";
            if(remoteMessage.getData().containsKey("text")) text = remoteMessage.getData().get("text");

            showNotification(text, title, remoteMessage.getData());
        }

    }

    /**
     * Показать уведомление.
     * @param text Текст для уведомления.
     * @param title Заголовок для уведомления.
     */
    private void showNotification(String text, String title, Map map) {

        //для какого языка приложения показывать уведомления
        if (map.containsKey("appLanguage") && !Locale.getDefault().getLanguage().equalsIgnoreCase((String) map.get("appLanguage"))) return;

        //для каких языков НЕ показывать уведомления
        if (map.containsKey("notForAppLanguage") && ((String) map.get("notForAppLanguage")).contains(Locale.getDefault().getLanguage())) return;

        //в какое активити переходить после клика на уведоление
        Class refer = DetailActivity.class;
        // Any "activity" value other than "settings" or "weatherSource" keeps DetailActivity as
        // the tap target.
        if(map != null && map.size() > 0 && map.containsKey("activity")){
            String activity = (String) map.get("activity");
            if(activity.equals("settings")) refer = LiveWallpaperSettings.class;
            else if(activity.equals("weatherSource")) refer = WeatherSourceActivity.class;
        }

        Intent intent = new Intent(this, refer);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this tap intent be sent only once, and CLEAR_TOP closes activities
        // above an existing instance of the target instead of stacking another one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /*Request code*/, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Bitmap bitmapLargeIcon;
        try {

            // "largeIcon" holds a drawable resource name looked up in this package; getIdentifier
            // returns 0 for an unknown name, which falls back to the launcher icon, as does any
            // exception during lookup or decoding.
            if(map != null && map.size() > 0 && map.containsKey("largeIcon") && getResources().getIdentifier((String) map.get("largeIcon"), "drawable", getPackageName()) != 0){
                bitmapLargeIcon = BitmapFactory.decodeResource(getResources(),
                        getResources().getIdentifier((String) map.get("largeIcon"), "drawable", getPackageName()));
            } else {
                bitmapLargeIcon = BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher);
            }
        } catch (Exception e){
            e.printStackTrace();
            bitmapLargeIcon = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher);
        }

        // The same channel id goes to the builder and to the channel created below, because on
        // Android 8.0+ a notification posted to a channel that does not exist is not shown.
        String channelId = "channel_id1";
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notif_flag)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setLargeIcon(bitmapLargeIcon)
        ;

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Version 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);

            // Creating a channel with an id that already exists does not add a second channel, so
            // this runs on every message.
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new message replace the previous notification rather than add
        // another one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
