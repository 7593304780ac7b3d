/*
 * Loads the weather wallpaper's scene through SceneLoader inside a headless libGDX application
 * whose GL is the DeviceGL20 proxy, then drives the scene and checks what its layers, loader,
 * batch, comparator and wave field do, often by reading private fields through reflection. One
 * application is started before all tests and exited after them, so every test shares the same Gdx
 * statics. The frames helper keeps the order each frame needs: parallax.update, then scene.update
 * with a SolarState, then render between batch.begin and batch.end. Particle counts come from the
 * particles array of the first layer of the asked type, and a type with no layer fails the test.
 */
package ru.dorveto.livewallpapers.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.utils.Array;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import device.DeviceGL20;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.AssetLocation;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SceneLoader;
import ru.dorveto.livewallpapers.core.ShaderBatch;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.particles.WaveField;
import ru.dorveto.livewallpapers.particles2.BurstEmitter;
import ru.dorveto.livewallpapers.particles2.RingEmitter;
import ru.dorveto.livewallpapers.particles2.Shoal;
import ru.dorveto.livewallpapers.particles2.SwarmEmitter;
import ru.dorveto.livewallpapers.particles3.ParticleEffect;

/** The wallpaper's scene, loaded and run on libGDX's headless backend with the stand-in GL. */
public class SceneTest {
    /**
     * Kept only so stop() can exit it after the last test.
     */
    private static HeadlessApplication app;

    @BeforeClass
    public static void startGdx() {
        app = new HeadlessApplication(new ApplicationAdapter() {});
        // Set after the application exists, so these replace the GL the headless backend
        // installed; Gdx.gl and Gdx.gl20 point at one proxy, which keeps its ids and linked
        // shaders across every test.
        Gdx.gl = Gdx.gl20 = DeviceGL20.create();
    }

    @AfterClass
    public static void stop() {
        app.exit();
    }

    @Test
    public void everyLayerRunsAndFollowsTheWeather() throws Exception {
        SceneLoader loader = new SceneLoader();
        Scene scene = load(loader);
        WallpaperUtils.setApplicationSize(1080, 1920);
        OrthographicCamera camera = new OrthographicCamera();
        camera.setToOrtho(false, WallpaperConfig.cameraWidth, WallpaperConfig.cameraHeight);
        ShaderBatch batch = new ShaderBatch(5000, camera);
        ParallaxState parallax = new ParallaxState(loader);
        Set<Class<?>> kinds = new HashSet<>();
        // A set of classes, so several layers of one class count once.
        for (Object layer : layers(scene)) kinds.add(layer.getClass());
        // One layer class per type keyword of positions.txt (PlaneTrail included).
        assertEquals(31, kinds.size());

        // Four seconds of full cloud, condition kindRising and precipitation 0.8.
        frames(scene, parallax, batch, night(1f, SolarState.kindRising, 0.8f), 40);
        assertTrue(alive(scene, SwarmEmitter.class) > 0);
        assertEquals(0, alive(scene, RingEmitter.class)); // the stars' cells hide them under clouds
        assertEquals(0, alive(scene, Shoal.class));

        // The same scene and layers carry on from the first phase, so the counts below depend on
        // what that phase left behind.
        frames(scene, parallax, batch, night(0f, 0, 0f), 80);
        assertEquals(0, alive(scene, SwarmEmitter.class)); // the last drops have fallen out
        assertEquals(40, alive(scene, RingEmitter.class)); // the Stars line asks for 40
        assertTrue(alive(scene, Shoal.class) > 0); // fireflies on a dry night
    }

    @Test
    public void cloudCoverPicksTheCloudColumnAndTheBlendBetweenColumns() {
        SceneLoader loader = new SceneLoader();
        Scene scene = load(loader);
        ParallaxState parallax = new ParallaxState(loader);
        // The scene has 2 cloud columns, each held for half its share (config line: 2, 0.5).
        SolarState s = night(0.5f, 0, 0f);
        scene.update(parallax, s);
        assertEquals(1, s.upIndex); // the night timing line
        assertEquals(0, s.frameCount);
        assertTrue(s.frameFlag);
        assertEquals(0.5f, s.frameValue, 1e-4f);
        // A second update on the same state with full cover moves the selection to column 1.
        s.cloudCover = 1f;
        scene.update(parallax, s);
        assertEquals(1, s.frameCount);
        assertFalse(s.frameFlag);
        // Without a refreshed state the last selection stays.
        s.enabled = false;
        s.cloudCover = 0.2f;
        scene.update(parallax, s);
        assertEquals(1, s.frameCount);
    }

