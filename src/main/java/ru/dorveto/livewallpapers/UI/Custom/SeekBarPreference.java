/*
 * Preference row with a 0–100 seek bar whose value is stored as an int under the preference key.
 * onCreateView reads the stored value into the bar and registers this object as its listener. A
 * value is saved only when the user releases the bar.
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
import android.widget.SeekBar;
import android.widget.TextView;

import ru.dorveto.weatherlwp.pro.R;

/**
 * This class is responsible for displaying SeekBar preference. SeekBar sets and shows integer
 * values within the range [0, 100].
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private int progress;
    private Context context;
    private SeekBar seekBar;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Nothing is written during a drag, only once per touch release, since onProgressChanged
        // is empty.
        progress = seekBar.getProgress();

        final SharedPreferences.Editor editor = getEditor();

        editor.putInt(getKey(), progress);
        editor.commit();

        // Lets the preference framework rebind the row after the change.
        notifyChanged();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        final ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(getContext()).inflate(R.layout.seek_bar_preference_layout, null);

        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(getTitle());

        // Reads from the app's default shared preferences, while saving goes through the
        // preference's own editor.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // A missing key shows as 50.
        progress = prefs.getInt(getKey(), 50);

        seekBar = (SeekBar) layout.findViewById(R.id.seekBar);
        seekBar.setMax(100);
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(this);

        return layout;
    }
}
