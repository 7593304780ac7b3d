/*
 * Opens the more-scenes link from string resources in a viewing app, then finishes the tutorial so
 * it is not left on the back stack.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import ru.dorveto.weatherlwp.pro.R;

final class TutorialShopClickListener implements View.OnClickListener {

    private TutorialActivity activity;

    TutorialShopClickListener(TutorialActivity tutorialActivity) {
        activity = tutorialActivity;
    }

    @Override
    public final void onClick(View v) {
        Intent shopIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.context.getString(R.string.more_scenes_app_link)));
        activity.context.startActivity(shopIntent);
        activity.finish();
    }
}
