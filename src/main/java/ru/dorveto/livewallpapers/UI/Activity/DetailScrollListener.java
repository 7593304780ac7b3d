/*
 * Watches the horizontal hourly list. It toggles pull-to-refresh during drags, and keeps a running
 * pixel offset that the adapter turns into a time for the service clock's gradual correction.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import android.support.v7.widget.RecyclerView;

final class DetailScrollListener extends RecyclerView.OnScrollListener {

    private DetailActivity activity;

    DetailScrollListener(DetailActivity detailActivity) {
        activity = detailActivity;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int state) {
        super.onScrollStateChanged(recyclerView, state);
        // Turning pull-to-refresh off while the user drags the list keeps the drag from starting a
        // refresh. Once a refresh is running, it stays enabled.
        if ((state == RecyclerView.SCROLL_STATE_DRAGGING) && (!activity.swipeRefresh.isRefreshing())) {
            activity.swipeRefresh.setEnabled(false);
        } else {
            activity.swipeRefresh.setEnabled(true);
        }
        // When the list settles with its first item fully in view, the summed offset is reset to
        // 0, which drops any drift from the accumulated dx values.
        if ((state == RecyclerView.SCROLL_STATE_IDLE) && (activity.hourlyLayoutManager.findFirstVisibleItemPosition() == 0) && (activity.hourlyLayoutManager.findFirstCompletelyVisibleItemPosition() == 0)) {
            activity.scrollOffset= 0;
        }
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Example: scrolls of +30 and then -10 leave the offset at 20.
        activity.scrollOffset += dx;
        // serverClock stays null until the service connects, so scrolls before that only move the
        // offset.
        if (activity.serverClock != null) {
            activity.serverClock.correctGradually(activity.hourlyAdapter.timeAt(activity.scrollOffset));
        }
    }
}
