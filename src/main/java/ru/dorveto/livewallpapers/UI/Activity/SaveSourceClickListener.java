/*
 * Saves the weather-source choice from WeatherSourceActivity. The first spinner entry needs no key
 * and is written straight to preferences. Any other entry needs a non-empty key, which is handed
 * to a SaveKeyTask; an empty key only shows a toast and keeps the screen open.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import ru.dorveto.livewallpapers.Service.weather.WeatherSource;
import ru.dorveto.weatherlwp.pro.R;

final class SaveSourceClickListener implements View.OnClickListener {

    private WeatherSourceActivity activity;

    SaveSourceClickListener(WeatherSourceActivity sourceActivity) {
        activity = sourceActivity;
    }

    @Override
    public final void onClick(View v) {
        // Position 0 stores source 0 with a synchronous commit, confirms with a toast and closes
        // the screen.
        if (activity.sourceSpinner.getSelectedItemPosition() == 0) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity.context).edit();
            editor.putInt(activity.getString(R.string.weather_source_key), 0);
            editor.commit();
            Toast.makeText(activity.context, activity.getString(R.string.saved_successfully), Toast.LENGTH_SHORT).show();
            activity.finish();
            return;
        } else {
            // Every non-zero position follows the same rule. Empty key text only shows the
            // empty-key toast, and any other text, even spaces, is passed unchanged to
            // SaveKeyTask.
            if (activity.sourceSpinner.getSelectedItemPosition() == WeatherSource.SOURCE_DARK_SKY) {
                if (activity.keyEditText.getText().toString().equals("")) {
                    Toast.makeText(activity.context, activity.getString(R.string.key_is_empty), Toast.LENGTH_SHORT).show();
                } else {
                    new SaveKeyTask(activity).execute(activity.keyEditText.getText().toString());
                }
            } else if (activity.keyEditText.getText().toString().equals("")) {
                Toast.makeText(activity.context, activity.getString(R.string.key_is_empty), Toast.LENGTH_SHORT).show();
            } else {
                new SaveKeyTask(activity).execute(activity.keyEditText.getText().toString());
            }
        }
    }
}
