/*
 * Checks scene and forecast rules in plain JVM tests. Segment.selectSegment picks a scene line, or
 * a blend across a gap, from the sun's angle; SceneLoader's private parseColor is reached by
 * reflection; DaySegment.groupByDay splits samples into days and periods. Smaller cases cover
 * SolarState.updateState codes, TimeComparator ties, WallpaperUtils range mapping and Ticker
 * timing. The only shared state is WallpaperConfig.pendingUpdate, which the colour test clears
 * before it checks it.
 */
package ru.dorveto.livewallpapers.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.utils.Array;

import java.lang.reflect.Method;
import java.util.TimeZone;

import org.junit.Test;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.render.Color2;

public class SceneRulesTest {

    @Test
    public void selectSegmentMatchesTheSunOrBlendsAcrossAGap() {
        // One SolarState is reused, and its fields are changed between the cases.
        SolarState s = new SolarState(0, 0, 0);
        // The scene file's two lines: "day" above -6 degrees, "night" below.
        Segment[] dayNight = {new Segment(-6, -6, 3), new Segment(-6, -6, 4)};
        s.sunProgress = 24;
        Segment.selectSegment(dayNight, s);
        assertEquals(0, s.upIndex);
        assertEquals(30f / 96f, s.progressValue, 1e-5f); // from -6 up to 90
        s.isDaytime = false;
        s.sunProgress = -30;
        Segment.selectSegment(dayNight, s);
        assertEquals(1, s.upIndex);
        assertEquals(24f / 84f, s.progressValue, 1e-5f); // from -6 down to -90

        // Rising sun at 30 between "up" ranges 0..20 and 40..60: 10 past the first, 10 before the next.
        Segment[] gap = {new Segment(0, 20, 1), new Segment(40, 60, 1)};
        s.isDaytime = true;
        s.sunProgress = 30;
        s.sunriseAngle = 90;
        s.sunsetAngle = -90;
        Segment.selectSegment(gap, s);
        assertTrue(s.switching);
        assertEquals(0, s.upIndex);
        assertEquals(1, s.downIndex);
        // Worked: 30 is 10 past the first range's end at 20 and 10 before the next one starts at
        // 40, so the blend is halfway, 0.5.
        assertEquals(0.5f, s.switchProgress, 1e-5f);
    }

    @Test
    public void colourCellsTakeOneToSixNumbers() throws Exception {
        // parseColor is private and static, so it is fetched by reflection and called with a null
        // receiver.
        Method parse = SceneLoader.class.getDeclaredMethod("parseColor", String.class);
        parse.setAccessible(true);
        // A cell with only a file name gives no colour.
        assertNull(parse.invoke(null, "sky.png"));
        // One number is the alpha on white.
        assertEquals("r = 255 g = 255 b = 255 a = 51", parse.invoke(null, "sky.png,51").toString());
        // After the atlas and region names, three numbers are red, green and blue, with full
        // alpha.
        assertEquals("r = 255 g = 0 b = 51 a = 255", parse.invoke(null, "scene.atlas,cloud,255,0,51").toString());
        assertEquals("r = 40 g = 40 b = 90 a = 102", parse.invoke(null, "sky.png,40,40,90,102").toString());
        // Two numbers are the shade and the tint, and may be fractions.
        Color2 shaded = (Color2) parse.invoke(null, "sky.png,0.3,1.5");
        assertEquals(0.3f, shaded.getShade(), 1e-6f);
        assertEquals(1.5f, shaded.getTint(), 1e-6f);
        // Six numbers are the four channels followed by the shade and the tint.
        Color2 full = (Color2) parse.invoke(null, "sky.png,255,0,0,51,0.2,2");
        assertEquals("r = 255 g = 0 b = 0 a = 51", full.toString());
        assertEquals(0.2f, full.getShade(), 1e-6f);
        assertEquals(2f, full.getTint(), 1e-6f);
        WallpaperConfig.pendingUpdate = false;
        // "editable" returns a locked colour and sets pendingUpdate as a side effect.
        assertTrue(((Color2) parse.invoke(null, "editable")).locked);
        assertTrue(WallpaperConfig.pendingUpdate);
    }

