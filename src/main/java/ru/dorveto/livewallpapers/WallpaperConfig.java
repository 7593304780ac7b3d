/*
 * Process-wide settings held in public static fields, which the rest of the app reads and assigns
 * directly, with no instances or accessors. WallpaperListener reads maxFps and launchMode every
 * frame, sizes its camera from cameraWidth and cameraHeight, and sets firstFrame and
 * launchingDetail. WeatherUndergroundSource builds its URL from weatherUndergroundUrl and its key.
 * The tests overwrite the service base URLs and reset launchFrom, launchingDetail and needsRedraw
 * between steps; every assignment is seen by all other code for the life of the process.
 */
package ru.dorveto.livewallpapers;

/**
 * The settings every part of the app reads and writes: scene geometry from the scene file,
 * surface sizes, the user's preferences (loaded by SettingsHelper) and fixed limits.
 */
public final class WallpaperConfig {

    // Scene file ("config" line and sections, SceneLoader)
    public static int imageWidth = 1080;
    /** The scene height. */
    public static int viewportWidth = 1920;
    /** Seasons in each object's grid. */
    public static int sampleCount = 1;
    /** Cloud-cover columns in each object's grid. */
    public static int scrollOffsetX = 1;
    /** Fraction of each cloud segment held before blending. */
    public static float scrollOffsetY = 1f;
    /** Sun segments (timing lines). */
    public static int touchSensitivity = 1;
    /**
     * Null until assigned; the tests clear it and then expect weatherlwp once a scene has loaded,
     * and AppRun prints it as the scene name.
     */
    public static String launchFrom;
    public static boolean pendingUpdate;
    /** "data" scene files instead of positions.txt. */
    public static boolean soundEnabled = false;

    // Surface and camera (WallpaperUtils.setApplicationSize)
    public static int surfaceWidth;
    public static int surfaceHeight;
    /**
     * These are defaults only: WallpaperListener.resize calls WallpaperUtils.setApplicationSize
     * before reading cameraWidth and cameraHeight, and a 480 x 1200 surface leaves cameraWidth at
     * 768 in the launcher test.
     */
    public static int cameraWidth = 1080;
    public static int cameraHeight = 1920;
    public static int fullWidth = 1080;
    public static int fullHeight = 1920;
    public static int uiWidth;
    public static int uiHeight;
    public static int unlockCount = 0;
    public static boolean loading;
    /** Reflection band: its top row in the scene and its height (the frame buffers' height). */
    public static int reflectionTop = 1200;
    public static int reflectionHeight = 720;

    // Colours of the "editable" cells (neutral: rgba 1, shade 0, tint 1)
    public static float brightness = 1f;
    public static float contrast = 1f;
    public static float saturation = 1f;
    public static float scaleX = 1f;
    public static float scaleY = 0f;
    public static float scaleZ = 1f;

    // Parallax and zoom
    public static float aspectRatio = 1f;
    public static float zoomMin = 0.5f;
    public static float zoomCurrent = 0f;
    public static float zoomTarget = 200f;

    // Scene effects
    public static boolean adsShown = false;
    public static boolean debugMode = false;
    public static boolean fadeEnabled = true;
    public static boolean glowEnabled = true;
    public static boolean hapticEnabled = true;
    public static boolean particlesEnabled = true;
    public static boolean sceneAnimated = true;
    public static boolean shadowsEnabled = true;
    public static boolean wavesEnabled = true;
    public static float speedFactor = 1f;
    public static float timeScale = 1f;
    public static float alphaFactor = 1f;
    /** Garland colour mode. */
    public static int errorCount = 0;

