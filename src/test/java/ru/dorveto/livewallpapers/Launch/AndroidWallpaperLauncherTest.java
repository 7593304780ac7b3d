/*
 * Robolectric tests of WallpaperListener as run by AndroidWallpaperLauncher and by
 * WallpaperFragment. Before each test a fresh Bastion7Service is registered for binding, so the
 * wallpaper's own bindService reaches it. The helpers start the engine as the system does and step
 * frames by advancing the main looper 16 ms and drawing once on the GL view. touch sends a
 * MotionEvent and then draws, so the next render sees each input. Private fields such as scene,
 * parallax and batch are read reflectively to check what a frame produced.
 */
package ru.dorveto.livewallpapers.Launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import device.DeviceGLSurfaceView;
import ru.dorveto.livewallpapers.Service.Bastion7Service;
import ru.dorveto.livewallpapers.Service.ServiceListener;
import ru.dorveto.livewallpapers.UI.Activity.DetailActivity;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.particles2.SwarmEmitter;
import ru.dorveto.weatherlwp.pro.R;

@RunWith(RobolectricTestRunner.class)
public class AndroidWallpaperLauncherTest {
    private Application app = RuntimeEnvironment.getApplication();
    private Bastion7Service weather;
    private WallpaperService.Engine engine;
    private Graphics graphics;
    private ApplicationListener listener;

