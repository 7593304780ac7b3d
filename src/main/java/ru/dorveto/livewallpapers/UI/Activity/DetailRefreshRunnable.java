/*
 * Re-renders the detail screen's weather views from activity.currentWeather as it stands when the
 * runnable runs, not when it was posted.
 */
package ru.dorveto.livewallpapers.UI.Activity;

final class DetailRefreshRunnable implements Runnable {

    private DetailActivity activity;

    DetailRefreshRunnable(DetailActivity detailActivity) {
        activity = detailActivity;
    }

    @Override
    public final void run() {
        DetailActivity.updateWeatherViews(activity, activity.currentWeather);
    }
}
