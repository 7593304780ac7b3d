/*
 * Embeds the same libGDX wallpaper renderer as a fragment view. onCreateView builds an
 * 8-bit-per-channel RGBA configuration without the live-wallpaper touch flag, resets firstFrame
 * and the files-directory key in WallpaperConfig, and returns the view from initializeForView.
 * Unlike the wallpaper service, it leaves needsRedraw untouched. Teardown exceptions are caught
 * and printed.
 */
package ru.dorveto.livewallpapers.Launch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.WallpaperListener;

public final class WallpaperFragment extends AndroidFragmentApplication {

    private WallpaperListener listener;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AndroidApplicationConfiguration configuration = new AndroidApplicationConfiguration();
        configuration.useCompass = false;
        configuration.hideStatusBar = false;
        configuration.useAccelerometer = true;
        configuration.disableAudio = false;
        configuration.r = 8;
        configuration.g = 8;
        configuration.b = 8;
        configuration.a = 8;

        WallpaperConfig.firstFrame  = true;
        // Same files-directory path that the wallpaper service and Bastion7Service store, so
        // whichever starts first fills the key with an identical value.
        WallpaperConfig.wallpaperKey = getContext().getFilesDir().getAbsolutePath();

        listener = new WallpaperListener(getContext());
        return initializeForView(listener, configuration);
    }

    @Override
    public final void onDestroy() {
        try {
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
