/*
 * Handles the detail screen's menu button. It logs the click under the activity's log tag, then
 * asks DetailActivity to show its popup menu for the clicked view.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import android.util.Log;
import android.view.View;

final class DetailMenuClickListener implements View.OnClickListener {

    private DetailActivity activity;

    DetailMenuClickListener(DetailActivity detailActivity) {
        activity = detailActivity;
    }

    @Override
    public final void onClick(View v) {
        Log.d(activity.logTag, "menuButton click");
        // The clicked view is passed on to showPopupMenu.
        DetailActivity.showPopupMenu(activity, v);
    }
}
