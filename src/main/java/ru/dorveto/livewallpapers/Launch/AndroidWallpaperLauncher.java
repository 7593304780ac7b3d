/*
 * Runs the libGDX renderer as an Android live wallpaper service. When the wallpaper's application
 * is created, it builds an 8-bit-per-channel RGBA configuration with accelerometer and wallpaper
 * touch input, then resets the shared WallpaperConfig flags. It then hands a WallpaperListener to
 * initialize. On destroy it clears needsRedraw before tearing down, and prints rather than
 * rethrows any exception from the backend teardown.
 */
package ru.dorveto.livewallpapers.Launch;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.badlogic.gdx.ApplicationListener;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.WallpaperListener;

public class AndroidWallpaperLauncher extends AndroidLiveWallpaperService {

    private ApplicationListener listener;

    @Override
    public final void onCreateApplication() {
        super.onCreateApplication();

        AndroidApplicationConfiguration configuration = new AndroidApplicationConfiguration();
        configuration.useCompass = false;
        configuration.hideStatusBar = false;
        configuration.useAccelerometer = true;
        configuration.getTouchEventsForLiveWallpaper = true;
        configuration.disableAudio = false;
        configuration.r = 8;
        configuration.g = 8;
        configuration.b = 8;
        configuration.a = 8;

        // These flags are set before initialize so the listener sees them from its first frame;
        // Bastion7Service.setListener also reads needsRedraw to decide whether to animate.
        WallpaperConfig.needsRedraw = true;
        WallpaperConfig.firstFrame  = true;
        WallpaperConfig.wallpaperKey    = getFilesDir().getAbsolutePath();

        listener = new WallpaperListener(getApplicationContext());
        initialize(listener, configuration);
    }

    @Override
    public void onDestroy() {
        // Cleared before teardown so Bastion7Service.setListener schedules no transitions once the
        // wallpaper is gone.
        WallpaperConfig.needsRedraw = false;

        try {
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
