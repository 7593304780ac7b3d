/*
 * Lets the user search for a place by name and pick it as the weather location. A search runs the
 * platform Geocoder on the typed text, turns each usable address into a two-line LocationEntry and
 * shows the entries in the text field's drop-down. LocationItemClickListener then passes the
 * chosen coordinates to the bound service. The service is bound in onStart and released in onStop,
 * and FindLocationServiceConnection fills locationService and serviceBound, so picks are ignored
 * until the connection arrives.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.dorveto.livewallpapers.Service.Bastion7Service;
import ru.dorveto.weatherlwp.pro.R;

public class FindLocationActivity extends AppCompatActivity {
    private Intent serviceIntent;
    Bastion7Service locationService;
    /**
     * True only between the connection callback and a disconnect or onStop.
     * LocationItemClickListener checks it before touching locationService.
     */
    boolean serviceBound = false;

    private ServiceConnection serviceConnection;
    private Context context;

    @Override
    public void finish() {
        super.finish();
        // Setting the transition after super.finish plays the same enter and exit animations on
        // close as on open.
        overridePendingTransition(R.anim.settings_in, R.anim.settings_out);
    }

    private AutoCompleteTextView  locationInput;
    private Geocoder geocoder;
    /**
     * Rebuilt on every search. LocationItemClickListener reads rows back from it by position.
     */
    SimpleAdapter adapter;

    /**
     * Backing list for the adapter, cleared after each successful lookup so it holds only the
     * latest results.
     */
    private List results = new ArrayList();

    /**
     * Map keys for each row's two text lines, matched by index to the text1 and text2 views of the
     * platform two-line list item.
     */
    private static final String[] lineKeys = new String[] {"line1", "line2"};
    private static final int[] lineViewIds = new int[] {android.R.id.text1, android.R.id.text2};

    public void onClick(View v) {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is dismissed before searching; any failure is printed and the search
            // goes on.
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Asks the Geocoder for at most 20 matches. An IOException from the lookup ends in the
            // network toast below.
            List<Address> addresses = geocoder.getFromLocationName(locationInput.getText().toString(), 20);

            // Cleared only after the lookup returns, so a failed lookup keeps the previous
            // results.
            results.clear();

            if (addresses != null && addresses.size() > 0) {
                for (int i = 0; i < addresses.size(); i++) {
                    LocationEntry entry = new LocationEntry(this);

                    // Addresses missing either coordinate are skipped, since a pick needs both lat
                    // and lng.
                    if (!addresses.get(i).hasLatitude() || !addresses.get(i).hasLongitude()) {
                        continue;
                    }

                    String featureName = addresses.get(i).getFeatureName();
                    String country = "";
                    String adminArea = "";
                    String subAdminArea = "";
                    String locality = "";


                    // Only addresses with a feature name become rows. That name is the first line
                    // and the name later given to the service.
                    if (featureName != null) {
                        entry.put(lineKeys[0], featureName);

                        if (addresses.get(i).getCountryName() != null) {
                            country = addresses.get(i).getCountryName();
                        }
                        // Each part is blanked when it repeats a broader one, so no two non-empty
                        // parts of the second line are equal.
                        if (addresses.get(i).getAdminArea() != null) {
                            adminArea = addresses.get(i).getAdminArea();
                            if (adminArea.equals(country)) {
                                adminArea = "";
                            }
                        }
                        if (addresses.get(i).getSubAdminArea() != null) {
                            subAdminArea = addresses.get(i).getSubAdminArea();
                            if (subAdminArea.equals(adminArea) || subAdminArea.equals(country)) {
                                subAdminArea = "";
                            }
                        }
                        if (addresses.get(i).getLocality() != null) {
                            locality = addresses.get(i).getLocality();
                            if (locality.equals(subAdminArea)
                                    || locality.equals(adminArea) || locality.equals(country)) {
                                locality = "";
                            }
                        }

                        // Separators go only between non-empty parts. Example: country France,
                        // admin area Ile-de-France, sub-admin area Paris and locality Paris drop
                        // the locality and give "France, Ile-de-France, Paris"; a lone country
                        // gives just "France".
                        if (!adminArea.equals("") && !country.equals("")) {
                            country += ", ";
                        }
                        String line = country + adminArea;

                        if (!subAdminArea.equals("") && !line.equals("")) {
                            line += ", ";
                        }
                        line += subAdminArea;

                        if (!locality.equals("") && !line.equals("")) {
                            line += ", ";
                        }
                        line += locality;
                        entry.put(lineKeys[1], line);

                        // Coordinates are stored as strings in the row map, and
                        // LocationItemClickListener parses them back with Float.parseFloat.
                        entry.put("lat", "" + addresses.get(i).getLatitude());
                        entry.put("lng", "" + addresses.get(i).getLongitude());
                        // Stores the raw locality for LocationEntry.toString, not the
                        // de-duplicated one, so it may be null.
                        entry.locality = addresses.get(i).getLocality();

                        results.add(entry);
                    }
                }
            }

            // A new adapter over the shared results list replaces the old one, and showDropDown
            // opens it without waiting for more typing.
            adapter = new SimpleAdapter(this.context, results,
                    android.R.layout.simple_list_item_2, lineKeys, lineViewIds);

            locationInput.setAdapter(adapter);
            locationInput.showDropDown();
        } catch (IOException e) {
            e.printStackTrace();
            // The list and adapter stay as they were, and the toast reports a network problem for
            // any I/O failure of the lookup.
            Toast.makeText(this.context, getString(R.string.network_disabled), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.settings_in, R.anim.settings_out);
        try {
            // Turns on up navigation in the action bar; any exception is printed and creation
            // continues.
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_location);
        Log.d("LAUNCH", "LAUNCH FindLocationActivity");
        this.context = this;
        this.geocoder = new Geocoder(this.context, Locale.getDefault());

        this.locationInput = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView);
        // Only the intent and the connection are built here; binding waits for onStart.
        this.serviceIntent = new Intent(this, Bastion7Service.class);
        this.serviceConnection = new FindLocationServiceConnection(this);
        // Picks from the drop-down go to LocationItemClickListener, which acts only once the
        // service is bound.
        this.locationInput.setOnItemClickListener(new LocationItemClickListener(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed. The connection callback comes later, so
        // serviceBound stays false until then.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The bind in onStart is released whether or not the service has connected yet.
        unbindService(serviceConnection);
        serviceBound = false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow closes the screen through finish, so the exit animation plays.
        finish();
        return true;
    }
}
