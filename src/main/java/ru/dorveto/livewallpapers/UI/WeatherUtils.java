/*
 * Static helpers shared by the wallpaper and widgets. They turn weather values (temperature,
 * pressure, wind speed, fractions, moon phase) into display strings, using the unit choices read
 * from the global WallpaperConfig fields on every call, so a unit change takes effect at the next
 * call. They also map weather codes to day or night icon codes, resolve resource strings for
 * provider credits, day parts and wind directions, and run UI actions: the live wallpaper chooser,
 * the Play services check, and the rate and license dialogs.
 */
package ru.dorveto.livewallpapers.UI;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.dorveto.livewallpapers.Service.weather.WeatherSource;
import ru.dorveto.livewallpapers.Settings.SettingsHelper;
import ru.dorveto.livewallpapers.Widgets.DetailWidget;
import ru.dorveto.livewallpapers.Widgets.DetailWidget2;
import ru.dorveto.livewallpapers.Widgets.DetailWidget3;
import ru.dorveto.livewallpapers.Widgets.DetailWidget4;
import ru.dorveto.livewallpapers.Widgets.DetailWidget5;
import ru.dorveto.livewallpapers.core.DaySegment;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.weatherlwp.pro.R;

public final class WeatherUtils {

	/**
	 * Half of a 45° compass sector, so each of the eight directions in getWindDirectionName covers
	 * its centre ±22.5°.
	 */
	private static float halfSector = 22.5f;

	static {
		// The formatter and calendar created here are not stored anywhere.
		new SimpleDateFormat("HH:mm:ss, EEE, d MMM");
		Calendar.getInstance();
	}

	// day/night icons
	public static int getIconCode(SolarState state) {
		// Night is when sunProgress is negative; for example, stateValue 4 with sunProgress -0.1
		// gives 104.
		return toNightCode(state.stateValue, state.sunProgress < 0);
	}

	private static int toNightCode(int code, boolean night) {
		// Adds 100 at night only to code 1 and to even codes above 1: 2 becomes 102, while 3, 0
		// and negative codes stay unchanged, and by day every code is returned as is.
		if (night && (code == 1 || (code > 1 && code % 2 == 0)))
			code = code + 100;
		return code;
	}

	public static int getIconCode(DaySegment segment) {
		// A segment counts as night when its level is 1, the same level that getDayPartName labels
		// night.
		return toNightCode(segment.kind, segment.level == 1);
	}

	/**
	 * Builds a drawable name from the rounded temperature in the configured unit: 5 gives notif5
	 * and -7 gives notif_7, so the name never holds a minus sign.
	 */
	public static String getTemperatureIconName(float temperature) {
		long temp;
		// With useCelsius set the value stays Celsius; otherwise 20°C becomes 68°F.
		if (WallpaperConfig.useCelsius)
			temp = (long) Math.round(temperature);//celsius
		else
			temp = (long) Math.round(temperature * 1.8d + 32d);//fahrenheit
		// Converted values outside -130..138 have no matching name and fall back to wi0.
		if(temp >= -130 && temp <= 138){
			return (temp < 0 ? "notif_" : "notif") + Math.abs(temp);
		}

		return "wi0";
	}

	/**
	 * Input is in hPa: mmHg multiplies by 0.75006 (1013 gives 760), and inHg multiplies by 0.02953
	 * and rounds to one decimal (1013 gives 29.9).
	 */
	public static String formatPressure(float value, Context context) {
		if (WallpaperConfig.pressureUnit == WeatherSource.PRESSURE_MMHG)
			return Math.round(value * 0.75006f) + " " + context.getString(R.string.mmHg);
		if (WallpaperConfig.pressureUnit == 0)
			return Math.round(value) + " " + context.getString(R.string.hPa);
		if (WallpaperConfig.pressureUnit == WeatherSource.PRESSURE_INHG)
			return Math.round(value * 0.02953f * 10.0f) / 10.0f + " " + context.getString(R.string.inHg);
		// Any other pressureUnit value falls back to mb with the same number as hPa.
		return Math.round(value) + " " + context.getString(R.string.mb);
	}

