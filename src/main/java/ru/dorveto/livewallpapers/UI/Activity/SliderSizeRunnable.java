/*
 * Sizes the tutorial slider to a 720:400 shape from its laid-out width, then starts auto-cycling.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import android.widget.LinearLayout;

final class SliderSizeRunnable implements Runnable {

    private TutorialActivity activity;

    SliderSizeRunnable(TutorialActivity tutorialActivity) {
        activity = tutorialActivity;
    }

    @Override
    public final void run() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) activity.slider.getLayoutParams();
        // Example: a width of 1080 px gives 1080 / 720 * 400 = 600 px, truncated to int.
        lp.height = (int)((float) activity.slider.getWidth() / 720.0F * 400.0F);
        activity.slider.setLayoutParams(lp);
        // Cycling starts only after the new height has been applied.
        activity.slider.startAutoCycle();
    }
}
