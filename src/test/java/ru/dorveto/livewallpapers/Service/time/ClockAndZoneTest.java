/*
 * Tests two time helpers. TimeZoneDirector fetches the zone of a place from a local server and
 * formats times in that zone. ServerClock eases its correction toward a target over repeated
 * update calls.
 */
package ru.dorveto.livewallpapers.Service.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import ru.dorveto.livewallpapers.WallpaperConfig;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ClockAndZoneTest {
    private static final long HOUR = 3600000L;
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void timeZoneFetchSetsTheZoneOfThePlace() throws Exception {
        HttpServer server = StubServer.start(0);
        WallpaperConfig.timeZoneDbUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        TimeZoneDirector zone = new TimeZoneDirector(context, null, new ServerClock(context));
        // These coordinates lie in a UTC+9 zone, which the assertions below expect; the call has
        // finished its fetch before the server is stopped.
        zone.updateLocation(35.68f, 139.69f, false);
        server.stop(0);
        assertEquals(9 * HOUR, zone.getTimeZone().getRawOffset());
        // The zone must differ from the device default, so the result came from the fetch.
        assertNotEquals(TimeZone.getDefault().getID(), zone.getTimeZone().getID());
        // Epoch 0 formatted in a UTC+9 zone reads 09:00.
        assertEquals("09:00", zone.formatTimeInZone(0L, new SimpleDateFormat("HH:mm"), false));
    }

    @Test
    public void correctionsEaseInAndSnap() {
        ServerClock clock = new ServerClock(context);
        // correctTo sets a one-hour target, and the first update moves a tenth of the way: 360 s,
        // to within one second.
        clock.correctTo(clock.getCurrentTime() + HOUR);
        clock.update();
        assertEquals(HOUR / 10, clock.getCorrectedTime() - clock.getCurrentTime(), 1000);
        // After 30 more updates the full hour is reached and syncing has ended.
        for (int i = 0; i < 30; i++) clock.update();
        assertEquals(HOUR, clock.getCorrectedTime() - clock.getCurrentTime(), 1000);
        assertFalse(clock.isSyncing());

        // correctGradually back to zero offset moves half of the remaining gap in one update: 3600
        // s down to 1800 s.
        clock.correctGradually(clock.getCurrentTime());
        clock.update();
        assertEquals(HOUR / 2, clock.getCorrectedTime() - clock.getCurrentTime(), 1000);
    }
}
