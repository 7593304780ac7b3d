package ru.dorveto.livewallpapers.UI.Activity;

import android.content.Intent;
import android.view.View;

final class DetailLocationClickListener implements View.OnClickListener {

    private DetailActivity activity;

    DetailLocationClickListener(DetailActivity detailActivity) {
        activity = detailActivity;
    }

    @Override
    public final void onClick(View v) {
        // With a location known, this click is ignored and the manual location search does not open.
        if (!activity.hasLocation) {
            Intent localIntent = new Intent(activity.context, FindLocationActivity.class);
            activity.context.startActivity(localIntent);
        }
    }
}
