// Stand-in for the device's EGL and GL thread in libGDX's live-wallpaper graphics backend
// (AndroidGraphicsLiveWallpaper, which has its own createGLSurfaceView, and whose resume waits for
// the GL thread): the same as ShadowAndroidGraphics.
package device;

import android.view.View;

import com.badlogic.gdx.backends.android.AndroidApplicationBase;
import com.badlogic.gdx.backends.android.surfaceview.ResolutionStrategy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphicsLiveWallpaper", isInAndroidSdk = false)
public class ShadowAndroidGraphicsLiveWallpaper extends ShadowAndroidGraphics {
    @Override
    @Implementation
    protected View createGLSurfaceView(AndroidApplicationBase application, ResolutionStrategy resolutionStrategy) {
        return super.createGLSurfaceView(application, resolutionStrategy);
    }

    @Implementation
    protected void resume() throws ReflectiveOperationException {
        // Draws the answering frame at once instead of waiting; before the surface has a size
        // nothing is drawn and the resume request stays set.
        answer(true, "resume");
    }
}
