/*
 * Advances the detail screen's view flipper by one child on each click, and ViewFlipper wraps from
 * the last child back to the first.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import android.view.View;

final class DetailFlipperClickListener implements View.OnClickListener {

    private DetailActivity activity;

    DetailFlipperClickListener(DetailActivity detailActivity) {
        activity = detailActivity;
    }

    @Override
    public final void onClick(View v) {
        activity.viewFlipper.showNext();
    }
}
