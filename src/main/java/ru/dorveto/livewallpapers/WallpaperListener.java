/*
 * Runs the wallpaper's frame loop on libGDX's render thread. create binds Bastion7Service and
 * returns at once. Until onServiceConnected stores the service, render does nothing. The first
 * render after that builds the scene through SceneLoader, passing the service's licence gate, and
 * then sizes the camera and batch, because every earlier resize returned early. Each later frame
 * waits for the scene's assets and paces itself by maxFps. It then feeds weather, touch, tilt and
 * the stored home-screen offset into ParallaxState before updating and drawing. dispose releases
 * the loader and batch and unbinds.
 */
package ru.dorveto.livewallpapers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.SensorManager;
import android.os.IBinder;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidWallpaperListener;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import ru.dorveto.livewallpapers.Service.Bastion7Service;
import ru.dorveto.livewallpapers.Service.ServiceBinder;
import ru.dorveto.livewallpapers.UI.Activity.DetailActivity;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SceneLoader;
import ru.dorveto.livewallpapers.core.ShaderBatch;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.render.Scene;
import ru.dorveto.livewallpapers.sound.AmbientMixer;

/**
 * The libGDX application of the live wallpaper and of WallpaperFragment. The scene is loaded once
 * Bastion7Service is bound, from the service's AssetLocation; every frame takes the service's
 * weather state, feeds ParallaxState with the frame time, the touch and the home-screen offset,
 * and updates and draws the scene, its reflection pass and the ambient sounds, at most maxFps
 * frames a second.
 */
public class WallpaperListener implements ApplicationListener, AndroidWallpaperListener, ServiceConnection {

    private Context context;
    /**
     * Set and cleared by the ServiceConnection callbacks; while it is null, render stops at its
     * first line.
     */
    private Bastion7Service service;
    private SceneLoader sceneLoader;
    private ParallaxState parallax;
    private AmbientMixer mixer;
    private OrthographicCamera camera;
    private ShaderBatch batch;
    /**
     * Null until the first render with a bound service; once built, the scene is kept even if the
     * service disconnects and reconnects.
     */
    private Scene scene;
    // Home-screen position, 0 (first page) to 1 (last page).
    private float xOffset = 0.5f;
    private Vector3 touch = new Vector3();
    private long lastFrame;

    public WallpaperListener(Context context) {
        this.context = context;
    }

    @Override
    public void create() {
        sceneLoader = new SceneLoader();
        parallax = new ParallaxState(sceneLoader);
        mixer = new AmbientMixer();
        camera = new OrthographicCamera();
        context.bindService(new Intent(context, Bastion7Service.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void resize(int width, int height) {
        // The camera follows the scene's size, so sizing waits for the scene.
        if (scene == null) return;
        // setApplicationSize updates the shared sizes before cameraWidth and cameraHeight are read
        // for the camera.
        WallpaperUtils.setApplicationSize(width, height);
        camera.setToOrtho(false, WallpaperConfig.cameraWidth, WallpaperConfig.cameraHeight);
        // The batch, with 5000 as its size argument, is made on the first resize that has a scene;
        // later resizes only call createBuffers.
        if (batch == null) {
            batch = new ShaderBatch(5000, camera);
        } else {
            batch.createBuffers();
        }
    }

    @Override
    public void render() {
        if (service == null) return;
        if (scene == null) {
            scene = sceneLoader.attachObjects(service.getDataManager().getLicenseGate());
            resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }
        // Layers take their textures from the asset manager on their first update.
        if (!sceneLoader.isLoaded()) return;
        // A frame is drawn no sooner than 1/maxFps s after the previous one.
        try {
            // Example at maxFps 30: the last frame started at 1000 ms and it is now 1010, so the
            // sleep is 1000 + 33 - 1010 = 23 ms. A late frame gives a negative wait, which is
            // clamped to 0, and since lastFrame starts at 0 the first frame never waits.
            Thread.sleep(Math.max(0, lastFrame + 1000 / WallpaperConfig.maxFps - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the thread's owner still sees it, and the frame
            // goes on.
            Thread.currentThread().interrupt();
        }
        lastFrame = System.currentTimeMillis();

        SolarState weather = service.updateCurrentWeather();
        // Maps screen pixels into camera coordinates, the space the scene is drawn in, reusing one
        // vector every frame.
        camera.unproject(touch.set(Gdx.input.getX(), Gdx.input.getY(), 0));
        // Frame time is passed in milliseconds and the accelerometer in units of g, so a phone
        // held upright reads about 1 on Y.
        parallax.update(Gdx.graphics.getDeltaTime() * 1000, 0, xOffset,
                Gdx.input.getAccelerometerX() / SensorManager.GRAVITY_EARTH,
                Gdx.input.getAccelerometerY() / SensorManager.GRAVITY_EARTH,
                Gdx.input.isTouched(), Gdx.input.justTouched(), new Vector2(touch.x, touch.y));
        // launchMode 1 opens the detail screen on a double tap, 2 on a three-finger touch.
        if (WallpaperConfig.launchMode == 1 && parallax.isTapped() || WallpaperConfig.launchMode == 2 && parallax.isThreeFingers()) {
            Intent intent = new Intent(context, DetailActivity.class);
            // NEW_TASK is needed because context need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            WallpaperConfig.launchingDetail = true;
        }
        scene.update(parallax, weather);
        mixer.update(parallax, weather);

        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        camera.update();
        batch.setProjectionMatrix(camera.combined);
        batch.begin();
        scene.render(batch);
        // The reflection pass: the canvas band composited through the reflection shader, with the
        // mask the Waves layer has just drawn.
        batch.beginScene();
        batch.endScene();
        batch.end();
        // Cleared only after a complete frame; the tests and AppRun wait on it.
        WallpaperConfig.firstFrame = false;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
        // Relies on create having run; batch stays null if resize never ran with a scene.
        sceneLoader.release();
        if (batch != null) batch.dispose();
        context.unbindService(this);
    }

    @Override
    public void offsetChange(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        // Only the horizontal offset is kept, and render passes it to ParallaxState on the next
        // frame.
        this.xOffset = xOffset;
    }

    @Override
    public void previewStateChange(boolean isPreview) {
    }

    @Override
    public void iconDropped(int x, int y) {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((ServiceBinder) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // render then returns at once; after a reconnection the scene already built is reused.
        service = null;
    }
}