	public static String formatPercent(float value, boolean formatPercent) {
		// Input is a fraction, so 0.456 prints 46%, and any negative value prints ?.
		return (value < 0 ? "?" : Math.round(value * 100) + "%");
	}

	/**
	 * Converts to the configured unit before rounding, so 10°C prints 50° in Fahrenheit, or 50°F
	 * with addUnit. The plus sign needs a rounded value above zero, so 0.4 prints 0° rather than
	 * +0°, and -0.6 prints -1°.
	 */
	public static String formatTemperature(float input, boolean addUnit, boolean showPlus) {
		long temp;
		if (WallpaperConfig.useCelsius)
			temp = (long) Math.round(input);//celsius
		else
			temp = (long) Math.round(input * 1.8d + 32d);//fahrenheit
		String result = temp + "°";
		if (showPlus && temp > 0)
			result = "+" + result;
		if (addUnit)
			result += (WallpaperConfig.useCelsius ? "C" : "F");
		return result;
	}

	// provider text
	public static String getProviderText(int providerIndex, Context context) {
		// Index 0 and SOURCE_MET_NO_INTERPOLATED share the same credit; unknown indices give an empty string.
		if (providerIndex == 0 || providerIndex == WeatherSource.SOURCE_MET_NO_INTERPOLATED)    // norwegian meteo forecast
			return context.getString(R.string.weather_provided) + " " + context.getString(R.string.met_norway);
		if (providerIndex == WeatherSource.SOURCE_DARK_SKY)
			return context.getString(R.string.weather_provided) + " " + context.getString(R.string.dark_sky);
		if (providerIndex == WeatherSource.SOURCE_METAR)
			return context.getString(R.string.weather_provided) + " " + context.getString(R.string.metar);
		if (providerIndex == WeatherSource.SOURCE_WEATHER_UNDERGROUND)
			return context.getString(R.string.weather_provided) + " " + context.getString(R.string.weather_underground);
		return "";
	}

	/**
	 * Uppercases only the first character. Null gives an empty string, an empty string stays
	 * empty, and a single character is uppercased whole.
	 */
	public static String capitalize(String source) {
		if (source == null)
			return "";
		if (source.length() < 2)
			return source.toUpperCase();
		String firstLetter = source.substring(0, 1).toUpperCase();
		return firstLetter + source.substring(1);
	}

	public static String getDayPartName(DaySegment segment, Context context) {
		String resultString = "";
		// Levels 1 to 4 map to night, morning, day and evening; any other level yields an empty
		// string.
		switch (segment.level) {
			case 1:
				resultString = context.getString(R.string.night);
				break;
			case 2:
				resultString = context.getString(R.string.morning);
				break;
			case 3:
				resultString = context.getString(R.string.day);
				break;
			case 4:
				resultString = context.getString(R.string.evening);
				break;
			default:
				break;
		}
		return resultString;
	}

	/**
	 * Shows a long toast that names the app, then tries to open the system live wallpaper chooser.
	 */
	public static void showWallpaperChooser(Context context, boolean tryOpenSettings) {
		String string = String.format(context.getString(R.string.choose_from_list),
				context.getString(R.string.app_name));
		Toast toast = Toast.makeText(context, string, Toast.LENGTH_LONG);
		toast.show();
		try {
			Intent intent = new Intent();
			// NEW_TASK allows starting from a context that is not an activity, such as a service;
			// CLEAR_TASK clears the task the chooser opens in.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast toast2 = Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_LONG);
			toast2.show();
		}
		;
	}

