/*
 * Preference row holding a 0–100 seek bar and an auto checkbox, both persisted under the
 * preference key, with the auto flag stored under the key plus "_auto". onCreateView loads both
 * values and registers this object as listener for both widgets. Toggling the checkbox or
 * releasing the bar writes both values at once through saveSettings.
 */
package ru.dorveto.livewallpapers.UI.Custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.dorveto.weatherlwp.pro.R;

/**
 * This class is responsible for displaying SeekBar with auto mode checkbox.
 * While auto mode is enabled, the SeekBar is disabled.
 */
public class AutoSeekBarPreference extends Preference implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Last value read from or saved to preferences; the checkbox handler saves this value rather
     * than the bar's live position.
     */
    private int progress;
    private Context context;

    private CheckBox autoCheckBox;

    SeekBar seekBar;
    boolean auto;

    public AutoSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Writes both values in one commit and sets the bar's enabled state from the mode passed in,
     * not from the auto field.
     */
    private void saveSettings(boolean autoMode, int progress) {
        seekBar.setEnabled(!autoMode);

        final SharedPreferences.Editor editor = getEditor();

        editor.putInt(getKey(), progress);
        editor.putBoolean(getKey() + "_auto", autoMode);

        editor.commit();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        auto = isChecked;

        seekBar.setEnabled(!auto);

        saveSettings(auto, progress);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.progress = seekBar.getProgress();

        // Passing false here enables the bar and stores auto as off, while the auto field itself
        // is left unchanged.
        saveSettings(false, progress);

        // Restore the enabled state for the current auto mode
        this.seekBar.setEnabled(!auto);

        // Tells the preference framework the row changed so it can rebind the view.
        notifyChanged();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        final ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(getContext()).
                inflate(R.layout.auto_seek_bar_preference_layout, null);

        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(getTitle());

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // Defaults are 50 for the value and auto on for the mode when nothing is stored yet.
        progress = prefs.getInt(getKey(), 50);

        seekBar = (SeekBar) layout.findViewById(R.id.seekBar);
        seekBar.setMax(100);
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(this);

        autoCheckBox = (CheckBox) layout.findViewById(R.id.checkBox);

        auto = prefs.getBoolean(getKey() + "_auto", true);
        autoCheckBox.setChecked(auto);
        autoCheckBox.setOnCheckedChangeListener(AutoSeekBarPreference.this);

        seekBar.setEnabled(!auto);
        // Queues SeekBarEnabler on the bar's message queue so the enabled state is applied once
        // more after this method returns.
        seekBar.post(new SeekBarEnabler(this));

        return layout;
    }
}
