/*
 * Robolectric tests of WeatherSourceActivity, where the user chooses a weather source and enters
 * an API key for it. The DarkSky and Weather Underground URLs point at a local stub server. Saving
 * checks the key against the chosen source over the network, then reports the outcome in a toast,
 * so the helper polls the looper until a new toast appears. A key the source accepts is stored
 * with the source and closes the screen; an empty or refused key shows an error and stores
 * nothing.
 */
package ru.dorveto.livewallpapers.UI.Activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.locks.LockSupport;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.weatherlwp.pro.R;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherSourceActivityTest {
    private HttpServer server;
    private WeatherSourceActivity activity;
    private SharedPreferences prefs;

    @Before
    public void open() throws Exception {
        server = StubServer.start(0);
        // Both key checks go to the stub server, which accepts the stub DarkSky key only for
        // DarkSky.
        WallpaperConfig.darkSkyUrl = WallpaperConfig.weatherUndergroundUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(WeatherSourceActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Chooses the source, types the key, taps save and waits (5 s at most) for the toast. */
    private String save(int source, String key) {
        activity.sourceSpinner.setSelection(source);
        // Idling lets the spinner's selection callback update the description and the key field
        // before the key is typed.
        shadowOf(getMainLooper()).idle();
        activity.keyEditText.setText(key);
        // The toast count before the click lets the loop tell a new toast from an old one.
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.saveButton).performClick();
        // At most 500 polls of 10 ms, about 5 s; the key check replies off the main thread.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == toasts; i++) {
            LockSupport.parkNanos(10_000_000);
            shadowOf(getMainLooper()).idle();
        }
        // The latest toast is returned, which is the new one unless the wait ran out.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aCheckedKeyIsStoredWithItsSource() {
        // Source 1 with the stub key passes the check and is saved.
        assertEquals(activity.getString(R.string.saved_successfully), save(1, "stub-darksky-key"));
        assertEquals(activity.getString(R.string.dark_sky_description), activity.descriptionView.getText().toString());
        assertEquals(View.VISIBLE, activity.keyEditText.getVisibility());
        assertEquals(1, prefs.getInt(activity.getString(R.string.weather_source_key), 0));
        assertEquals("stub-darksky-key", prefs.getString(activity.getString(R.string.dark_sky_api_key_key), ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyOrRefusedKeyShowsTheError() {
        // An empty key is turned down with its own message.
        assertEquals(activity.getString(R.string.key_is_empty), save(2, ""));
        // The DarkSky key is refused by source 2.
        assertEquals(activity.getString(R.string.invalid_api_key), save(2, "stub-darksky-key"));
        // Neither failed save writes a weather source, and the screen stays open.
        assertFalse(prefs.contains(activity.getString(R.string.weather_source_key)));
        assertFalse(activity.isFinishing());
    }
}