	/**
	 * Returns true only when Play services report SUCCESS. Otherwise, for the first five failures
	 * counted in default shared preferences, it shows the error dialog (request code 2404) when
	 * the error is user-resolvable; after that it returns false silently.
	 */
	public static boolean checkPlayServices(Activity context) {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(context);
		if (result != ConnectionResult.SUCCESS) {
			SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(context);
			int count2 = shPref.getInt("count_check_googlePlayServices", 0);
			if (count2 < 5) {
				if (googleAPI.isUserResolvableError(result))
					googleAPI.getErrorDialog(context, result, 2404).show();
				SharedPreferences.Editor edit = shPref.edit();
				edit.putInt("count_check_googlePlayServices", count2 + 1);
				// The counter is incremented even when no dialog was shown, so five unresolvable
				// failures also use up the allowance.
				edit.commit();
			}
			return false;
		}
		return true;
	}

	/**
	 * True only when an active network exists and reports connected; with no active network the
	 * result is false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// First, check we have any sort of connectivity
		boolean isConnected = networkInfo != null && networkInfo.isConnected();
		return isConnected;
	}

	/**
	 * Phase runs from 0 to 1, with illumination peaking at 0.5: 0.25 gives 50%, 0.5 gives 100% and
	 * 0.75 gives 50%.
	 */
	public static String formatMoonIllumination(float phase) {
		if (phase <= 0.5f) {
			return formatPercent(phase * 2, true);
		}
		return formatPercent((1 - phase) * 2, true);
	}

	/**
	 * Input is in m/s: unit 0 prints it rounded, UNITS_IMPERIAL_WITHMPH multiplies by 2.23694 (10
	 * m/s gives 22 mph), and any other unit falls through to km/h (10 m/s gives 36).
	 */
	public static String formatWindSpeed(float value, Context context) {
		if (WallpaperConfig.speedUnit == 0)
			return Math.round(value) + " " + context.getString(R.string.mps);        // m/s
		if (WallpaperConfig.speedUnit == WeatherSource.UNITS_IMPERIAL_WITHMPH)
			return Math.round(value * 2.23694f) + " " + context.getString(R.string.mph);        // mph
		return Math.round(value * 3.6f) + " " + context.getString(R.string.kmph);         // Km/h
	}

	public static String getProviderLink(int providerIndex, Context context) {
		// Stays null for indices not listed below, so callers must handle a null link; only index
		// 0 gets the met_norway_link.
		String link = null;
		if (providerIndex == 0)
			link = context.getString(R.string.met_norway_link);
		else if (providerIndex == WeatherSource.SOURCE_DARK_SKY)
			link = context.getString(R.string.dark_sky_link);
		else if (providerIndex == WeatherSource.SOURCE_METAR)
			link = context.getString(R.string.metar_link);
		else if (providerIndex == WeatherSource.SOURCE_WEATHER_UNDERGROUND)
			link = context.getString(R.string.weather_underground_link);
		return link;
	}

	/**
	 * Prints the high value first, for example minValue 12.4 and maxValue 21.6 in Celsius give 22°
	 * / 12°. When both round to the same value, only one number is shown.
	 */
	public static String formatTemperatureRange(DaySegment segment) {
		int valueLow;
		if (WallpaperConfig.useCelsius)
			valueLow = (int) Math.round(segment.minValue);//celsius
		else
			valueLow = (int) Math.round(segment.minValue * 1.8d + 32d);//fahrenheit

		int valueHigh;
		if (WallpaperConfig.useCelsius)
			valueHigh = (int) Math.round(segment.maxValue);//celsius
		else
			valueHigh = (int) Math.round(32d + segment.maxValue * 1.8d);//fahrenheit
		String result = valueHigh + "°" + " / " + valueLow + "°";
		if (valueLow == valueHigh)
			result = valueLow + "°";
		return result;
	}

	public static void refreshTimeFormat(Context context) {
		// Caches the system 12/24-hour setting in a static field; it must be called again to pick
		// up a change the user makes later.
		WallpaperConfig.use24HourFormat = DateFormat.is24HourFormat(context);
	}

