/*
 * Hosts SettingsFragment as the activity's whole content and publishes itself in the static
 * activityInstance, which the listeners and SettingsFragment.refreshSummaries use as their
 * Context. The launch intent goes to the fragment before the transaction commits, so a request for
 * a nested page is read before the fragment's onCreate. The up button closes the activity.
 */
package ru.dorveto.livewallpapers.Settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.dorveto.weatherlwp.pro.R;

public class LiveWallpaperSettings extends AppCompatActivity {
    /**
     * Set in every onCreate; remains null until the first onCreate runs, and refreshSummaries
     * returns early in that case.
     */
    public static Context activityInstance;
    private SettingsFragment mSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityInstance = this;

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // readPageFromIntent must run before commit, because the fragment's onCreate consumes
        // mPendingPage. Any exception here is only printed, which leaves the activity without
        // content.
        try {
            // create the fragment first
            mSettingsFragment = new SettingsFragment();
            // ask to open a specific page
            boolean specificPage = mSettingsFragment.readPageFromIntent(getIntent());
            // set the contents of the activity
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, mSettingsFragment)
                    .commit();
            // Give nice transitions for specific pages
            if (specificPage) overridePendingTransition(R.anim.settings_in, R.anim.settings_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Uses the same animation pair as the page-opening transition in onCreate.
        finish();
        overridePendingTransition(R.anim.settings_in, R.anim.settings_out);
        return true;
    }
}
