/*
 * Produces a repeating or one-shot progress value with a random delay and a random duration,
 * advanced by frame time. advance returns -1 during the delay and a 0..1 fraction while running,
 * and at the end draws new timing through recalc. startLoop and startOnce set the ranges those
 * draws use.
 */
package ru.dorveto.livewallpapers.core;

public class Ticker {
    private float zeroPoint;
    private float elapsed;
    private float startValue;
    private float endValue;
    protected float span;
    private boolean looping;
    private float speedStart;
    private float speedEnd;

    public Ticker(float speedStart, float speedEnd) {
        this.startLoop(speedStart, speedEnd);
    }

    public Ticker(float startValue, float endValue, float speedStart, float speedEnd) {
        this.startOnce(startValue, endValue, speedStart, speedEnd);
    }

    /**
     * A one-shot returns -2 once at the end, but recalc has already rearmed it, so later calls run
     * it again; a loop restarts at once with zero delta.
     */
    public final float advance(float delta) {
        this.elapsed += delta;
        if (this.elapsed < this.zeroPoint) {
            return -1.0f;
        } else {
            if (this.elapsed < this.zeroPoint + this.span) {
                return (this.elapsed - this.zeroPoint) / this.span;
            } else {
                this.recalc();
                if (!this.looping) {
                    return -2.0f;
                }
                delta = 0f;
                return this.advance(delta);
            }
        }
    }

    /**
     * Duration is drawn between speedStart / speedEnd and speedStart * speedEnd, e.g. 4 and 2 give
     * 2 to 8; the delay uses startValue and endValue the same way.
     */
    protected void recalc() {
        this.elapsed = 0.0f;
        this.span = WallpaperUtils.randomRange(this.speedStart / this.speedEnd, this.speedStart * this.speedEnd);
        this.zeroPoint = WallpaperUtils.randomRange(this.startValue / this.endValue, this.startValue * this.endValue);
    }

    public final void startLoop(float speedStart, float speedEnd) {
        this.looping = true;
        // 0 and 1 make both delay bounds 0.
        this.startValue = 0f;
        this.endValue = 1f;
        this.speedStart = speedStart;
        this.speedEnd = speedEnd;
        this.recalc();
        this.elapsed = WallpaperUtils.randomRange(0.0f, this.span);
    }

    public final void startOnce(float startValue, float endValue,
                                float speedStart, float speedEnd) {
        this.looping = false;
        this.startValue = startValue;
        this.endValue = endValue;
        this.speedStart = speedStart;
        this.speedEnd = speedEnd;
        this.recalc();
        this.elapsed = WallpaperUtils.randomRange(0.0f,
                this.zeroPoint + this.span);
    }
}
