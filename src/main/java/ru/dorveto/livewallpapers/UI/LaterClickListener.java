/*
 * Dialog button handler that resets the stored install date through SettingsHelper, which feeds
 * the one-day wait in WeatherUtils.showRateDialog.
 */
package ru.dorveto.livewallpapers.UI;

import android.content.Context;
import android.content.DialogInterface;

import ru.dorveto.livewallpapers.Settings.SettingsHelper;

final class LaterClickListener implements android.content.DialogInterface.OnClickListener {
    private Context context;

    LaterClickListener(Context context){
        this.context=context;
    }

    public final void onClick(DialogInterface dialog, int which) {
        SettingsHelper.resetInstallDate(context);
    }
}
