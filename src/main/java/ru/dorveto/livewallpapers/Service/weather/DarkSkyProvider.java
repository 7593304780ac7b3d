/*
 * Builds a Dark Sky forecast request for a coordinate and turns the JSON reply into a time-sorted
 * list of SolarState points, which it hands to deliver(). parseResponse reads the currently and
 * minutely sections first. It then reads hourly entries and the daily maximum and minimum, and
 * each later section adds only points later than the latest one already collected. summaryEnabled
 * stays false until buildUrl runs languageParam, and while it is false parseDataPoint fills no
 * label. Any failure while parsing is reported to the listener as a failed download.
 */
package ru.dorveto.livewallpapers.Service.weather;

import android.util.Log;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.Locale;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.SolarState;

public final class DarkSkyProvider extends WeatherSource {
	private static String TAG = "BS7 ForecastIO";
	
	/**
	 * Compared by exact string equality with Locale.getDefault().getLanguage() in languageParam.
	 */
	private final String[] supportedLanguages = new String[]{ "ar", "az", "be", "bs",
			"cs", "de", "el", "en", "es", "fr", "hr", "hu", "id", "it", "is", "kw",
			"nb", "nl", "pl", "pt", "ru", "sk", "sr", "sv", "tet", "tr", "uk",
			"x-pig-latin", "zh", "zh-tw" };
	/**
	 * Rewritten on every buildUrl call, so it follows the device language of the latest request.
	 */
	private boolean summaryEnabled = false;
	
	/**
	 * Mode 0 reads an instant's time and temperatures, mode 1 the day's maximum with its time, and
	 * mode 2 the day's minimum with its time. Returns null for a zero time or on any exception.
	 */
	private SolarState parseDataPoint(JsonValue entry, int mode, float forLatitude,
			float forLongitude) {
		try {
			String which = mode == 0 ? "time" :
				(mode == 1 ? "temperatureMaxTime" : "temperatureMinTime");
			
			// Dark Sky times are Unix seconds, so 1500000000 becomes 1500000000000 ms.
			long milliseconds = entry.getLong(which) * 1000;
			if (milliseconds == 0) return null;
			SolarState state = new SolarState(milliseconds,
				WeatherSource.SOURCE_DARK_SKY, System.currentTimeMillis());
			
			if (mode == 0) {
				state.temperature = entry.getFloat("temperature", 0);
				state.feelsLike = entry.getFloat("apparentTemperature", 0);
			}
			else if (mode == 1) {
				state.temperature = entry.getFloat("temperatureMax", 0);
				state.feelsLike = entry.getFloat("apparentTemperatureMax", 0);
			}
			else {
				state.temperature = entry.getFloat("temperatureMin", 0);
				state.feelsLike = entry.getFloat("apparentTemperatureMin", 0);
			}
			
			if (summaryEnabled) {
				state.label = entry.getString("summary");
				// Capitalises only the first letter, so "PARTLY Cloudy" becomes "Partly cloudy".
				// An empty summary throws here, and the catch drops the point.
				state.label = state.label.substring(0, 1).toUpperCase()
					+ state.label.substring(1).toLowerCase();
			}
			state.cloudCover = entry.getFloat("cloudCover", 0);
			state.windSpeed = entry.getFloat("windSpeed", 0);
			state.windBearing = entry.getFloat("windBearing", 0);
			state.humidity = entry.getFloat("humidity", 0);
			state.pressure = entry.getFloat("pressure", 0);
			state.fog = 0;
			state.dewPoint = entry.getFloat("dewPoint", 0);
			
			state.precipitationTrend = entry.getFloat("precipProbability", 0);
			state.precipitation = entry.getFloat("precipIntensity", 0);
			// When there is intensity but precipType is absent, condition is not assigned here at
			// all.
			if (state.precipitation != 0) {
				String type = entry.getString("precipType", "");
				if (type != "") {
					if (type.equals("rain"))
						state.condition = SolarState.kindRising;
					else if (type.equals("snow"))
						state.condition = SolarState.kindFalling;
					else if (type.equals("sleet"))
						state.condition = SolarState.kindSteady;
					else state.condition = 0;	
				}
			}
			else state.condition = 0;
			
			String type = entry.getString("icon", "");
			if (type.equals("thunderstorm")) state.thunder = true;
			else if (type.equals("fog")) state.fog = 1;
			
			state.updateState();
			
			state.latitudeDeg = forLatitude;
			state.longitudeDeg = forLongitude;
			return state;
		} catch (Exception e) { e.printStackTrace(); }
		return null;
	}
	
