/*
 * Click handler that logs an "open_fb_link" analytics event with an empty bundle, then passes the
 * owning SocialPreference's context, a fixed app package name and the fb_link string to
 * SocialPreference.openLink.
 */
package ru.dorveto.livewallpapers.UI.Custom;

import android.os.Bundle;
import android.view.View;

import ru.dorveto.weatherlwp.pro.R;

final class FacebookClickListener implements View.OnClickListener {
    private SocialPreference preference;

    FacebookClickListener(SocialPreference preference){
        this.preference = preference;
    }

    @Override
    public final void onClick(View v) {
        Bundle bundle = new Bundle();
        preference.analytics.logEvent("open_fb_link", bundle);
        SocialPreference.openLink(preference.context, "com.facebook.katana", preference.context.getString(R.string.fb_link));
    }
}
