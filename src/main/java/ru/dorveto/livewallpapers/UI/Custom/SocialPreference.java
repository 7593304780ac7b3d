/*
 * Preference row showing three image buttons, each given a click listener built with this
 * preference. openLink tries to open a URL in a specific app package first and falls back to any
 * handler for the link.
 */
package ru.dorveto.livewallpapers.UI.Custom;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;

import ru.dorveto.weatherlwp.pro.R;

/**
 * This class is responsible for displaying social network buttons.
 */
public class SocialPreference extends Preference {
    /**
     * Package-visible and set once in the constructor.
     */
    FirebaseAnalytics analytics;
    Context context;

    public SocialPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        this.analytics = FirebaseAnalytics.getInstance(context);
    }

    public static void openLink(Context context, String packageName, String url) {
        Uri page = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, page);
        // Restricting the intent to a package makes startActivity throw ActivityNotFoundException
        // when no activity in that package handles it.
        intent.setPackage(packageName);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The retry drops the package restriction, so the system picks any app able to view
            // the URL, such as a browser.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        final ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(getContext()).
                inflate(R.layout.social_preference_layout, null);

        layout.findViewById(R.id.vkImageView).setOnClickListener(new VkClickListener(this));
        layout.findViewById(R.id.fbImageView).setOnClickListener(new FacebookClickListener(this));
        layout.findViewById(R.id.instImageView).setOnClickListener(new InstagramClickListener(this));

        return layout;
    }
}
