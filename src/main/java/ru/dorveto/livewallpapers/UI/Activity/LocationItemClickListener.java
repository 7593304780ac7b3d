/*
 * Handles a pick in the location drop-down. It reads the row back from the activity's adapter,
 * parses its coordinates and hands them, with the first-line name, to the service updater as the
 * manual location, then closes the search screen.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

final class LocationItemClickListener implements android.widget.AdapterView.OnItemClickListener {

    private FindLocationActivity activity;

    LocationItemClickListener(FindLocationActivity findLocationActivity) {
        activity = findLocationActivity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        // Without a bound service, the pick is ignored and the screen stays open.
        if (!activity.serviceBound) {
            return;
        }
        try {
            HashMap <String, String> entry = (HashMap <String, String>) activity.adapter.getItem(position);
            float latitude = Float.parseFloat(entry.get("lat"));
            float longitude = Float.parseFloat(entry.get("lng"));
            String featureName = entry.get("line1");
            activity.locationService.getUpdater().setManualLocation(latitude, longitude, featureName);
            activity.finish();
        } catch (Exception e) {
            // A missing or unparsable value is printed, and the screen stays open.
            e.printStackTrace();
        }
    }
}
