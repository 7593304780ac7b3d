/*
 * Holds a global horizontal wave that update advances once per frame and getWaveValue samples at
 * an x position. On its first call update builds a 64-entry random table, so getWaveValue needs
 * update to have run at least once. Each update then sets the amplitude and wave speed from the
 * wind speed. A sample cosine-interpolates neighbouring table entries at a phase offset by x.
 */
package ru.dorveto.livewallpapers.particles;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.ParallaxState;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

public final class WaveField {

	public static float amplitude;

	private static float[] waveTable;
	private static float smoothedLevel;
	// wave phase, advanced in milliseconds and kept within the second cycle, so the float sum in
	// update stays exact however long the wallpaper runs
	private static long phase;
	private static long cycleLength = 50000;
	private static float speed;
	private static boolean initialized;

	public static float getWaveValue(final float x) {

		final float x_step = x * speed / WallpaperConfig.imageWidth;
		// phase stays within cycleLength..2*cycleLength-1 and x_step is at most speed for x inside
		// the image, so this value stays positive.
		final float local_phase = (WaveField.phase - x_step) % WaveField.cycleLength;
		// phase 60000 and x_step 1000 give 9000, time 0.18 and table position 11.52, which blends
		// entries 11 and 12 by 0.52.
		final float interpolated_time = WallpaperUtils.clamp01(local_phase / WaveField.cycleLength);

		final float table_pos = WaveField.waveTable.length * interpolated_time;
		final float smooth_val = WallpaperUtils.cosineInterpolate(
				WaveField.waveTable[(int) table_pos],
				WaveField.waveTable[(((int) table_pos) + 1) % WaveField.waveTable.length],
				table_pos % 1);

		// Amplitude 1 gives a range of -0.5 to 1.
		return WallpaperUtils.lerp(
				WallpaperUtils.lerp(-amplitude, -amplitude * 0.5f, amplitude),
				amplitude,
				smooth_val);
	}

	public static void update(final ParallaxState engine, final SolarState solar) {

		if (!initialized) {

			waveTable = new float[64];
			for (int i = 0; i < waveTable.length; i++) {
				waveTable[i] = WallpaperUtils.randomRange(0.0f, 1.0f);
			}

			// pull every odd entry towards the mean of its neighbours
			for (int t = 1; t < waveTable.length; t += 2) {
				int prev = t - 1;
				int next = t + 1;
				// Index 63 blends with entry 0, matching the wrap in getWaveValue.
				if (next >= waveTable.length) next = 0;
				final float v = (waveTable[prev] + waveTable[next]) / 2.0f;
				waveTable[t] = (waveTable[t] + v) / 2.0f;
			}
			phase = cycleLength;
			initialized = true;
		}

		final float temp_comfort = WallpaperUtils.clamp(solar.windSpeed, 0, 13);
		final float fixed_comfort = 2.0f + temp_comfort;
		smoothedLevel = WallpaperUtils.stepToward(smoothedLevel, fixed_comfort, 15.0f);
		final float fixed_level = smoothedLevel / 15.0f;

		amplitude = fixed_level;
		phase = cycleLength + (long) (phase + engine.getDurationMillis() * WallpaperUtils.lerp(0.7f, 1.5f, fixed_level)) % cycleLength;
		speed = WallpaperUtils.lerp(3000.0f, 1000.0f, fixed_level);
	}
}