	public static String getWindDirectionName(float windDirection, Context context) {
		// 0 = north
		int resourceId = 0;
		// North is tested first and uses OR because its sector wraps past 360, so negatives and
		// values over 360 also count as north. The sectors touch, so a boundary such as 67.5 goes
		// to the first match (NE), 100 gives E, and only NaN reaches the empty result.
		if (windDirection >= 360 - halfSector || windDirection <= 0 + halfSector)
			resourceId = R.string.wind_direction_n;
		else if (windDirection >= 45 - halfSector && windDirection <= 45 + halfSector)
			resourceId = R.string.wind_direction_ne;
		else if (windDirection >= 90 - halfSector && windDirection <= 90 + halfSector)
			resourceId = R.string.wind_direction_e;
		else if (windDirection >= 135 - halfSector && windDirection <= 135 + halfSector)
			resourceId = R.string.wind_direction_se;
		else if (windDirection >= 180 - halfSector && windDirection <= 180 + halfSector)
			resourceId = R.string.wind_direction_s;
		else if (windDirection >= 225 - halfSector && windDirection <= 225 + halfSector)
			resourceId = R.string.wind_direction_sw;
		else if (windDirection >= 270 - halfSector && windDirection <= 270 + halfSector)
			resourceId = R.string.wind_direction_w;
		else if (windDirection >= 315 - halfSector && windDirection <= 315 + halfSector)
			resourceId = R.string.wind_direction_nw;
		else
			return "";
		return context.getString(resourceId);
	}

	public static void showRateDialog(Context context) {
		// Does nothing unless WallpaperConfig.rsaCheckEnabled is set.
		if (!WallpaperConfig.rsaCheckEnabled)
			return;
		// Needs both an undismissed message and more than 86,400,000 ms (one day) since install.
		if (!SettingsHelper.isRateMessageDismissed(context) && // Если сообщение еще
				// ни разу не
				// скрывали
				SettingsHelper.getMillisSinceInstall(context) > 24 * 3600 * 1000) // Если надо
		// напомнить
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.dialog_theme));
			dialog.setTitle(context.getString(R.string.rate_dialog_title));
			dialog.setMessage(context.getString(R.string.rate_dialog_message));
			// Rate opens the store link and dismisses the message, Later resets the install date
			// so that another day must pass, and Never only dismisses the message.
			dialog.setPositiveButton(context.getString(R.string.rate_dialog_button_rate), new RateClickListener(context));
			dialog.setNeutralButton(context.getString(R.string.rate_dialog_button_later), new LaterClickListener(context));
			dialog.setNegativeButton(context.getString(R.string.rate_dialog_button_never_show), new NeverShowClickListener(context));
			dialog.create().show();
		}
	}

	public static void showNotLicensedDialog(Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.dialog_theme));
		dialog.setTitle(context.getString(R.string.not_licensed_title));
		dialog.setMessage(context.getString(R.string.not_licensed_summary));
		dialog.setPositiveButton(context.getString(R.string.google_play_button), new GooglePlayClickListener(context));
		// A null listener means Cancel just closes the dialog.
		dialog.setNegativeButton(context.getString(R.string.cancel_button), null);
		dialog.create().show();
	}

	public static boolean hasWidgets(Context context) {
		// True when at least one instance of any of the five widget providers is placed.
		return AppWidgetManager.getInstance(context).getAppWidgetIds
				(new ComponentName(context, DetailWidget.class)).length +
				AppWidgetManager.getInstance(context).getAppWidgetIds
						(new ComponentName(context, DetailWidget2.class)).length +
				AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, DetailWidget3.class)).length +
				AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, DetailWidget4.class)).length +
				AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, DetailWidget5.class)).length > 0;
	}

	/**
	 * Divides pixels by density to get dp: 1080 px at density 3.0 gives 360 dp. The metrics follow
	 * the current orientation, so width and height swap when the device rotates.
	 */
	public static float getScreenWidthDp(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return (float) metrics.widthPixels / metrics.density;
	}

	public static float getScreenHeightDp(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return (float) metrics.heightPixels / metrics.density;
	}
}
