/*
 * Horizontal, non-reversed linear layout manager for the detail screen's lists. It always reports
 * that horizontal scrolling is possible, so the list can be dragged sideways.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

final class DetailHorizontalLayoutManager extends LinearLayoutManager {


    DetailHorizontalLayoutManager(DetailActivity activity, Context context, int orientation, boolean reverseLayout) {
        super(context, LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    final public boolean canScrollHorizontally() {
        return true;
    }
}