    @Test
    public void aFaultyLineLosesOnlyItsBatchAndAPlaneMayEndOne() throws Exception {
        SceneLoader loader = new SceneLoader();
        load(loader); // its config line sets the number of cells
        // loadObjects is private; called through reflection with the lines joined by newlines, it
        // returns an Array of the objects it built, so its size counts the lines that survived.
        Method loadObjects = SceneLoader.class.getDeclaredMethod("loadObjects", String.class);
        loadObjects.setAccessible(true);
        // Fields are tab-separated in the column order of positions.txt; the run of empty fields
        // puts the image name and the three comma-separated triples in their own columns.
        String sky = "sky\tImageObject\t\t0\t0\t0\t0" + "\t".repeat(15) + "sky.png\t\t\t40,40,90\t150,150,160\t30,30,50";
        String plane = "plane\tPlane\t\t0\t0\t0.2\t4.2\t200\t250\t300\t400\t15\t3\t20\t0.8\t1.2\ttrue\t\t\t\t\tplane.png\t\t\t0\t\t0";
        // The sky plus 50 "!" lines make a first batch of 51, so the expected 1 is the sky alone:
        // the "!" lines build nothing and the moon's failing batch is dropped whole.
        String moon = "moon\tMoon\t\t700\t250\t0.1\t3\tx" + "\t".repeat(14) + "moon0.png\t\t0\t\t0\t"; // frame count "x"
        // A plane without a trail as the last line of a batch.
        assertEquals(2, ((Array<?>) loadObjects.invoke(loader, sky + "\n" + plane)).size);
        // A batch holds 51 lines, so the moon line is a batch of its own.
        assertEquals(1, ((Array<?>) loadObjects.invoke(loader, sky + "\n" + "!\n".repeat(50) + moon)).size);
    }

    @Test
    public void clampEasesContrastTowardTheGivenMaximum() throws Exception {
        ShaderBatch batch = new ShaderBatch(5000, new OrthographicCamera());
        batch.setClamp(0f, 2f, 0.5f);
        batch.setBrightness(0f, 1f);
        // contrast is private, so it is read back through reflection after both setters have run.
        Field contrast = ShaderBatch.class.getDeclaredField("contrast");
        contrast.setAccessible(true);
        assertEquals(1.5f, contrast.getFloat(batch), 1e-6f);
    }

    @Test
    public void equalDepthsCompareEqualAndOthersAscend() {
        // low and same differ only in the fourth argument yet compare equal, so only the fifth
        // argument, 1 against 2, sets the order.
        DepthComparator c = new DepthComparator(null);
        Element low = new Element(null, 0, 0, 0f, 1f), high = new Element(null, 0, 0, 0f, 2f), same = new Element(null, 0, 0, 5f, 1f);
        assertEquals(0, c.compare(low, same));
        assertEquals(0, c.compare(same, low));
        assertTrue(c.compare(low, high) < 0);
        assertTrue(c.compare(high, low) > 0);
    }

