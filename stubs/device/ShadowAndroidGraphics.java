// Stand-in for the parts of libGDX's Android graphics backend (AndroidGraphics) that need the
// device's EGL and GL thread, which Robolectric lacks: the GL surface view is a
// DeviceGLSurfaceView, and a new GL context installs the GL20 stand-in (DeviceGL20) and
// invalidates the managed GL objects. Where the UI thread waits for the GL thread to pause or
// dispose the application, the GL thread's next frame runs at once. Registered in
// src/test/resources/robolectric.properties.
package device;

import android.view.View;

import com.badlogic.gdx.backends.android.AndroidApplicationBase;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.android.surfaceview.ResolutionStrategy;
import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureArray;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class ShadowAndroidGraphics {
    @RealObject
    private AndroidGraphics graphics;
    private AndroidApplicationBase app;

    @Implementation
    protected View createGLSurfaceView(AndroidApplicationBase application, ResolutionStrategy resolutionStrategy) {
        app = application;
        // Ignores the resolution strategy and sets no EGL configuration, both of which the
        // backend's own view uses.
        return new DeviceGLSurfaceView(application.getContext(), graphics);
    }

    @Implementation
    protected void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Keeps a GL20 once installed, where the backend builds a new one from each fresh context.
        if (graphics.getGL20() == null) graphics.setGL20(DeviceGL20.create());
        Mesh.invalidateAllMeshes(app);
        Texture.invalidateAllTextures(app);
        Cubemap.invalidateAllCubemaps(app);
        TextureArray.invalidateAllTextureArrays(app);
        ShaderProgram.invalidateAllShaderPrograms(app);
        FrameBuffer.invalidateAllFrameBuffers(app);
    }

    @Implementation
    protected void pause() throws ReflectiveOperationException {
        // Returns once the frame is drawn, where the backend waits on the GL thread; with no
        // surface size yet nothing is drawn and the pause request stays set.
        if (flag("running").getBoolean(graphics)) answer(false, "pause");
    }

    @Implementation
    protected void destroy() throws ReflectiveOperationException {
        answer(false, "destroy");
    }

    /** Sets the running state and the request, as the UI thread does, and draws the frame that answers it. */
    void answer(boolean running, String request) throws ReflectiveOperationException {
        flag("running").setBoolean(graphics, running);
        flag(request).setBoolean(graphics, true);
        ((DeviceGLSurfaceView) graphics.getView()).drawFrame();
    }

    private static Field flag(String name) throws NoSuchFieldException {
        Field field = AndroidGraphics.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
