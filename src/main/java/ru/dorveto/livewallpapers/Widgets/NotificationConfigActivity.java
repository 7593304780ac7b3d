/*
 * Lets the user switch the service notification on or off and choose its background darkness, then
 * saves both and starts Bastion7Service. onCreate seeds the check boxes and seek bar from
 * WallpaperConfig. BlackoutToggleListener keeps the seek bar enabled only while blackout is
 * ticked. onClick writes the result to WallpaperConfig and the default SharedPreferences, then
 * finishes.
 */
package ru.dorveto.livewallpapers.Widgets;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import ru.dorveto.livewallpapers.Service.Bastion7Service;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.weatherlwp.pro.R;

/**
 * The configuration screen for the notification.
 */
public class NotificationConfigActivity extends AppCompatActivity {
    /**
     * Package-private so that BlackoutToggleListener can read them.
     */
    SeekBar blackoutSeekBar;
    CheckBox blackoutCheckBox;

    private CheckBox notificationCheckBox;

    public void onClick(View v) {
        // With blackout ticked, progress is stored as a fraction from 0 to 1, so 35 becomes 0.35.
        // Unticked stores -1, which onCreate reads back as off.
        WallpaperConfig.notificationBackground = blackoutCheckBox.isChecked() ?
                WallpaperUtils.clamp01(blackoutSeekBar.getProgress() /  100.0f) : -1.0f;

        //store values
        final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefs.putFloat(getString(R.string.notification_background_key), WallpaperConfig.notificationBackground);
        prefs.putBoolean(getString(R.string.use_notification_key), notificationCheckBox.isChecked());
        prefs.commit();

        startService(new Intent(this, Bastion7Service.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_notification_config);
        Log.d("BS7 NotifConfigAct", "NotificationConfigActivity started");

        blackoutCheckBox = findViewById(R.id.checkBox);
        blackoutSeekBar = findViewById(R.id.blackoutSeekBar);

        // A stored -1 gives progress -100, which the seek bar clamps to 0. The enabled state and
        // the tick both follow the sign of the stored value.
        blackoutSeekBar.setProgress((int) (WallpaperConfig.notificationBackground * 100));
        blackoutSeekBar.setEnabled(WallpaperConfig.notificationBackground >= 0);
        blackoutCheckBox.setChecked(WallpaperConfig.notificationBackground >= 0);
        blackoutCheckBox.setOnCheckedChangeListener(new BlackoutToggleListener(this));

        notificationCheckBox = findViewById(R.id.checkBoxNotifEnabled);
        // The box starts from WallpaperConfig.useNotification, while onClick saves it under
        // use_notification_key.
        notificationCheckBox.setChecked(WallpaperConfig.useNotification);
    }
}