    @Test
    public void birdsCrossWhicheverWayTheirBoundsRun() throws Exception {
        SceneLoader loader = new SceneLoader();
        Scene scene = load(loader);
        OrthographicCamera camera = new OrthographicCamera();
        camera.setToOrtho(false, WallpaperConfig.cameraWidth, WallpaperConfig.cameraHeight);
        ShaderBatch batch = new ShaderBatch(5000, camera);
        ParallaxState parallax = new ParallaxState(loader);
        SolarState day = night(0f, 0, 0f);
        // A day state made from the night helper by flipping these two fields.
        day.isDaytime = true;
        day.sunProgress = 30f;
        frames(scene, parallax, batch, day, 3); // the Birds line flies them between x 1180 and -100
        assertTrue(alive(scene, BurstEmitter.class) > 0);

        Object birds = null;
        // The last BurstEmitter layer is kept; with none, birds stays null and the field writes
        // below throw.
        for (Object layer : layers(scene)) if (layer instanceof BurstEmitter) birds = layer;
        Field from = BurstEmitter.class.getDeclaredField("burstOffset"), to = BurstEmitter.class.getDeclaredField("burstMax");
        from.setAccessible(true);
        to.setAccessible(true);
        from.setFloat(birds, -100f); // now between -100 and 1180
        to.setFloat(birds, 1180f);
        // Clearing the flock after swapping the bounds means the check below passes only on a
        // burst launched under the new, ascending bounds.
        Field f = ParticleEffect.class.getDeclaredField("particles");
        f.setAccessible(true);
        ((Array<?>) f.get(birds)).clear();
        frames(scene, parallax, batch, day, 35); // the cooldown of at most 3 s, then the next burst
        assertTrue(alive(scene, BurstEmitter.class) > 0);
    }

    @Test
    public void theWaveKeepsItsMillisecondsAfterDaysOfRunning() throws Exception {
        ParallaxState parallax = new ParallaxState(new SceneLoader());
        SolarState s = night(0f, 0, 0f);
        // The first argument is the step in milliseconds: 3600000 is one hour, and the 16 below is
        // one frame.
        parallax.update(3600000f, 0f, 0.5f, 0f, 0f, false, false, null);
        for (int hour = 0; hour < 240; hour++) WaveField.update(parallax, s); // ten days, an hour a step
        Field phase = WaveField.class.getDeclaredField("phase");
        phase.setAccessible(true);
        // phase is a static long, hence the null receiver.
        long before = phase.getLong(null);
        parallax.update(16f, 0f, 0.5f, 0f, 0f, false, false, null);
        WaveField.update(parallax, s);
        // floorMod keeps the difference between 0 and 49999 even when the phase wrapped: 49990
        // before and 6 after give -49984, which becomes 16.
        long advanced = Math.floorMod(phase.getLong(null) - before, 50000L); // one wave cycle is 50000 ms
        assertTrue(advanced + " ms", advanced >= 11 && advanced <= 24); // 16 ms at 0.7x to 1.5x
    }

    private static Scene load(SceneLoader loader) {
        // attachObjects hands back the scene before loading has finished; the loop below yields
        // until isLoaded turns true, and a load that never finishes hangs the test.
        Scene scene = loader.attachObjects(new AssetLocation("ru.dorveto.livewallpapers.weatherlwp", "weatherlwp", null, true, null, false));
        assertNotNull(scene);
        while (!loader.isLoaded()) Thread.yield();
        return scene;
    }

    private static SolarState night(float cloudCover, int condition, float precipitation) {
        // A fresh state on each call, so tests that change its fields never share one.
        SolarState s = new SolarState(System.currentTimeMillis(), 0, 0);
        s.isDaytime = false;
        s.sunProgress = -30f;
        s.enabled = true;
        s.cloudCover = cloudCover;
        s.condition = condition;
        s.precipitation = precipitation;
        return s;
    }

    private static void frames(Scene scene, ParallaxState parallax, ShaderBatch batch, SolarState solar, int count) {
        for (int i = 0; i < count; i++) {
            // Every frame is a fixed 100 ms step, so a count of 40 is 4 s of scene time.
            parallax.update(100f, 0f, 0.5f, 0f, 0f, false, false, null);
            scene.update(parallax, solar);
            batch.begin();
            scene.render(batch);
            batch.end();
        }
    }

    private static Array<?> layers(Scene scene) throws Exception {
        // Field.get returns the scene's own Array, so callers see the live layers.
        Field f = Scene.class.getDeclaredField("layers");
        f.setAccessible(true);
        return (Array<?>) f.get(scene);
    }

    private static int alive(Scene scene, Class<?> type) throws Exception {
        Field f = ParticleEffect.class.getDeclaredField("particles");
        f.setAccessible(true);
        for (Object layer : layers(scene)) {
            if (type.isInstance(layer)) return ((Array<?>) f.get(layer)).size;
        }
        // Reached when no layer has the type, and the failure names it.
        throw new AssertionError(type);
    }
}
