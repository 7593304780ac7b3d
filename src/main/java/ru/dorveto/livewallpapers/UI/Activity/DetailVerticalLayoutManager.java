/*
 * Vertical, non-reversed linear layout manager for the detail screen. It always reports that
 * vertical scrolling is possible, so its list can scroll up and down.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

final class DetailVerticalLayoutManager extends LinearLayoutManager {


    DetailVerticalLayoutManager(DetailActivity activity, Context context, int orientation, boolean reverseLayout) {
        super(context, LinearLayoutManager.VERTICAL, false);
    }

    @Override
    final public boolean canScrollVertically() {
        return true;
    }
}
