package ru.dorveto.livewallpapers.UI.Activity;

import android.content.Intent;
import android.view.View;

final class DetailSearchClickListener implements View.OnClickListener {

    private DetailActivity activity;

    DetailSearchClickListener(DetailActivity detailActivity) {
        activity = detailActivity;
    }

    @Override
    public final void onClick(View v) {
        // Opens the location search whether or not a location is known.
        Intent localIntent = new Intent(activity.context, FindLocationActivity.class);
        activity.context.startActivity(localIntent);
    }
}
