package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.ShaderBatch;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.render.Element;
import ru.dorveto.livewallpapers.frames.Tile;

/**
 * Sprite that follows the sun's path, scaled by the solar values and rotated
 * continuously. Its centre and depth are published in static fields.
 */
public final class RotatingSprite extends Element {

    /** X bounds of the path. */
    private int minX;
    private int maxX;
    /** Y bounds of the path. */
    private int startAngle;
    private int endAngle;
    /** Configured scale values along the path. */
    private float minSpeed;
    private float minScale;
    private float maxScale;
    private float maxSpeed;
    /** Rotation speed in degrees per second. */
    private float spinRate;
    /** Computed scale applied to the model. */
    private float rotationScale;
    /** Sun progress, normalized when the sunrise angle exceeds the configured limit. */
    private float speedValue;
    /** Current rotation angle in degrees. */
    private float angle = 0;

    /** Center X coordinate of the sprite (updated each frame). */
    public static float centerX;
    /** Center Y coordinate of the sprite (updated each frame). */
    public static float centerY;
    /** Depth of the sprite. */
    public static float baseline;

    private static float easePower = 2f;

    public RotatingSprite(String[] config, Tile renderer) {
        super(config, renderer);
    }

    /**
     * The centre is published before drawing. The fields are static, so the last sprite drawn
     * wins.
     */
    @Override
    public final void render(ShaderBatch batch) {
        // Move to the center of the sprite
        centerX = screenX + model.getWidth() / 2;
        centerY = screenY + model.getHeight() / 2;

        super.render(batch);
    }

    /**
     * Applies configuration with the path and animation parameters.
     *
     * @param setAll passed to the value parsing
     */
    @Override
    public final void applyConfig(boolean setAll) {
        super.applyConfig(setAll);

        // Static image parameters
        minX = (int) WallpaperUtils.parseFloatOr(config[3], minX, setAll);
        // config[3] and config[4] are read again here as the path's minX and startAngle.
        startAngle = (int) WallpaperUtils.parseFloatOr(config[4], startAngle, setAll);

        // Animation parameters
        maxX = (int) WallpaperUtils.parseFloatOr(config[7], maxX, setAll);
        endAngle = (int) WallpaperUtils.parseFloatOr(config[8], endAngle, setAll);
        minSpeed = WallpaperUtils.parseFloatOr(config[9], minSpeed, setAll);
        maxSpeed = WallpaperUtils.parseFloatOr(config[10], maxSpeed, setAll);
        minScale = WallpaperUtils.parseFloatOr(config[11], minScale, setAll);
        maxScale = WallpaperUtils.parseFloatOr(config[12], maxScale, setAll);
        spinRate = WallpaperUtils.parseFloatOr(config[13], spinRate, setAll);

        // The fields are static, so the last sprite configured sets the published depth.
        baseline = depth;
    }

    /**
     * Recomputes solar-dependent position, scale, and rotation.
     *
     * @param parallax parallax state
     * @param solar solar state
     */
    @Override
    public final void onUpdate(ParallaxState parallax, SolarState solar) {

        // Normalize the sun progress when the sunrise angle exceeds the limit
        boolean brightness;
        // Progress is rescaled so the highest sun reaches blurRadius. For example, with blurRadius
        // 60, sunriseAngle 80 and sunProgress 40, speedValue is 30.
        if (solar.sunriseAngle > WallpaperConfig.blurRadius) {
            speedValue = solar.sunProgress * WallpaperConfig.blurRadius / solar.sunriseAngle;
            brightness = true;
        } else {
            speedValue = solar.sunProgress;
            brightness = false;
        }

        // X coordinate: between this.minX and this.maxX
        if (solar.midnightAngle >= 0) {
            // From 0 to 0.5, X eases between the midpoint and minX; above 0.5, between the
            // midpoint and maxX.
            float startValue, endValue;
            float x, fromX, toX;
            if (solar.midnightAngle <= 0.5f) {
                // This is integer division, so minX 0 and maxX 999 give a midpoint of 499.
                startValue = (this.maxX + this.minX) / 2;
                endValue = this.minX;
                x = solar.midnightAngle;
                fromX = 0f;
                toX = 0.5f;
            } else {
                startValue = (this.maxX + this.minX) / 2;
                endValue = this.maxX;
                x = solar.midnightAngle;
                fromX = 1f;
                toX = 0.5f;
            }
            baseX = WallpaperUtils.mapRangeEased(startValue, endValue, x, toX, fromX, easePower);
        } else {
            // A negative midnightAngle pins X to maxX down to -0.5 and to minX below that.
            if (solar.midnightAngle >= -0.5f) {
                baseX = this.maxX;
            } else {
                baseX = this.minX;
            }
        }

        // Y coordinate: between startAngle and endAngle
        if (speedValue >= 0) {
            // From 0 up to blurRadius, Y eases from startAngle to endAngle.
            baseY = WallpaperUtils.mapRangeEased(endAngle, startAngle, speedValue, WallpaperConfig.blurRadius, 0f, easePower);
        } else {
            // Below zero, Y continues past startAngle at the same slope until speedValue reaches
            // -90.
            baseY = WallpaperUtils.mapRangeEased(startAngle + (startAngle - endAngle) * 90 / WallpaperConfig.blurRadius, startAngle, speedValue, -90, 0f, easePower);
        }
        // Subtracting half the size turns the centre point into the model's corner position.
        baseY -= model.getHeight() / 2;
        baseX -= model.getWidth() / 2;

        // Scale along the path
        float height = brightness ? WallpaperConfig.blurRadius : solar.sunriseAngle;
        // When progress is not rescaled, the mid-path scale is the average of two mappings of
        // sunriseAngle.
        float middleSpeed = brightness ? maxSpeed
                : (WallpaperUtils.mapRange(minSpeed, maxSpeed, solar.sunriseAngle, 0f, WallpaperConfig.blurRadius) + WallpaperUtils.mapRange(maxSpeed, minScale, solar.sunriseAngle, WallpaperConfig.blurRadius, 0f)) / 2;
        // By day the scale goes from minSpeed up to middleSpeed; otherwise it goes from
        // middleSpeed down to minScale.
        rotationScale = solar.isDaytime
                ? WallpaperUtils.mapRange(minSpeed, middleSpeed, speedValue, 0f, height)
                : WallpaperUtils.mapRange(middleSpeed, minScale, speedValue, height, 0f);
        // A cloud cover of 0 leaves the scale unchanged, and a cover of 1 multiplies it by
        // maxScale.
        rotationScale *= WallpaperUtils.lerp(1f, maxScale, solar.cloudCover);
        model.setPendingScale(rotationScale);

        // Rotation
        angle += spinRate * parallax.getDurationSeconds();
        // This keeps the angle bounded. Java's % keeps the sign, so a negative spinRate gives
        // angles between -360 and 0.
        angle %= 360f;
        model.setRotation(angle);
    }
}
