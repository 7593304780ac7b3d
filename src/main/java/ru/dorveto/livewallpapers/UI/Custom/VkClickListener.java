/*
 * Click handler that logs an "open_vk_link" analytics event with an empty bundle, then passes the
 * owning SocialPreference's context, a fixed app package name and the vk_link string to
 * SocialPreference.openLink.
 */
package ru.dorveto.livewallpapers.UI.Custom;

import android.os.Bundle;
import android.view.View;

import ru.dorveto.weatherlwp.pro.R;

final class VkClickListener implements View.OnClickListener {
    private SocialPreference preference;

    VkClickListener(SocialPreference preference){
        this.preference = preference;
    }

    @Override
    public final void onClick(View v) {
        Bundle bundle = new Bundle();
        preference.analytics.logEvent("open_vk_link", bundle);
        SocialPreference.openLink(preference.context, "com.vkontakte.android", preference.context.getString(R.string.vk_link));
    }
}
