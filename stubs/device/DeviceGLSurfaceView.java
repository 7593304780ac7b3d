// Stand-in for the GLSurfaceView that libGDX's Android backend renders into, and for its GL thread
// (the device's EGL surface and rendering thread, which Robolectric lacks). The surface's size
// comes from the wallpaper engine's surface callbacks or from the view's own layout; each
// drawFrame() is one pass of the GL thread: a new context after the surface was (re)created, the
// new size, then a frame. GL10 calls go to the graphics' GL20 stand-in.
package device;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public final class DeviceGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private final GLSurfaceView.Renderer renderer;
    private final GL10 gl;
    private boolean hasContext;
    private boolean sizeChanged;
    private int surfaceWidth;
    private int surfaceHeight;

    public DeviceGLSurfaceView(Context context, GLSurfaceView.Renderer renderer) {
        super(context);
        this.renderer = renderer;
        gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) ->
                GL20.class.getMethod(method.getName(), method.getParameterTypes()).invoke(((Graphics) renderer).getGL20(), args));
    }

    public void drawFrame() {
        if (surfaceWidth == 0 || surfaceHeight == 0) return;
        if (!hasContext) {
            renderer.onSurfaceCreated(gl, null);
            hasContext = true;
            sizeChanged = true;
        }
        if (sizeChanged) {
            renderer.onSurfaceChanged(gl, surfaceWidth, surfaceHeight);
            sizeChanged = false;
        }
        renderer.onDrawFrame(gl);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasContext = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        sizeChanged = true;
    }

    /**
     * Does nothing here; a GLSurfaceView stops drawing until the surface comes back, while
     * drawFrame here goes on at the old size.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        surfaceChanged(getHolder(), PixelFormat.RGBA_8888, width, height);
    }
}
