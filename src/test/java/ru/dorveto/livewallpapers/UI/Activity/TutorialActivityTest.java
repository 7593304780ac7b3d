/*
 * Robolectric test of TutorialActivity's scene slider and the button that opens the shop. Opening
 * the screen marks the tutorial as seen in preferences and sizes the slider to the aspect ratio
 * checked here. The test then polls the looper until the slider advances by itself, steps it round
 * its five slides and taps the shop button.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.locks.LockSupport;

import ru.dorveto.weatherlwp.pro.R;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void slidesTheScenesAndOpensTheShop() {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // The slider height is its width times 400/720; for example, a width of 720 gives a height
        // of 400.
        assertEquals(activity.slider.getWidth() * 400 / 720, activity.slider.getHeight());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.tutorial_scenes_key), false));

        // The slider moves on by itself every 2 s, through five slides
        for (int i = 0; i < 300 && activity.slider.getCurrentPosition() == 0; i++) {
            LockSupport.parkNanos(10_000_000);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(1, activity.slider.getCurrentPosition());
        // Four manual steps go from slide 1 through 2, 3 and 4 and wrap back to 0, which shows
        // there are five slides.
        for (int i = 0; i < 4; i++) activity.slider.moveNextPosition();
        assertEquals(0, activity.slider.getCurrentPosition());

        activity.findViewById(R.id.buttonScenes).performClick();
        assertEquals(activity.getString(R.string.more_scenes_app_link), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }
}
