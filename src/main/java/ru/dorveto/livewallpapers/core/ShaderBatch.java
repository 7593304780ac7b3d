package ru.dorveto.livewallpapers.core;

import com.a.a.ao;
import com.a.a.at;
import com.badlogic.gdx.graphics.g2d.x;
import com.badlogic.gdx.graphics.glutils.d;
import com.badlogic.gdx.graphics.glutils.s;
import com.badlogic.gdx.graphics.l;
import com.badlogic.gdx.graphics.p;
import com.badlogic.gdx.graphics.r;

import ru.dorveto.livewallpapers.WallpaperConfig;

/**
 * This keeps two off-screen buffers and two shaders: a brightness/contrast shader used by default
 * and a mask shader used to composite in endScene.
 */
public final class ShaderBatch
        extends x {

    private static String TAG = "Skyframe ShaderBatch";

    private final boolean brightShaderOk;
    private final String brightShaderLog;

    private int brightnessLoc = -1;
    private int contrastLoc = -1;
    private int brScreenLoc = -1;

    private float brightness = 0.0f;
    private float contrast = 1.0f;
    private float lowerBound = 0.0f;
    private float upperBound = 1.0f;
    private float easing = 0.0f;
    private boolean clamping = false;
    private boolean maskPass = false;
    private boolean scenePass = false;

    private l projection;
    private d maskFbo;
    private com.badlogic.gdx.graphics.l region;
    private d sceneFbo;
    private at renderer;
    private s brightShader;
    private s maskShader;

    public ShaderBatch(int size, com.badlogic.gdx.graphics.l mask) {
        super(5000);

        s.a = false;

        // The fragment shader reads u_mask's red channel m, shifts the lookup by m/300 in x and
        // m/70 in y, and brightens by 1 + 0.25·m. For m = 1 that gives offsets of about 0.0033 and
        // 0.0143 and a factor of 1.25.
        maskShader = new s("attribute vec4 a_position;\n" +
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
        // If compiling fails, only a log line is written and construction continues.
        final boolean maskShaderOk = maskShader.b();
        final String maskShaderLog = maskShader.a();
        if (maskShaderOk) {
            a(maskShader);
            maskShader.d();
            // U_mask reads texture unit 1, and endScene binds the scene buffer's texture there.
            maskShader.a("u_mask", 1);
            s.e();
        } else {
            android.support.b.a.g.M.a(TAG, "Reflection shader is not compiled!" + maskShaderLog);
        }

        // Projection must exist before createBuffers, which sets it up.
        projection = new l();
        int w = WallpaperConfig.surfaceWidth;
        int h = WallpaperConfig.surfaceHeight;
        createBuffers();

        // The fragment shader divides out alpha, applies contrast around 0.5 (negative contrast
        // counts as 0), adds brightness, multiplies by brScreen, then multiplies alpha back. A
        // value of 0.7 with contrast 2 and brightness 0.1 gives 1.0.
        brightShader = new s("attribute vec4 a_position;\n" +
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
        brightShaderOk = brightShader.b();
        brightShaderLog = brightShader.a();
        if (brightShaderOk) {
            a(brightShader);
            brightShader.d();
            // The locations stay -1 if compiling failed, and applyUniforms then skips them.
            brightnessLoc = brightShader.c("brightness");
            contrastLoc = brightShader.c("contrast");
            brScreenLoc = brightShader.c("brScreen");
            s.e();
        } else {
            android.support.b.a.g.M.a(TAG, "shader is not compiled!" + brightShaderLog);
        }

        renderer = new at();
        region = mask;
    }

    private void applyUniforms() {
        if (brightnessLoc != -1 && brightShader != null) {
            brightShader.a(brightnessLoc, brightness);
        }
        if (contrastLoc != -1 && brightShader != null) {
            brightShader.a(contrastLoc, contrast);
        }
        if (brScreenLoc != -1 && brightShader != null) {
            // BrScreen always comes from WallpaperConfig.globalScale, not from a setter.
            brightShader.a(brScreenLoc, WallpaperConfig.globalScale);
        }
    }

    /**
     * Every call restores neutral brightness 0 and contrast 1.
     */
    @Override
    public final void a() {
        super.a();
        brightness = 0.0f;
        contrast = 1.0f;
        applyUniforms();
    }

    public final void setBrightness(float setting, float threshold) {
        // вычисляем требуемые значения яркости и контраста, если включено ограничение
        if (clamping) {
            // With clamping on, requests are eased toward the bounds. For a linear lerp, setting
            // 0.4 with lowerBound 0 and easing 0.5 gives 0.2.
            setting = WallpaperUtils.lerp(setting, lowerBound, easing);
            threshold = WallpaperUtils.lerp(threshold, upperBound, easing);
        }

        // The comparison is exact, and unchanged values skip all work. Only the e() branch pushes
        // uniforms; otherwise just the fields change.
        if (brightness != setting || contrast != threshold) {
            if (e()) {
                brightness = setting;
                contrast = threshold;
                d();
                applyUniforms();
            } else {
                brightness = setting;
                contrast = threshold;
            }
        }
    }

    /**
     * Clamping stays on until disableClamp.
     */
    public final void setClamp(float minVal, float maxVal, float timePassed) {
        lowerBound = minVal;
        upperBound = 1;
        easing = timePassed;
        clamping = true;
    }

    /**
     * This hands this batch to renderer.
     */
    public final void render(ao rend) {
        renderer.a(this, rend);
    }

    @Override
    public final void a(s shader) {
        super.a(shader);
        boolean adsShown = WallpaperConfig.adsShown;
    }

    public final void disableClamp() {
        clamping = false;
    }

    public final void beginMask() {
        // The flag makes repeated calls no-ops. This pass renders into sceneFbo, cleared to
        // transparent black.
        if (!scenePass) {
            if (e()) {
                b();
            }
            sceneFbo.d();
            android.support.b.a.g.R.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            android.support.b.a.g.R.glClear(16384);
            projection.a();
            a(projection.f);
            a(1.f, 1.f, 1.f, 1.f);
            // With clamping on, these neutral values are still eased toward the bounds.
            setBrightness(0.f, 1.f);
            a();
            scenePass = true;
        }
    }

    public final void endMask() {

        if (scenePass) {
            if (e()) {
                b();
            }
            sceneFbo.e();
            a(region.f);
            a(1.f, 1.f, 1.f, 1.f);
            setBrightness(0.f, 1.f);
            scenePass = false;
            a();
        }
    }

    public final void beginScene() {

        // An open beginMask pass is closed first, so the two passes never overlap.
        if (scenePass) {
            endMask();
        }
        if (!maskPass) {
            if (e()) {
                b();
            }
            maskFbo.d();
            // Unlike sceneFbo, this buffer is cleared opaque.
            android.support.b.a.g.R.glClearColor(0.234f, 0.246f, 0.254f, 1.0f);
            android.support.b.a.g.R.glClear(16384);
            projection.a();
            a(projection.f);
            a(1.f, 1.f, 1.f, 1.f);
            setBrightness(0.f, 1.f);
            a();
            maskPass = true;
        }
    }

    public final void endScene() {

        if (maskPass) {
            if (e()) {
                b();
            }
            maskFbo.e();

            a(region.f);
            a(1.f, 1.f, 1.f, 1.f);
            setBrightness(0.f, 1.f);

            a(maskShader);
            // текстура маски идёт в блок 1 для u_mask, затем возвращаем блок 0
            ((r) sceneFbo.a()).a(1);
            // Unit 0 must be active again before drawing, otherwise the next texture bind would
            // replace the mask in unit 1.
            android.support.b.a.g.R.glActiveTexture(33984);
            a();
            a((r) maskFbo.a(), 0.0f, (float) (WallpaperConfig.viewportWidth - WallpaperConfig.maxCanvasWidth - WallpaperConfig.maxCanvasHeight));

            b();
            maskPass = false;
            // After the composite, the brightness shader is restored for further drawing.
            a(brightShader);
            a();
        }
    }

    /**
     * Both buffers are cameraWidth × maxCanvasHeight to match the projection. The mask buffer is
     * RGB888 and the scene buffer RGB565, neither with alpha.
     */
    public final void createBuffers() {
        maskFbo = new d(p.RGB888, WallpaperConfig.cameraWidth, WallpaperConfig.maxCanvasHeight, false);
        sceneFbo = new d(p.RGB565, WallpaperConfig.cameraWidth, WallpaperConfig.maxCanvasHeight, false);
        projection.a(true, (float) WallpaperConfig.cameraWidth, (float) WallpaperConfig.maxCanvasHeight);
    }

}
