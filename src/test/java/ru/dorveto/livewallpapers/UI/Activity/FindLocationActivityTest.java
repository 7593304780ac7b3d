/*
 * Robolectric tests of FindLocationActivity, the screen where the user searches for a place by
 * name and picks one for the weather service. Before each test the shared bindable Bastion7Service
 * is registered and the screen is opened with the looper idled, so the service connection has been
 * delivered. A search types a name, taps the button beside the field and idles; picking a result
 * writes its coordinates and name into the service's updater and finishes the screen. The last
 * test counts the application's bound connections to check that stopping the screen unbinds it,
 * whether or not the service ever connected.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import ru.dorveto.livewallpapers.Service.Bastion7Service;
import ru.dorveto.weatherlwp.pro.R;

@RunWith(RobolectricTestRunner.class)
public class FindLocationActivityTest {
    private Bastion7Service service;
    private FindLocationActivity activity;
    private AutoCompleteTextView input;

    @Before
    public void open() {
        // Registering the service first is what lets the screen's bindService connect to this
        // instance.
        service = DetailActivityTest.bindableService();
        activity = Robolectric.buildActivity(FindLocationActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        input = activity.findViewById(R.id.autoCompleteTextView);
    }

    /** Types the name and taps the search button beside it. */
    private void search(String name) {
        input.setText(name);
        ((ViewGroup) input.getParent()).getChildAt(1).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void pickingAFoundPlaceSetsTheServiceLocation() {
        search("moscow");
        assertTrue(input.isPopupShowing());
        // "moscow" gives two results; the second is the one in the United States.
        assertEquals(2, input.getAdapter().getCount());
        assertEquals("United States, Moscow", ((Map) input.getAdapter().getItem(1)).get("line2"));

        // Selecting index 1 and completing acts like tapping the second row in the popup.
        input.setListSelection(1);
        input.performCompletion();
        shadowOf(getMainLooper()).idle();
        // The pick stores latitude 46.7324 and longitude -117.0002 with the bare name "Moscow".
        assertEquals(46.7324f, service.getUpdater().latitude, 1e-4f);
        assertEquals(-117.0002f, service.getUpdater().longitude, 1e-4f);
        assertEquals("Moscow", service.getUpdater().locationName);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyPlaceNameFindsNothing() {
        // A name of only a space gives no results, leaves the service without a location and keeps
        // the screen open.
        search(" ");
        assertEquals(0, input.getAdapter().getCount());
        assertFalse(service.getUpdater().hasLocation);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavingTheScreenReleasesTheServiceConnectedOrNot() {
        Application app = activity.getApplication();
        // The count before the second screen opens is the baseline; the new screen's connection is
        // added at index bound.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // Only create and start run, and the looper is not idled, so the connection callback has
        // not arrived yet.
        ActivityController<FindLocationActivity> screen = Robolectric.buildActivity(FindLocationActivity.class).create().start();
        screen.stop(); // before the service has connected
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());

        screen.restart();
        // Idling after the restart delivers the connection, which sets serviceBound.
        shadowOf(getMainLooper()).idle();
        assertTrue(screen.get().serviceBound);
        // The service's process went away: the binding stays until the screen releases it.
        shadowOf(app).getBoundServiceConnections().get(bound).onServiceDisconnected(null);
        screen.stop();
        // The count back at the baseline shows that stop unbinds even after a disconnect.
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }
}
