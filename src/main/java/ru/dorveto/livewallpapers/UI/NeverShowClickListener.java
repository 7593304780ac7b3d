/*
 * Dialog button handler that passes true to SettingsHelper.dismissRateMessage; once
 * isRateMessageDismissed reports it, showRateDialog stops showing the rate dialog.
 */
package ru.dorveto.livewallpapers.UI;

import android.content.Context;
import android.content.DialogInterface;

import ru.dorveto.livewallpapers.Settings.SettingsHelper;

final class NeverShowClickListener implements android.content.DialogInterface.OnClickListener{
    private Context context;

    NeverShowClickListener(Context context){
        this.context=context;
    }
    public final void onClick(DialogInterface dialog, int which) {
        SettingsHelper.dismissRateMessage(context, true);
    }

}