	/**
	 * Returns the lang query suffix for the device language, or an empty string, and records
	 * whether summaries will be read.
	 */
	private String languageParam() {
		String lang = java.util.Locale.getDefault().getLanguage();
		for (String support : supportedLanguages)
			if (support.equals(lang)) {
				summaryEnabled = true;
				return "&lang=" + support;
			}
		summaryEnabled = false;
		return "";
	}

	@Override
	public final String buildUrl(float forLatitude, float forLongitude) {
		Log.d(TAG, Locale.getDefault().getLanguage());
		// With latitude 55.75 and longitude 37.62 and a Russian locale, the URL ends in
		// "/55.75,37.62?exclude=minutely&extend=hourly&units=si&lang=ru"; units=si gives Celsius
		// and metres per second.
		return WallpaperConfig.darkSkyUrl + "/forecast/"
			+ WallpaperConfig.darkSkyApiKey + "/" + forLatitude + ","
				+ forLongitude + "?exclude=minutely&extend=hourly&units=si"
					+ languageParam();
	}
	
	/* 
	 * Parses a Dark Sky response into weather states.
	 *
	 * The resulting Array<SolarState> is passed to WeatherSource.deliver()
	 */
	@Override
	public final void parseResponse(String response, float forLatitude,
								float forLongitude, String locationName,
								Array<SolarState> returned) {
		try {
			/* 
			 * The response has several sections (currently, minutely, hourly,
			 * daily). The hourly and daily sections only add points later
			 * than the latest one collected so far.
			 */
			Array<SolarState> dataPoint = new Array<SolarState>();
			// Stays -1 when nothing came before hourly, so every hourly point is accepted.
			long latestDataPoint = -1;
			
			JsonValue json =
				new JsonReader().parse(response);
			
			JsonValue section = json.get("currently");
			if (section != null) {
				SolarState point = parseDataPoint(section, 0, forLatitude, forLongitude);
				if (point != null) dataPoint.add(point);
			}
			section = json.get("minutely");
			if (section != null) {
				section = section.get("data");
				if (section != null)
					for (JsonValue entry : section.iterator()) {
						SolarState point = parseDataPoint(entry, 0, forLatitude, forLongitude);
						if (point != null) dataPoint.add(point);
					}
			}
			// Sorting first makes the last element the latest timestamp, which the hourly filter
			// relies on.
			SolarState.sortByTime(dataPoint);
			if (dataPoint.size > 0)
				latestDataPoint = dataPoint.get(dataPoint.size - 1).timestamp;
			section = json.get("hourly");
			if (section != null) {
				section = section.get("data");
				if (section != null)
					for (JsonValue entry : section.iterator()) {
						SolarState point = parseDataPoint(entry, 0, forLatitude, forLongitude);
						if (point != null && point.timestamp > latestDataPoint)
							dataPoint.add(point);
					}
			}
			SolarState.sortByTime(dataPoint);
			if (dataPoint.size > 0)
				latestDataPoint = dataPoint.get(dataPoint.size - 1).timestamp;
			section = json.get("daily");
			if (section != null) {
				section = section.get("data");
				if (section != null)
					for (JsonValue entry : section.iterator()) {
						// A day can add two points, one at its maximum and one at its minimum
						// temperature time. Both must lie after the last hourly point, so daily
						// data only extends the forecast past the hourly range.
						SolarState point = parseDataPoint(entry, 1, forLatitude, forLongitude);
						if (point != null && point.timestamp > latestDataPoint)
							dataPoint.add(point);
						point = parseDataPoint(entry, 2, forLatitude, forLongitude);
						if (point != null && point.timestamp > latestDataPoint)
							dataPoint.add(point);
					}
			}
			SolarState.sortByTime(dataPoint);
			// This is delivered even when no point was parsed. A failure anywhere above is
			// reported as a failed download instead.
			deliver(System.currentTimeMillis(), forLatitude, forLongitude,
					locationName, SOURCE_DARK_SKY, dataPoint, null);
		} catch (Exception e) {
			e.printStackTrace();
			// listener may be null, in which case the failure is only logged.
			if (listener != null) listener.onDownloadFailed();
		}
	}
}
