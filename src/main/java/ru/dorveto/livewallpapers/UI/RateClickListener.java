/*
 * Positive button of the rate dialog: it opens the app_link resource through ACTION_VIEW and then
 * marks the rate message dismissed, so showRateDialog stops offering it.
 */
package ru.dorveto.livewallpapers.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import ru.dorveto.livewallpapers.Settings.SettingsHelper;
import ru.dorveto.weatherlwp.pro.R;

final class RateClickListener implements android.content.DialogInterface.OnClickListener {

    private Context context;

    RateClickListener(Context context){
        this.context=context;
    }
    public final void onClick(DialogInterface dialog, int which) {
        // Ссылка на приложение
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.app_link)));
        context.startActivity(intent);
        // Runs only after startActivity returns; if no activity handles the link, startActivity
        // throws and the dismissal is skipped.
        SettingsHelper.dismissRateMessage(context, true);
    }
}
