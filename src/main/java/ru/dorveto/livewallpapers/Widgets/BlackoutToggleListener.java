/*
 * Enables the notification blackout seek bar only while its check box is ticked, reading both
 * views from NotificationConfigActivity's package-private fields.
 */
package ru.dorveto.livewallpapers.Widgets;

import android.widget.CompoundButton;

final class BlackoutToggleListener implements CompoundButton.OnCheckedChangeListener {
    private NotificationConfigActivity activity;

    BlackoutToggleListener(NotificationConfigActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        activity.blackoutSeekBar.setEnabled(activity.blackoutCheckBox.isChecked());
    }
}
