/*
 * Exercises the weather sources against a local HTTP server or against fixed response bodies.
 * Result collects what a source hands to WeatherCallback and releases a latch on either success or
 * failure. That lets download wait for the network thread, while parse reads the answer straight
 * after parseResponse, which therefore has to deliver at once. The tests cover the span and source
 * ids of downloaded forecasts, the merging of an observation into an existing forecast, and the
 * unit conversions from a raw report. They also cover hourly precipitation from overlapping
 * periods and how failures are reported.
 */
package ru.dorveto.livewallpapers.Service.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.utils.Array;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.SolarState;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherSourceTest {
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    private HttpServer server;

    /** Takes a provider's answer as the director does: the delivered entries, or a failure. */
    private static final class Result implements WeatherCallback {
        /**
         * A single count, so whichever callback comes first releases the waiting test.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * entries and warnings hold the very lists the source delivered; the last test asserts
         * they are the same objects.
         */
        Array<SolarState> entries, warnings;
        boolean failed;

        /**
         * The time, place, source and updated flag are ignored; only the two lists are kept.
         */
        public void onWeatherReady(long time, float lat, float lng, String name, int source, Array<SolarState> fresh, Array<SolarState> warnings, boolean updated) {
            entries = fresh;
            this.warnings = warnings;
            done.countDown();
        }

        public void onDownloadFailed() {
            failed = true;
            done.countDown();
        }
    }

    /**
     * Calls the source's own fetch and waits up to 20 seconds for either callback; if neither
     * arrives, the assertion fails.
     */
    private static Result download(WeatherSource source, Array<SolarState> existing) throws InterruptedException {
        Result result = new Result();
        source.fetch(55.75f, 37.62f, "Moscow", result, existing, null, null);
        assertTrue(result.done.await(20, TimeUnit.SECONDS));
        return result;
    }

    /**
     * Sets the listener by hand and calls parseResponse directly, with no network and existing set
     * to null.
     */
    private static Result parse(WeatherSource source, String body) {
        Result result = new Result();
        source.listener = result;
        source.parseResponse(body, 55.97f, 37.41f, "Moscow", null);
        return result;
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 takes a free port, and all four source URLs point at that one server.
        server = StubServer.start(0);
        WallpaperConfig.metNoUrl = WallpaperConfig.metarUrl = WallpaperConfig.darkSkyUrl = WallpaperConfig.weatherUndergroundUrl =
                "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stopping with delay 0 frees the port at once, since each test starts its own server.
        server.stop(0);
    }

    @Test
    public void metNoThenMetarFillTheForecast() throws Exception {
        // The metNo forecast starts no later than now and runs past eight days ahead.
        Array<SolarState> metNo = download(new MetNoProvider(), null).entries;
        long now = System.currentTimeMillis();
        assertTrue(metNo.first().timestamp <= now && metNo.peek().timestamp > now + 8 * DAY);

        // Given the metNo list as existing, MetarSource returns a list that begins with its own
        // observation. The list still ends with metNo's last entry, with source 0 and the same
        // timestamp.
        Array<SolarState> merged = download(new MetarSource("UUEE"), metNo).entries;
        assertEquals(WeatherSource.SOURCE_METAR, merged.first().sourceId);
        assertEquals(0, merged.peek().sourceId);
        assertEquals(metNo.peek().timestamp, merged.peek().timestamp);
    }

    @Test
    public void darkSkyAndWeatherUndergroundFillTheForecastForAValidKeyOnly() throws Exception {
        // With this key the server returns a forecast that reaches more than six days ahead.
        WallpaperConfig.darkSkyApiKey = "stub-darksky-key";
        Array<SolarState> darkSky = download(new DarkSkyProvider(), null).entries;
        assertTrue(darkSky.peek().timestamp > System.currentTimeMillis() + 6 * DAY);
        assertEquals(WeatherSource.SOURCE_DARK_SKY, darkSky.first().sourceId);
        WallpaperConfig.weatherUndergroundApiKey = "stub-wunderground-key";
        // The WeatherUnderground answer yields exactly 240 entries.
        Array<SolarState> underground = download(new WeatherUndergroundSource(), null).entries;
        assertEquals(240, underground.size);
        assertEquals(WeatherSource.SOURCE_WEATHER_UNDERGROUND, underground.first().sourceId);

        // With an unknown key the two sources behave differently: DarkSkyProvider delivers an
        // empty list, while WeatherUndergroundSource reports a failure.
        WallpaperConfig.darkSkyApiKey = WallpaperConfig.weatherUndergroundApiKey = "unknown-key";
        assertEquals(0, download(new DarkSkyProvider(), null).entries.size);
        assertTrue(download(new WeatherUndergroundSource(), null).failed);
    }

    @Test
    public void metarReportBecomesMetricWeather() {
        // The raw report carries wind of 36 kt, light thunderstorm rain, mist, broken cloud, -1 °C
        // and a 1013 hPa pressure group.
        Array<SolarState> entries = parse(new MetarSource("UUEE"), "<response><data><METAR>"
                + "<raw_text>UUEE 150100Z 20036KT -TSRA BR BKN030 M01/M03 Q1013 RMK RAB05</raw_text>"
                + "<observation_time>2026-12-15T01:00:00Z</observation_time><temp_c>-1.0</temp_c><wind_speed_kt>36</wind_speed_kt>"
                + "<wind_dir_degrees>200</wind_dir_degrees><altim_in_hg>29.92</altim_in_hg><sky_condition sky_cover=\"BKN\"/>"
                + "</METAR></data></response>").entries;
        SolarState report = entries.first();
        // 36 knots × 0.5144 gives 18.52 m/s.
        assertEquals(18.52f, report.windSpeed, 0.01f);
        // 29.92 inHg × 33.864 gives 1013.2 hPa.
        assertEquals(1013.2f, report.pressure, 0.1f);
        // BKN gives cloud cover 0.7, the light rain gives kindRising with precipitation 0.2, TS
        // sets thunder, and BR gives fog 0.4.
        assertEquals(0.7f, report.cloudCover, 0f);
        assertEquals(SolarState.kindRising, report.condition);
        assertEquals(0.2f, report.precipitation, 0f);
        assertTrue(report.thunder);
        assertEquals(0.4f, report.fog, 0f);
        // A second entry follows half an hour after the report.
        assertEquals(report.timestamp + HOUR / 2, entries.get(1).timestamp);

        // A body that is not XML is reported through onDownloadFailed.
        assertTrue(parse(new MetarSource("UUEE"), "Forbidden").failed);
    }

    @Test
    public void metNoPeriodsGiveHourlyPrecipitationFromTheShortestCover() {
        // Two instant temperatures six hours apart, plus three precipitation periods: one hour and
        // six hours ending at t0, and six hours starting at t0.
        String t0 = "2026-12-15T00:00:00Z", t6 = "2026-12-15T06:00:00Z";
        Array<SolarState> entries = parse(new MetNoProvider(), "<weatherdata><product>"
                + "<time from=\"" + t0 + "\" to=\"" + t0 + "\"><location><temperature value=\"1\"/></location></time>"
                + "<time from=\"" + t6 + "\" to=\"" + t6 + "\"><location><temperature value=\"7\"/></location></time>"
                + "<time from=\"2026-12-14T23:00:00Z\" to=\"" + t0 + "\"><location><precipitation value=\"0.4\"/><symbol number=\"9\"/></location></time>"
                + "<time from=\"2026-12-14T18:00:00Z\" to=\"" + t0 + "\"><location><precipitation value=\"6\"/><symbol number=\"9\"/></location></time>"
                + "<time from=\"" + t0 + "\" to=\"" + t6 + "\"><location><precipitation value=\"3\"/><symbol number=\"13\"/></location></time>"
                + "</product></weatherdata>").entries;
        // Entry 0 takes 0.4 from the one-hour period, the shortest one covering it, rather than
        // the 6 of the six-hour period; symbol 9 makes it kindRising.
        assertEquals(4, entries.size);
        assertEquals(0.4f, entries.get(0).precipitation, 1e-6f);
        assertEquals(SolarState.kindRising, entries.get(0).condition);
        // Entry 1, five minutes later, lies in the period from t0 to t6: 3 mm over six hours gives
        // 0.5 per hour, and symbol 13 makes it kindFalling.
        assertEquals(entries.get(0).timestamp + 5 * 60000, entries.get(1).timestamp);
        assertEquals(0.5f, entries.get(1).precipitation, 1e-6f);
        assertEquals(SolarState.kindFalling, entries.get(1).condition);
        // The temperature is interpolated linearly between the instants: 1 + (7 − 1) × 5 / 360 ≈
        // 1.083.
        assertEquals(1 + 6 * 5 / 360f, entries.get(1).temperature, 1e-3f);

        // The metNo parser also reports a body that is not XML as a failure.
        assertTrue(parse(new MetNoProvider(), "Forbidden").failed);
    }

    @Test
    public void deliverHandsOnBothListsOfTheProvider() {
        // warnings holds one entry, so it cannot be confused with fresh, which is empty.
        Array<SolarState> fresh = new Array<SolarState>(), warnings = Array.with(new SolarState(0L, 0, 0L));
        // A minimal source whose parseResponse ignores the body and passes two prepared lists to
        // deliver.
        WeatherSource source = new WeatherSource() {
            public String buildUrl(float latitude, float longitude) {
                return "";
            }

            public void parseResponse(String response, float latitude, float longitude, String name, Array<SolarState> existing) {
                deliver(0L, latitude, longitude, name, 0, fresh, warnings);
            }
        };
        Result result = parse(source, "");
        // assertSame shows that the callback receives the very lists, not copies.
        assertSame(fresh, result.entries);
        assertSame(warnings, result.warnings);
    }
}
