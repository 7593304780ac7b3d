/*
 * Dialog button handler that opens the app_link string resource with ACTION_VIEW, started from the
 * context given at construction, so the link opens in whatever app handles that URI.
 */
package ru.dorveto.livewallpapers.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import ru.dorveto.weatherlwp.pro.R;

final class GooglePlayClickListener implements android.content.DialogInterface.OnClickListener {

    private Context context;

    GooglePlayClickListener(Context context){
        this.context=context;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // Ссылка на приложение
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.app_link)));
        context.startActivity(intent);
    }
}