    // Renderer and screen state
    public static boolean firstFrame = true;
    /**
     * The launcher test sets this false before opening DetailActivity on its own, with no live
     * wallpaper running.
     */
    public static boolean needsRedraw;
    public static boolean detailVisible;
    public static boolean sceneSwitched;
    public static boolean focusLost;
    public static boolean idle;
    /**
     * Set true by WallpaperListener.render right after it starts DetailActivity from a gesture.
     */
    public static boolean launchingDetail;
    public static boolean tutorialShown;
    public static boolean visible;
    public static boolean portrait;
    public static boolean tablet;
    public static String wallpaperKey;

    // Preferences (SettingsHelper)
    public static boolean rsaCheckEnabled = true;
    public static int loadedSceneCount = 0;
    public static String darkSkyApiKey = "";
    /**
     * Placed in the request path right after /api/ by WeatherUndergroundSource.buildUrl.
     */
    public static String weatherUndergroundApiKey = "";
    /**
     * Holds the scheme and host only, with no trailing slash, because buildUrl appends /api/
     * itself; AppRun points it at a local server.
     */
    public static String weatherUndergroundUrl = "http://api.wunderground.com";
    /**
     * Read every frame by WallpaperListener.render: 1 opens DetailActivity on a double tap, 2 on a
     * three-finger touch, and any other value opens it on neither.
     */
    public static int launchMode = 1;
    /**
     * Frames are spaced at least 1000 / maxFps ms apart with integer division: 30 gives 33 ms and
     * 60 gives 16; a value of 0 would throw ArithmeticException in render.
     */
    public static int maxFps = 30;
    public static float globalScale = 1f;
    public static float tiltFactor;
    public static boolean blackoutChanged;
    public static boolean useNotification = true;
    public static float notificationBackground = -1f;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes; the L suffix makes the product a long.
     */
    public static long sceneChangeIntervalMs = 30 * 60 * 1000L;
    public static float soundVolume = 0.5f;
    public static float wallpaperSoundVolume = 0f;
    public static boolean useDefaultTimeZone = false;
    public static int selectedSceneIndex = -1;
    public static float forcedSunAngle = -1f;
    public static float forcedCloudiness = -1f;
    public static int forcedPrecipitationType = -1;
    public static float forcedPrecipitation = -1f;
    public static float forcedFog = -1f;
    public static boolean screenParallax = true;
    public static float frameIntervalMs = 33.5f;
    public static boolean useDefaultLayout = false;
    public static boolean autoScroll = false;
    public static float scenePosition = 0.5f;
    public static float scrollVelocity = 0.125f;
    public static float fovDegrees = 19.5f;
    public static boolean useCelsius = true;
    public static int speedUnit = 0;
    public static int pressureUnit = 0;
    public static boolean use24HourFormat = true;
    public static boolean gpsAutoUpdate = true;
    public static boolean gpsUpdateRequested;

    // Fixed limits
    /** Maximum sun altitude, in degrees, of a forced sun angle. */
    public static float blurRadius = 60f;
    /** Metres. */
    public static float locationChangeDistance = 5000f;
    /** Metres. */
    public static float airportSearchRadius = 50000f;
    /** Metres. */
    public static float nearbyDistance = 20000f;
    public static int retentionHours = 3;
    /**
     * 3 * 60 * 60 * 1000 = 10,800,000 ms, which is 3 hours.
     */
    public static long refreshIntervalMs = 3 * 60 * 60 * 1000L;
    /**
     * 600,000 ms, which is 10 minutes.
     */
    public static long pollIntervalMs = 10 * 60 * 1000L;
    /**
     * 900,000 ms, which is 15 minutes.
     */
    public static long sceneRotationIntervalMs = 15 * 60 * 1000L;
    public static byte[] keyBytes = {
            -46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89
    };

    // Base URLs (scheme and host) of the weather and time-zone services
    public static String metNoUrl = "https://api.met.no";
    /**
     * Like metNoUrl, these bases carry no path; AppRun points all of them at one local server.
     */
    public static String metarUrl = "https://www.aviationweather.gov";
    public static String darkSkyUrl = "https://api.darksky.net";
    public static String timeZoneDbUrl = "https://api.timezonedb.com";
}
