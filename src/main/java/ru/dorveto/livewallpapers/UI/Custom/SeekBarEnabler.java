/*
 * Runnable that enables the AutoSeekBarPreference's seek bar exactly when auto is off, reading the
 * flag at the moment it runs.
 */
package ru.dorveto.livewallpapers.UI.Custom;

/**
 * Enables or disables the SeekBar component
 */
final class SeekBarEnabler implements Runnable {
    private AutoSeekBarPreference preference;

    SeekBarEnabler(AutoSeekBarPreference preference) {
        this.preference = preference;
    }

    @Override
    public final void run() {
        preference.seekBar.setEnabled(!preference.auto);
    }
}