    @Test
    public void groupByDayKeepsADayWhoseOnlySampleIsTheLast() {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Array<SolarState> states = new Array<>();
        // Worked: in UTC, 6 h and 12 h fall on day 0 and 30 h on day 1, so day 1's only sample is
        // the array's last, yet it still makes a second day.
        for (long hours : new long[] {6, 12, 30}) states.add(new SolarState(hours * 3600000L, 0, 0));
        assertEquals(2, DaySegment.groupByDay(states, utc).size);
    }

    @Test
    public void groupByDaySummarizesAPeriodWhoseOnlySampleIsTheDaysLast() {
        Array<SolarState> states = new Array<>();
        for (long hours : new long[] {6, 8, 13}) {
            SolarState s = new SolarState(hours * 3600000L, 0, 0);
            s.temperature = hours;
            states.add(s);
        }
        DaySegment afternoon = DaySegment.groupByDay(states, TimeZone.getTimeZone("UTC")).get(0).children[2];
        // The sample at 13 h lies in the 12 to 18 o'clock period, whose startTime is asserted as
        // 15 h, its midpoint.
        assertEquals(15 * 3600000L, afternoon.startTime); // the 12 to 18 o'clock period
        // Its only sample's temperature is its hour, 13, so the maximum is 13.
        assertEquals(13f, afternoon.maxValue, 0f);
    }

    @Test
    public void stateCodeTellsCloudyFromPartlyCloudyAndTiesCompareEqual() {
        SolarState s = new SolarState(5, 0, 0);
        s.cloudCover = 1f; // overcast, dry
        s.updateState();
        assertEquals(3, s.stateValue); // "Cloudy"
        s.cloudCover = 0.5f;
        s.updateState();
        assertEquals(2, s.stateValue); // "Partly cloudy"
        // Same time gives 0, even though the cloud cover and state differ.
        assertEquals(0, new TimeComparator().compare(s, new SolarState(5, 0, 0)));
        assertEquals(0, new TimeComparator().compare(s, s));
    }

    @Test
    public void rangeMappersStartAtTheirLowerBounds() {
        assertEquals(10f, WallpaperUtils.mapRangeTime(10f, 20f, -5L, 0L, 10L), 0f);
        // Worked: -5 is before the range start 0 and gives the lower bound 10; 5 is halfway
        // through 0 to 10, giving 15.
        assertEquals(15f, WallpaperUtils.mapRangeTime(10f, 20f, 5L, 0L, 10L), 1e-6f);
        assertEquals(0L, WallpaperUtils.mapRangeLong(0L, 100L, 10L, 10L, 20L));
        // Worked: 10 is the start of 10 to 20 and gives 0; 15 is halfway and gives 50.
        assertEquals(50L, WallpaperUtils.mapRangeLong(0L, 100L, 15L, 10L, 20L));
    }

    @Test
    public void tickerWaitsThenRunsThenEndsOrLoops() {
        Ticker once = new Ticker(2, 1, 4, 1); // a delay of 2 s, then a span of 4 s
        assertEquals(-2f, once.advance(10), 0f);
        assertEquals(-1f, once.advance(1), 0f);
        // Worked: the first call gives -2, the whole delay still ahead, whatever time is passed;
        // after one second -1 is left, and then 2 s finish the wait and run 1 s into the 4 s span,
        // giving 1 / 4 = 0.25.
        assertEquals(0.25f, once.advance(2), 1e-6f);
        // Running 4 s more takes it past the span's end, and it returns -2 again.
        assertEquals(-2f, once.advance(4), 0f);
        Ticker loop = new Ticker(4, 1); // no delay, a span of 4 s, over and over
        assertEquals(0f, loop.advance(10), 0f);
        // Without a delay the first call gives 0, and one second later it is 1 / 4 into the span.
        assertEquals(0.25f, loop.advance(1), 1e-6f);
    }
}