    @Before
    public void bindWeatherService() {
        weather = Robolectric.buildService(Bastion7Service.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Bastion7Service.class), weather.onBind(new Intent()));
        // Cleared so that a later weatherlwp proves the scene loaded in this test.
        WallpaperConfig.launchFrom = null;
    }

    @Test
    public void liveWallpaperDrawsTheSceneWithTheWeatherTheServiceReturns() {
        startWallpaper();
        assertEquals("weatherlwp", WallpaperConfig.launchFrom);
        // 768 is 1920 x 480 / 1200, the scene's height taken at the surface's 480:1200 aspect.
        assertEquals(768, WallpaperConfig.cameraWidth); // the scene's 1080 x 1920 fitted to 480 x 1200
        assertEquals(0, raindrops(listener)); // unlicensed: the wallpaper's own clear weather

        // With the detail screen attached the service returns the stored weather: rain.
        SolarState rain = new SolarState(System.currentTimeMillis(), 0, 0);
        rain.condition = SolarState.kindRising;
        rain.precipitation = 1f;
        // The stored forecast is one rain entry timed now: kindRising with precipitation 1, the
        // kind WeatherUndergroundSource gives to rain.
        weather.getForecastManager().onWeatherReady(rain.timestamp, 0f, 0f, "", 0, Array.with(rain), null, false);
        weather.setListener(new ServiceListener() {
            public void onStatusChanged(int statusCode) {
            }

            public void onWeatherUpdated(SolarState solarState) {
            }
        });
        // Draws frames for up to 10 s until the rain layer has particles.
        for (long end = System.currentTimeMillis() + 10000; raindrops(listener) == 0 && System.currentTimeMillis() < end; ) {
            drawFrame(graphics);
        }
        assertTrue(raindrops(listener) > 0);

        // Each frame ends with the reflection pass: the band drawn through the reflection shader.
        List<Object> programs = new ArrayList<>();
        // The real GL is captured before the swap, so the proxy forwards to it rather than to
        // itself; the proxy records each glUseProgram handle and passes every call on.
        GL20 gl = Gdx.gl20;
        ((AndroidGraphics) graphics).setGL20((GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class}, (proxy, method, args) -> {
            if (method.getName().equals("glUseProgram")) programs.add(args[0]);
            return method.invoke(gl, args);
        }));
        drawFrame(graphics);
        // maskShader is the batch's private reflection program; finding its handle among this
        // frame's glUseProgram calls shows that the pass ran.
        ShaderProgram reflection = ReflectionHelpers.getField(ReflectionHelpers.getField(listener, "batch"), "maskShader");
        assertTrue(programs.contains(reflection.getHandle()));
    }

    @Test
    public void homeScreenOffsetMovesTheSceneAndTheSetGestureOpensTheDetailScreen() throws Exception {
        startWallpaper();
        ParallaxState parallax = ReflectionHelpers.getField(listener, "parallax");
        // Offset 0 with a 0.25 step is the first of five pages; frames are drawn so that render
        // passes the offset to ParallaxState.
        engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
        for (int i = 0; i < 50; i++) drawFrame(graphics);
        assertTrue(parallax.getShift() > 0); // first page: the scene's left part
        // Offset 1 is the last page; the pixel offset of -1000 is passed in, but WallpaperListener
        // keeps only xOffset.
        engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, -1000, 0);
        for (int i = 0; i < 100; i++) drawFrame(graphics);
        assertTrue(parallax.getShift() < 0);

        WallpaperConfig.launchMode = 1; // double tap
        // Cleared first, so that a true value afterwards comes from this gesture.
        WallpaperConfig.launchingDetail = false;
        doubleTap();
        // getNextStartedActivity consumes the intent, so the null check below sees only what later
        // gestures start.
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue((detail.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(WallpaperConfig.launchingDetail);

        WallpaperConfig.launchMode = 2; // three fingers
        doubleTap();
        assertNull(shadowOf(app).getNextStartedActivity());
        touch(MotionEvent.ACTION_DOWN, 1);
        // The pointer index goes in the action's upper bits: 1 << ACTION_POINTER_INDEX_SHIFT marks
        // the second finger and 2 << it the third, and each event lists all fingers down.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2);
        touch(MotionEvent.ACTION_POINTER_DOWN | 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 3);
        assertEquals(DetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fragmentDrawsTheSceneInTheDetailScreen() {
        WallpaperConfig.needsRedraw = false; // no live wallpaper running: the detail screen shows its own
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class).setup().get();
        // The fragment is found in the activity's content frame, and its own graphics are stepped
        // like the wallpaper's.
        WallpaperFragment fragment = (WallpaperFragment) detail.getSupportFragmentManager().findFragmentById(R.id.content_framelayout);

        drawUntilFirstFrame(fragment.getGraphics());
        assertEquals("weatherlwp", WallpaperConfig.launchFrom);
    }

    /** Starts the live wallpaper as the system does (service, engine, surface, visible) and draws its first frame. */
    private void startWallpaper() {
        AndroidWallpaperLauncher launcher = Robolectric.buildService(AndroidWallpaperLauncher.class).create().get();
        engine = launcher.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 1200);
        // isVisible reads mReportedVisible, so the field is set directly before the visibility
        // callback.
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mReportedVisible", true);
        engine.onVisibilityChanged(true);
        graphics = launcher.getLiveWallpaper().getGraphics();
        listener = launcher.getLiveWallpaper().getApplicationListener();
        drawUntilFirstFrame(graphics);
    }

    private void doubleTap() throws InterruptedException {
        // Each touch draws a frame, so the down and the up reach render in separate frames.
        touch(MotionEvent.ACTION_DOWN, 1);
        touch(MotionEvent.ACTION_UP, 1);
        Thread.sleep(60); // the second tap 50 to 270 ms after the first
        touch(MotionEvent.ACTION_DOWN, 1);
        touch(MotionEvent.ACTION_UP, 1);
    }

    /** A touch event with the given number of fingers, then a frame. */
    private void touch(int action, int fingers) {
        // Pointer ids run from 0 to n-1, at x 100, 200 and 300 and y 600, in screen pixels.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 100 + 100 * i;
            at[i].y = 600;
        }
        // The remaining arguments to obtain are meta state, button state, x and y precision of 1,
        // device id, edge flags, source and flags, all zero except the precisions.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        drawFrame(graphics);
    }

    /** Frames of the GL thread stand-in, 16 ms of main-looper time apart, until the first frame is drawn. */
    private static void drawUntilFirstFrame(Graphics graphics) {
        // Bounded at 60 s, so a wallpaper that never draws fails the assertion instead of looping
        // forever.
        for (long end = System.currentTimeMillis() + 60000; WallpaperConfig.firstFrame && System.currentTimeMillis() < end; ) {
            drawFrame(graphics);
        }
        assertFalse(WallpaperConfig.firstFrame);
    }

    private static void drawFrame(Graphics graphics) {
        // Main-looper time moves 16 ms, then one frame is drawn on this thread through the GL
        // view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        ((DeviceGLSurfaceView) ((AndroidGraphics) graphics).getView()).drawFrame();
    }

    private static int raindrops(ApplicationListener listener) {
        Object scene = ReflectionHelpers.getField(listener, "scene");
        // The first SwarmEmitter layer is taken as the rain layer, and its current particle count
        // is returned.
        for (Object layer : (Array<?>) ReflectionHelpers.getField(scene, "layers")) {
            if (layer instanceof SwarmEmitter) return ((Array<?>) ReflectionHelpers.getField(layer, "particles")).size;
        }
        throw new AssertionError("no rain layer");
    }
}
