package ru.dorveto.livewallpapers.Launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.utils.Array;

import java.time.Duration;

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
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.particles2.SwarmEmitter;

@RunWith(RobolectricTestRunner.class)
public class AndroidWallpaperLauncherTest {
    private Application app = RuntimeEnvironment.getApplication();
    private Bastion7Service weather;

    @Before
    public void bindWeatherService() {
        weather = Robolectric.buildService(Bastion7Service.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Bastion7Service.class), weather.onBind(new Intent()));
        WallpaperConfig.launchFrom = null;
    }

    @Test
    public void liveWallpaperDrawsTheSceneWithTheWeatherTheServiceReturns() {
        // As the system starts a live wallpaper: service, engine, surface, visible.
        AndroidWallpaperLauncher launcher = Robolectric.buildService(AndroidWallpaperLauncher.class).create().get();
        WallpaperService.Engine engine = launcher.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mReportedVisible", true);
        engine.onVisibilityChanged(true);
        Graphics graphics = launcher.getLiveWallpaper().getGraphics();
        ApplicationListener listener = launcher.getLiveWallpaper().getApplicationListener();

        drawUntilFirstFrame(graphics);
        assertEquals("weatherlwp", WallpaperConfig.launchFrom);
        assertEquals(1800, WallpaperConfig.cameraHeight); // the scene's 1080 x 1920 fitted to 480 x 800
        assertEquals(0, raindrops(listener)); // unlicensed: the wallpaper's own clear weather

        // With the detail screen attached the service returns the stored weather: rain.
        SolarState rain = new SolarState(System.currentTimeMillis(), 0, 0);
        rain.condition = SolarState.kindRising;
        rain.precipitation = 1f;
        weather.getForecastManager().onWeatherReady(rain.timestamp, 0f, 0f, "", 0, Array.with(rain), null, false);
        weather.setListener(new ServiceListener() {
            public void onStatusChanged(int statusCode) {
            }

            public void onWeatherUpdated(SolarState solarState) {
            }
        });
        for (long end = System.currentTimeMillis() + 10000; raindrops(listener) == 0 && System.currentTimeMillis() < end; ) {
            drawFrame(graphics);
        }
        assertTrue(raindrops(listener) > 0);
    }

    /** Stands in for DetailActivity, the fragment's host, until that starts under Robolectric. */
    public static class Host extends FragmentActivity implements AndroidFragmentApplication.Callbacks {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            content.setId(1);
            setContentView(content);
            getSupportFragmentManager().beginTransaction().add(1, new WallpaperFragment()).commitNow();
        }

        @Override
        public void exit() {
        }
    }

    @Test
    public void fragmentDrawsTheSceneInItsHostActivity() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        WallpaperFragment fragment = (WallpaperFragment) host.getSupportFragmentManager().getFragments().get(0);

        drawUntilFirstFrame(fragment.getGraphics());
        assertEquals("weatherlwp", WallpaperConfig.launchFrom);
    }

    /** Frames of the GL thread stand-in, 16 ms of main-looper time apart, until the first frame is drawn. */
    private static void drawUntilFirstFrame(Graphics graphics) {
        for (long end = System.currentTimeMillis() + 60000; WallpaperConfig.firstFrame && System.currentTimeMillis() < end; ) {
            drawFrame(graphics);
        }
        assertFalse(WallpaperConfig.firstFrame);
    }

    private static void drawFrame(Graphics graphics) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        ((DeviceGLSurfaceView) ((AndroidGraphics) graphics).getView()).drawFrame();
    }

    private static int raindrops(ApplicationListener listener) {
        Object scene = ReflectionHelpers.getField(listener, "scene");
        for (Object layer : (Array<?>) ReflectionHelpers.getField(scene, "layers")) {
            if (layer instanceof SwarmEmitter) return ((Array<?>) ReflectionHelpers.getField(layer, "particles")).size;
        }
        throw new AssertionError("no rain layer");
    }
}
