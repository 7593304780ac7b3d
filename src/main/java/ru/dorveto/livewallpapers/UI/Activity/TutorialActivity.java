/*
 * Shows the scenes tutorial: a slider of preview images that cycles automatically once sized, and
 * a button that leads to the more-scenes link. Each creation also sets the tutorial-scenes
 * preference to true.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.widget.Button;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;

import ru.dorveto.weatherlwp.pro.R;

public class TutorialActivity extends AppCompatActivity {

    Context context;
    SliderLayout slider;
    /**
     * Drawable resource names, looked up at runtime; a name with no matching drawable resolves to
     * id 0.
     */
    private final String[] sliderImages = {"spring_d", "dandelions_d", "autumn_d", "winter_m", "realistic_d"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tutorial);
        this.context = this;
        Log.d("LAUNCH", "LAUNCH TutorialActivity");

        slider = (SliderLayout) findViewById(R.id.slider);
        // Posting defers sizing until the slider has been laid out and has a width.
        slider.post(new SliderSizeRunnable(this));
        slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);

        for (int i = 0; i < sliderImages.length; ++i) {
            DefaultSliderView sliderView = new DefaultSliderView(context);
            sliderView.image(context.getResources().getIdentifier(sliderImages[i], "drawable", context.getPackageName()));
            slider.addSlider(sliderView);
        }

        // Slides advance every 2000 ms.
        slider.setDuration(2000);

        Button buttonScenes = (Button) findViewById(R.id.buttonScenes);

        buttonScenes.setOnClickListener(new TutorialShopClickListener(this));

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(context.getString(R.string.tutorial_scenes_key), true);
        // commit writes synchronously, and does so on every creation.
        editor.commit();
    }
}
