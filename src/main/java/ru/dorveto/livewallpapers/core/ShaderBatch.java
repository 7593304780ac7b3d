/*
 * Extends SpriteBatch with two fragment effects: a brightness/contrast shader for normal drawing
 * and a distortion shader that draws one offscreen picture through a second offscreen texture.
 * Callers bracket drawing with beginMask/endMask, which render into sceneFbo, and with
 * beginScene/endScene, which render into maskFbo. endScene then draws maskFbo's texture with the
 * caller's camera while sceneFbo is bound as u_mask, and switches back to the brightness shader.
 * The maskPass and scenePass flags turn repeated begin or end calls into no-ops, and beginScene
 * first closes an open mask pass.
 */
package ru.dorveto.livewallpapers.core;

import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;

import ru.dorveto.livewallpapers.WallpaperConfig;

public final class ShaderBatch
        extends SpriteBatch {

    private static String TAG = "Skyframe ShaderBatch";

    private final boolean brightShaderOk;
    private final String brightShaderLog;

    /**
     * -1 is the location kept when the shader does not compile or a uniform is not found.
     * applyUniforms skips any location still at -1.
     */
    private int brightnessLoc = -1;
    private int contrastLoc = -1;
    private int brScreenLoc = -1;

    /**
     * Neutral values: with brightness 0 and contrast 1 the shader gives ((c-0.5)*1)+0.5+0 = c, so
     * each channel is unchanged apart from the brScreen scale.
     */
    private float brightness = 0.0f;
    private float contrast = 1.0f;
    /**
     * Read only while clamping is true. setClamp stores them and disableClamp turns clamping off.
     */
    private float lowerBound = 0.0f;
    private float upperBound = 1.0f;
    private float easing = 0.0f;
    private boolean clamping = false;
    /**
     * maskPass is true between beginScene and endScene. scenePass is true between beginMask and
     * endMask.
     */
    private boolean maskPass = false;
    private boolean scenePass = false;

    /**
     * The offscreen camera: createBuffers sizes it to the buffers with y pointing down.
     */
    private OrthographicCamera projection;
    private FrameBuffer maskFbo;
    /**
     * The camera passed in by the caller. Its combined matrix is restored each time an offscreen
     * pass ends.
     */
    private com.badlogic.gdx.graphics.OrthographicCamera region;
    private FrameBuffer sceneFbo;
    private SkeletonRenderer renderer;
    private ShaderProgram brightShader;
    private ShaderProgram maskShader;

    public ShaderBatch(int size, com.badlogic.gdx.graphics.OrthographicCamera mask) {
        // The size argument is not used. The batch is always created with room for 5000 sprites.
        super(5000);

        // A static libGDX switch. Setting a uniform the program lacks no longer throws, for every
        // ShaderProgram in the app.
        ShaderProgram.pedantic = false;

        // The fragment shader reads the red channel of u_mask to shift the lookup of u_texture and
        // brighten it. With mask 1.0, x moves by 1/300, y moves by 1/70 and RGB is scaled by 1.25.
        // With mask 0, the pixel is unchanged.
        maskShader = new ShaderProgram("attribute vec4 a_position;\n" +
                "attribute vec4 a_color;\n" +
                "attribute vec2 a_texCoord0;\n" +
                "uniform mat4 u_projTrans;\n" +
                "varying vec4 v_color;\n" +
                "varying vec2 v_texCoords;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "   v_color = a_color;\n" +
                "   v_texCoords = a_texCoord0;\n" +
                "   gl_Position =  u_projTrans * a_position;\n" +
                "}\n", "#ifdef GL_ES\n" +
                "#define LOWP lowp\n" +
                "precision mediump float;\n" +
                "#else\n" +
                "#define LOWP \n" +
                "#endif\n" +
                "varying LOWP vec4 v_color;\n" +
                "varying vec2 v_texCoords;\n" +
                "uniform sampler2D u_texture;\n" +
                "uniform sampler2D u_mask;\n" +
                "void main()\n" +
                "{\n" +
                "  float mask = texture2D(u_mask, v_texCoords).r;\n" +
                "  vec4 color = v_color * texture2D(u_texture, vec2(v_texCoords.x+mask/300.0,v_texCoords.y+mask/70.0));\n" +
                "  float br = 1.0+0.25*mask;\n" +
                "  color.r *= br;" +
                "  color.g *= br;" +
                "  color.b *= br;" +
                "  gl_FragColor = color;\n" +
                "}");
        final boolean maskShaderOk = maskShader.isCompiled();
        final String maskShaderLog = maskShader.getLog();
        if (maskShaderOk) {
            // u_mask is set once to texture unit 1; endScene binds sceneFbo's texture to that unit
            // before drawing.
            setShader(maskShader);
            maskShader.begin();
            maskShader.setUniformi("u_mask", 1);
            maskShader.end();
        } else {
            com.badlogic.gdx.Gdx.app.log(TAG, "Reflection shader is not compiled!" + maskShaderLog);
        }

        projection = new OrthographicCamera();
        int w = WallpaperConfig.surfaceWidth;
        int h = WallpaperConfig.surfaceHeight;
        // Must come after the projection camera is created, because createBuffers calls setToOrtho
        // on it.
        createBuffers();

        // The fragment shader divides RGB by alpha, applies contrast around 0.5, adds brightness,
        // scales by brScreen, then multiplies by alpha again. For example, 0.8 with contrast 2 and
        // brightness 0.1 gives (0.3*2)+0.5+0.1 = 1.2 before brScreen.
        brightShader = new ShaderProgram("attribute vec4 a_position;\n" +
                "attribute vec4 a_color;\n" +
                "attribute vec2 a_texCoord0;\n" +
                "uniform mat4 u_projTrans;\n" +
                "varying vec4 v_color;\n" +
                "varying vec2 v_texCoords;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "   v_color = a_color;\n" +
                "   v_texCoords = a_texCoord0;\n" +
                "   gl_Position =  u_projTrans * a_position;\n" +
                "}\n", "#ifdef GL_ES\n" +
                "#define LOWP lowp\n" +
                "precision mediump float;\n" +
                "#else\n" +
                "#define LOWP \n" +
                "#endif\n" +
                "varying LOWP vec4 v_color;\n" +
                "varying vec2 v_texCoords;\n" +
                "uniform sampler2D u_texture;\n" +
                "uniform float brightness;\n" +
                "uniform float contrast;\n" +
                "uniform float brScreen;\n" +
                "void main()\n" +
                "{\n" +
                "  vec4 color = v_color * texture2D(u_texture, v_texCoords);\n" +
                "  color.rgb /= color.a;\n" +
                "  color.rgb = ((color.rgb - 0.5) * max(contrast, 0.0)) + 0.5;\n" +
                "  color.rgb += brightness;\n" +
                "  color.rgb *= brScreen;\n" +
                "  color.rgb *= color.a;\n" +
                "  gl_FragColor = color;\n" +
                "}");
        brightShaderOk = brightShader.isCompiled();
        brightShaderLog = brightShader.getLog();
        // Set after the mask shader, so if it compiles it is the active shader when the
        // constructor returns.
        if (brightShaderOk) {
            setShader(brightShader);
            brightShader.begin();
            brightnessLoc = brightShader.getUniformLocation("brightness");
            contrastLoc = brightShader.getUniformLocation("contrast");
            brScreenLoc = brightShader.getUniformLocation("brScreen");
            brightShader.end();
        } else {
            com.badlogic.gdx.Gdx.app.log(TAG, "shader is not compiled!" + brightShaderLog);
        }

        renderer = new SkeletonRenderer();
        region = mask;
    }

    /**
     * Writes the current brightness and contrast, and the live WallpaperConfig.globalScale as
     * brScreen. It is called from begin() and from setBrightness while drawing, when the batch has
     * the shader bound.
     */
    private void applyUniforms() {
        if (brightnessLoc != -1 && brightShader != null) {
            brightShader.setUniformf(brightnessLoc, brightness);
        }
        if (contrastLoc != -1 && brightShader != null) {
            brightShader.setUniformf(contrastLoc, contrast);
        }
        if (brScreenLoc != -1 && brightShader != null) {
            brightShader.setUniformf(brScreenLoc, WallpaperConfig.globalScale);
        }
    }

    @Override
    public final void begin() {
        // super.begin() binds the shader first, so the uniform writes that follow reach it. Each
        // begin resets to the neutral values, so settings never carry over from the previous
        // batch.
        super.begin();
        brightness = 0.0f;
        contrast = 1.0f;
        applyUniforms();
    }

    /**
     * Sends new values only when they differ from the stored ones. While drawing, flush() draws
     * the queued sprites with the old values before the uniforms change. While not drawing the
     * values are only stored, and the next begin() overwrites them with 0 and 1.
     */
    public final void setBrightness(float setting, float threshold) {
        // вычисляем требуемые значения яркости и контраста, если включено ограничение
        if (clamping) {
            // With clamping on, both requested values go through WallpaperUtils.lerp with the
            // stored bounds and easing before they are compared.
            setting = WallpaperUtils.lerp(setting, lowerBound, easing);
            threshold = WallpaperUtils.lerp(threshold, upperBound, easing);
        }

        if (brightness != setting || contrast != threshold) {
            if (isDrawing()) {
                brightness = setting;
                contrast = threshold;
                flush();
                applyUniforms();
            } else {
                brightness = setting;
                contrast = threshold;
            }
        }
    }

    /**
     * Stays in effect for every later setBrightness call until disableClamp runs.
     */
    public final void setClamp(float minVal, float maxVal, float timePassed) {
        lowerBound = minVal;
        upperBound = maxVal;
        easing = timePassed;
        clamping = true;
    }

    public final void render(Skeleton rend) {
        // The skeleton is drawn through this batch, so the current shader and uniforms apply to
        // it.
        renderer.draw(this, rend);
    }

    @Override
    public final void setShader(ShaderProgram shader) {
        super.setShader(shader);
        boolean adsShown = WallpaperConfig.adsShown;
    }

    public final void disableClamp() {
        clamping = false;
    }

    /**
     * Ends any open batch and redirects drawing into sceneFbo. The buffer is cleared to
     * transparent black and drawn with the y-down projection, in white at neutral brightness. Does
     * nothing if that pass is already open.
     */
    public final void beginMask() {
        if (!scenePass) {
            if (isDrawing()) {
                end();
            }
            sceneFbo.begin();
            com.badlogic.gdx.Gdx.gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            com.badlogic.gdx.Gdx.gl.glClear(16384);
            projection.update();
            setProjectionMatrix(projection.combined);
            setColor(1.f, 1.f, 1.f, 1.f);
            setBrightness(0.f, 1.f);
            begin();
            scenePass = true;
        }
    }

    /**
     * Closes the sceneFbo pass and begins a new batch with the caller's camera. Nothing is drawn
     * here; sceneFbo's texture is used later by endScene as u_mask.
     */
    public final void endMask() {

        if (scenePass) {
            if (isDrawing()) {
                end();
            }
            sceneFbo.end();
            setProjectionMatrix(region.combined);
            setColor(1.f, 1.f, 1.f, 1.f);
            setBrightness(0.f, 1.f);
            scenePass = false;
            begin();
        }
    }

    public final void beginScene() {

        // The two framebuffer passes cannot be open at the same time, so an open mask pass is
        // closed before maskFbo is bound.
        if (scenePass) {
            endMask();
        }
        if (!maskPass) {
            if (isDrawing()) {
                end();
            }
            maskFbo.begin();
            // Unlike beginMask, this buffer is cleared to an opaque fixed colour, so areas left
            // undrawn still have a background when composited.
            com.badlogic.gdx.Gdx.gl.glClearColor(0.234f, 0.246f, 0.254f, 1.0f);
            com.badlogic.gdx.Gdx.gl.glClear(16384);
            projection.update();
            setProjectionMatrix(projection.combined);
            setColor(1.f, 1.f, 1.f, 1.f);
            setBrightness(0.f, 1.f);
            begin();
            maskPass = true;
        }
    }

    /**
     * Composites the pass: maskFbo's texture is drawn at x 0 and y = viewportWidth - reflectionTop
     * - reflectionHeight, using the caller's camera and the mask shader. For example, 1920 - 600 -
     * 400 puts it at y 920. The batch ends right after this one draw, so only that quad uses the
     * mask shader.
     */
    public final void endScene() {

        if (maskPass) {
            if (isDrawing()) {
                end();
            }
            maskFbo.end();

            setProjectionMatrix(region.combined);
            setColor(1.f, 1.f, 1.f, 1.f);
            setBrightness(0.f, 1.f);

            // Set before begin(), so begin() binds the mask shader for this draw.
            setShader(maskShader);
            // текстура маски идёт в блок 1 для u_mask, затем возвращаем блок 0
            ((Texture) sceneFbo.getColorBufferTexture()).bind(1);
            // Without this, the batch would bind the drawn texture to unit 1 and replace u_mask.
            com.badlogic.gdx.Gdx.gl.glActiveTexture(33984);
            begin();
            draw((Texture) maskFbo.getColorBufferTexture(), 0.0f, (float) (WallpaperConfig.viewportWidth - WallpaperConfig.reflectionTop - WallpaperConfig.reflectionHeight));

            end();
            maskPass = false;
            // Restores the brightness shader for the rest of the frame, and begin() reapplies its
            // uniforms.
            setShader(brightShader);
            begin();
        }
    }

    /**
     * Both buffers are cameraWidth × reflectionHeight to match the projection. The mask buffer is
     * RGB888 and the scene buffer RGB565, neither with alpha.
     */
    public final void createBuffers() {
        maskFbo = new FrameBuffer(Format.RGB888, WallpaperConfig.cameraWidth, WallpaperConfig.reflectionHeight, false);
        sceneFbo = new FrameBuffer(Format.RGB565, WallpaperConfig.cameraWidth, WallpaperConfig.reflectionHeight, false);
        // Passing true puts the origin at the top left, with y growing downward over the buffer's
        // height.
        projection.setToOrtho(true, (float) WallpaperConfig.cameraWidth, (float) WallpaperConfig.reflectionHeight);
    }

}
