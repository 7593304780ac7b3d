/*
 * Screen for choosing the weather source and, for keyed sources, entering an API key. onCreate
 * selects the spinner entry for WallpaperConfig.loadedSceneCount and calls updateSourceUi with
 * that value. SourceSelectionListener redraws the description and key field on later choices, and
 * SaveSourceClickListener reads the spinner and key text when saving.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.Service.weather.WeatherSource;
import ru.dorveto.weatherlwp.pro.R;

public class WeatherSourceActivity extends AppCompatActivity {
    Context context;
    Spinner sourceSpinner;
    private Button keyButton;
    TextView descriptionView;
    EditText keyEditText;
    /**
     * Last type passed to updateSourceUi; 0 means the keyless source.
     */
    int sourceType;

    /**
     * Обновляет значение типа источника и показывает или скрывает поле ввода API-ключа и кнопку
     * @param type новый тип источника
     */
    final void updateSourceUi(int type) {
        this.sourceType = type;
        // Type 0 hides both the key field and the get-key button; any other type other than
        // SOURCE_DARK_SKY is treated as the second keyed source.
        if(type == 0) {
            keyEditText.setVisibility(View.GONE);
            keyButton.setVisibility(View.GONE);
        } else if(type == WeatherSource.SOURCE_DARK_SKY) {
            keyEditText.setVisibility(View.VISIBLE);
            keyButton.setVisibility(View.VISIBLE);
            // Showing a keyed source overwrites the key text with the stored WallpaperConfig key,
            // so unsaved edits are lost when switching.
            keyEditText.setText(WallpaperConfig.darkSkyApiKey);
        } else {
            keyEditText.setVisibility(View.VISIBLE);
            keyButton.setVisibility(View.VISIBLE);
            keyEditText.setText(WallpaperConfig.weatherUndergroundApiKey);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Setting the transition after super.finish plays the same animations on close as on open.
        overridePendingTransition(R.anim.settings_in, R.anim.settings_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.settings_in, R.anim.settings_out);
        // Turns on up navigation in the action bar; onSupportNavigateUp handles the arrow.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_source);
        this.context = this;
        Log.d("LAUNCH", "LAUNCH WeatherSourceActivity");

        keyButton = (Button) findViewById(R.id.getKeyButton);
        keyEditText = (EditText) findViewById(R.id.keyEditText);
        descriptionView = (TextView) findViewById(R.id.descrTextView);

        sourceSpinner = (Spinner) findViewById(R.id.spinner);

        // Spinner positions 2, 1 and 0 stand for SOURCE_WEATHER_UNDERGROUND, SOURCE_DARK_SKY and
        // the keyless source, matching the mapping in SourceSelectionListener.
        if(WallpaperConfig.loadedSceneCount == WeatherSource.SOURCE_WEATHER_UNDERGROUND) {
            sourceSpinner.setSelection(2);
        } else if(WallpaperConfig.loadedSceneCount == WeatherSource.SOURCE_DARK_SKY) {
            sourceSpinner.setSelection(1);
        } else {
            sourceSpinner.setSelection(0);
        }

        // The listener is attached only after the initial selection has been set.
        sourceSpinner.setOnItemSelectedListener(new SourceSelectionListener(this));

        Button saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new SaveSourceClickListener(this));
        keyButton.setOnClickListener(new RegisterLinkListener(this));

        // The initial key-field state comes from the config value itself, not from the spinner.
        updateSourceUi(WallpaperConfig.loadedSceneCount);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow closes the screen through finish, so the exit animation plays.
        finish();
        return true;
    }
}
