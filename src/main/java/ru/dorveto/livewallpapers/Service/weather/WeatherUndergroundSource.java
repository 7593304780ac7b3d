/*
 * Turns Weather Underground's hourly forecast into SolarState entries for WeatherSource. buildUrl
 * forms the request from the configured base URL, the API key, the device language and the
 * coordinates. parseResponse converts each hour's units into SolarState fields, skips any hour
 * that fails, sorts the rest by time and passes them to deliver. A reply that fails as a whole
 * reaches the listener as onDownloadFailed instead.
 */
package ru.dorveto.livewallpapers.Service.weather;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.Locale;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.SolarState;

/**
 * Retrieve data from Weather Underground's hourly forecast API. The response read is JSON with
 * one point per hour (numbers may come as strings; other keys are ignored):
 * <pre>
 * {"hourly_forecast": [
 *   {"FCTTIME": {"epoch": "1539190800"},          seconds
 *    "temp": {"metric": "5"}, "feelslike": {"metric": "3"}, "dewpoint": {"metric": "2"},   °C
 *    "sky": "40", "humidity": "80", "pop": "10",  percent: clouds, humidity, precipitation chance
 *    "wspd": {"metric": "18"},                    wind speed, km/h
 *    "wdir": {"degrees": "200"},
 *    "mslp": {"metric": "1013"},                  pressure, hPa
 *    "qpf": {"metric": "0.4"},                    precipitation in the hour, mm
 *    "condition": "Chance of Rain",               text in the requested language
 *    "icon": "chancerain"}, ...]}                 rain, snow, flurries, sleet, tstorms, fog, hazy
 * </pre>
 */
public final class WeatherUndergroundSource extends WeatherSource {

	/**
	 * Reads entry.name.metric, giving 0 when metric is absent; when name itself is absent,
	 * entry.get returns null and the call throws, which drops that hour.
	 */
	private static float metric(JsonValue entry, String name) {
		return entry.get(name).getFloat("metric", 0);
	}

	@Override
	public final String buildUrl(float forLatitude, float forLongitude) {
		// The language code is upper-cased and the coordinates use Float's toString, so an English
		// locale at 59.9, 10.7 ends the URL with lang:EN/q/59.9,10.7.json.
		return WallpaperConfig.weatherUndergroundUrl + "/api/" + WallpaperConfig.weatherUndergroundApiKey
			+ "/conditions/hourly10day/lang:" + Locale.getDefault().getLanguage().toUpperCase()
				+ "/q/" + forLatitude + "," + forLongitude + ".json";
	}

	/*
	 * Parses a Weather Underground response into weather states, in the same SolarState fields
	 * as DarkSkyProvider and MetNoProvider.
	 *
	 * The resulting Array<SolarState> is passed to WeatherSource.deliver()
	 */
	@Override
	public final void parseResponse(String response, float forLatitude,
								float forLongitude, String locationName,
								Array<SolarState> returned) {
		try {
			Array<SolarState> dataPoint = new Array<SolarState>();
			JsonValue hours = new JsonReader().parse(response).get("hourly_forecast");
			for (JsonValue entry : hours.iterator()) {
				// Each hour has its own try, so a malformed hour is printed and skipped while the
				// others are still delivered; if every hour fails, an empty array is delivered.
				try {
					// epoch is in seconds and SolarState takes milliseconds, so 1539190800 becomes
					// 1539190800000; a missing epoch throws and skips the hour.
					SolarState state = new SolarState(entry.get("FCTTIME").getLong("epoch") * 1000,
						SOURCE_WEATHER_UNDERGROUND, System.currentTimeMillis());
					state.temperature = metric(entry, "temp");
					state.feelsLike = metric(entry, "feelslike");
					state.label = entry.getString("condition", null);
					// Percent becomes a fraction: sky 40 gives 0.4, and humidity and pop below are
					// scaled the same way.
					state.cloudCover = entry.getFloat("sky", 0) / 100;
					// Converts km/h to m/s: 18 gives 5.
					state.windSpeed = metric(entry, "wspd") / 3.6f;
					state.windBearing = entry.get("wdir").getFloat("degrees", 0);
					state.humidity = entry.getFloat("humidity", 0) / 100;
					state.pressure = metric(entry, "mslp");
					state.dewPoint = metric(entry, "dewpoint");
					state.precipitationTrend = entry.getFloat("pop", 0) / 100;
					state.precipitation = metric(entry, "qpf");
					String icon = entry.getString("icon", "");
					// A kind is set only when qpf is non-zero; otherwise condition is 0 whatever
					// the icon says. Snow or flurries anywhere in the icon name picks kindFalling,
					// sleet picks kindSteady, and anything else picks kindRising: chancerain with
					// qpf 0.4 gives kindRising, and chanceflurries gives kindFalling.
					if (state.precipitation == 0) state.condition = 0;
					else if (icon.contains("snow") || icon.contains("flurries"))
						state.condition = SolarState.kindFalling;
					else if (icon.contains("sleet")) state.condition = SolarState.kindSteady;
					else state.condition = SolarState.kindRising;
					state.thunder = icon.contains("tstorms");
					// Fog needs the icon to equal fog or hazy exactly; unlike the kind above,
					// thunder and fog ignore qpf.
					state.fog = icon.equals("fog") || icon.equals("hazy") ? 1 : 0;
					state.updateState();
					state.latitudeDeg = forLatitude;
					state.longitudeDeg = forLongitude;
					dataPoint.add(state);
				} catch (Exception e) { e.printStackTrace(); }
			}
			SolarState.sortByTime(dataPoint);
			deliver(System.currentTimeMillis(), forLatitude, forLongitude,
					locationName, SOURCE_WEATHER_UNDERGROUND, dataPoint, null);
		} catch (Exception e) {
			// Reached when the JSON does not parse, when hourly_forecast is missing (hours is then
			// null) or when deliver throws; with a null listener only the printed trace remains.
			e.printStackTrace();
			if (listener != null) listener.onDownloadFailed();
		}
	}
}
