/*
 * Asks for the background opacity of one newly placed DetailWidget5 and stores it under that
 * widget's id in widget_pref. onCreate reads the widget id and sets a cancelled result in advance.
 * onClick saves the seek bar value, switches the result to OK and finishes.
 */
package ru.dorveto.livewallpapers.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;

import ru.dorveto.livewallpapers.Service.Bastion7Service;
import ru.dorveto.weatherlwp.pro.R;

/**
 * The configuration screen for the {@link DetailWidget5 DetailWidget5} AppWidget.
 */
public class WidgetConfigActivity extends AppCompatActivity {

    private Intent resultIntent;
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no id.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public void onClick(View v) {
        final SeekBar seekBar = findViewById(R.id.blackoutSeekBar);
        final SharedPreferences.Editor prefs = getSharedPreferences("widget_pref", MODE_PRIVATE).edit();
        // Saved as a percentage from 0 to 100, which DetailWidget5 scales to an alpha; for
        // example, 80 becomes 204.
        prefs.putInt("widget_alpha_" + widgetId, seekBar.getProgress());
        prefs.commit();

        setResult(RESULT_OK, resultIntent);
        startService(new Intent(this, Bastion7Service.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_widget_config);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) finish();

        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The result stays cancelled until onClick replaces it, so leaving the screen any other
        // way cancels placing the widget.
        setResult(RESULT_CANCELED, resultIntent);

        startService(new Intent(WidgetConfigActivity.this, Bastion7Service.class));
    }
}
