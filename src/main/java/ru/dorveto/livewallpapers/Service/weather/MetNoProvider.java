package ru.dorveto.livewallpapers.Service.weather;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.dorveto.livewallpapers.WallpaperConfig;
import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;

/*
 * Retrieve data from met.no's weather forecast API.
 */
public final class MetNoProvider extends WeatherSource {
	/*
	 * Format of the "from" and "to" attributes, after a trailing Z has been
	 * replaced by " GMT".
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z");
	
	/* The smallest slots covering the data point being processed */
	private Array<ForecastSlot> slots;
	
	public MetNoProvider() {
		super();
		slots = new Array<ForecastSlot>();
	}
	
	@Override
	public final String buildUrl(float forLatitude, float forLongitude) {
		return WallpaperConfig.metNoUrl + "/weatherapi/locationforecast/1.9/?"
			+ "lat=" + forLatitude + ";lon=" + forLongitude;
	}
    
	/* Parses a met.no locationforecast response into weather states.
	 * 
	 * The resulting Array<SolarState> is passed to WeatherSource.deliver()
	 */
	@Override
	public final void parseResponse(String response, float forLatitude,
								float forLongitude, String locationName,
								Array<SolarState> returned) {
		Array<SolarState> dataPoint = new Array<SolarState>();
		Calendar cal = Calendar.getInstance();
		/* Period slots of this response */
		Array<ForecastSlot> slots = new Array<ForecastSlot>();
		try {
			/*
			 * The response is a list of time elements. Instants (from == to)
			 * carry the measured values, periods carry the precipitation and
			 * the weather symbol.
			 */
			XmlReader xml = new XmlReader();
			Array<XmlReader.Element> element = xml.parse(response).getChildrenByNameRecursively("time");
			// This stays -1 when no instant parses. In that case no point from returned qualifies
			// below.
			long earliestSlot = -1;
			for (int i = 0; i < element.size; i++) {
				// Each time element has its own try, so a malformed one is skipped and the rest
				// still parse.
				try {
					String start = element.get(i).getAttribute("from"),
							stop = element.get(i).getAttribute("to");
					// A trailing Z becomes " GMT" so the z pattern can parse it. timeFormat is one
					// SimpleDateFormat shared by all calls, and SimpleDateFormat is not
					// thread-safe, so parsing must not run concurrently on one provider.
					cal.setTime(timeFormat.parse(start.replace("Z", " GMT")));
					long from = cal.getTimeInMillis();
					
					cal.setTime(timeFormat.parse(stop.replace("Z", " GMT")));
					long till = cal.getTimeInMillis();
					if (from == till) {
						/* 
						 * If this record has the exact same time for its start
						 * and end time, it speaks of the weather at that
						 * exact moment.
						 */
						if (earliestSlot == -1 || from < earliestSlot)
							earliestSlot = from;
						SolarState entry = new SolarState(from, 0,
								System.currentTimeMillis());
						
						/* Parse elements from the XML, converting percentages
						 * to fractions in the process. Then add the parsed
						 * values to the state.
						 */
						XmlReader.Element sub = element.get(i).getChildByNameRecursive("temperature");
						// An instant without a temperature child is dropped altogether, even if
						// other values are present.
						if (sub != null) {
							entry.temperature = sub.getFloatAttribute("value", 0.0F);
							sub = element.get(i).getChildByNameRecursive("cloudiness");
							if (sub != null)
								entry.cloudCover = WallpaperUtils.clamp01(sub.getFloatAttribute("percent", 0.0F) / 100.0F);
							
							sub = element.get(i).getChildByNameRecursive("windSpeed");
							if (sub != null) entry.windSpeed = sub.getFloatAttribute("mps", 0.0F);
							
							sub = element.get(i).getChildByNameRecursive("windDirection");
							if (sub != null) entry.windBearing = sub.getFloatAttribute("deg", 0.0F);
							
							sub = element.get(i).getChildByNameRecursive("humidity");
							if (sub != null) entry.humidity = WallpaperUtils.clamp01(sub.getFloatAttribute("value", 0.0F) / 100.0F);

							sub = element.get(i).getChildByNameRecursive("pressure");
							if (sub != null) entry.pressure = sub.getFloatAttribute("value", 0.0F);
							
							sub = element.get(i).getChildByNameRecursive("fog");
							if (sub != null) entry.fog = WallpaperUtils.clamp01(sub.getFloatAttribute("percent", 0.0F) / 100.0F);
							
							sub = element.get(i).getChildByNameRecursive("dewpointTemperature");
							if (sub != null) entry.dewPoint = sub.getFloatAttribute("value", 0.0F);
							
							entry.latitudeDeg = forLatitude;
							entry.longitudeDeg = forLongitude;
							dataPoint.add(entry);
						}
						continue;
					}
					/* 
					 * A period: keep its precipitation amount and weather
					 * symbol code as a slot.
					 */
					XmlReader.Element sub = element.get(i).getChildByNameRecursive("precipitation");
					float rate = 0;
					if (sub != null) rate = sub.getFloatAttribute("value", 0.0F);
					sub = element.get(i).getChildByNameRecursive("symbol");
					int weather = 0;
					if (sub != null) weather = sub.getIntAttribute("number", 0);
					slots.add(new ForecastSlot(this, from, till, rate, weather));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			/*
			 * Add interpolated points five minutes before and after each
			 * instant, blended from its neighbours.
			 */
			SolarState.sortByTime(dataPoint);
			// The count is fixed before the loop, so the appended interpolated points are not
			// visited. Indices below points still address the sorted instants.
			int points = dataPoint.size;
			for (int x = 0; x < points; x++) {
				/* Interpolate data points at the break points */
				if (x != 0) {
					/* Insert point between */
					SolarState pointB = new SolarState(
						dataPoint.get(x).timestamp - (5 * 60 * 1000),
							SOURCE_MET_NO_INTERPOLATED, System.currentTimeMillis());
					pointB.blendByTime(dataPoint.get(x - 1), dataPoint.get(x));
					dataPoint.add(pointB);
				}
				if (x != points - 1) {
					/* Add point for future */
					SolarState pointB = new SolarState(
						dataPoint.get(x).timestamp + (5 * 60 * 1000),
							SOURCE_MET_NO_INTERPOLATED, System.currentTimeMillis());
					pointB.blendByTime(dataPoint.get(x), dataPoint.get(x + 1));
					dataPoint.add(pointB);
				}
			}
			/*
			 * Now associate the slots with each data point and average their
			 * precipitation rate.
			 */
			for (int i = 0; i < dataPoint.size; i++) {
				// This loop also visits the interpolated points, which take precipitation from
				// their own covering slots.
				SolarState state = dataPoint.get(i);
				long smallGap = -1;
				this.slots.clear();
				for (int j = 0; j < slots.size; j++) {
					/* Does this slot overlap that moment in time? */
					if (slots.get(j).covers(state.timestamp)) {
						/*
						 * State information is taken from the smallest time
						 * slots covering this data point.
						 */
						long gap = slots.get(j).end - slots.get(j).start;
						if (smallGap == -1 || gap < smallGap) {
							/*
							 * A smaller slot replaces the ones collected so
							 * far; slots of the same length are all taken into
							 * account.
							 */
							this.slots.clear();
							// this.slots is the field, distinct from the local slots of this
							// response. It holds the shortest periods covering the current point.
							this.slots.add(slots.get(j));
							smallGap = gap;
						}
						else if (gap == smallGap) {
							this.slots.add(slots.get(j));
						}
					}
				}
				/* Combine precipitation rate of data points in multiple slots */
				float totalRate = 0;
				for (int x = 0; x < this.slots.size; x++)
					totalRate += this.slots.get(x).rate;
				/*
				 * Take the weather conditions from the first slot ending at
				 * this moment, otherwise from the first slot.
				 */
				int latestSlot = -1;
				for (int x = 0; x < this.slots.size; x++) {
					if ((state.timestamp > this.slots.get(x).start
							&& state.timestamp > this.slots.get(x).end)
								|| (latestSlot == -1 && state.timestamp == this.slots.get(x).end))
						latestSlot = x;
				}
				if (latestSlot == -1) latestSlot = 0;
				if (this.slots.size > 0) {
					// This is the mean hourly rate of the kept slots, e.g. 0.4 and 0.2 give 0.3.
					// With no kept slots, precipitation, condition and thunder stay as set before.
					state.precipitation = totalRate / this.slots.size;
					state.condition = this.slots.get(latestSlot).precipType;
					state.thunder = this.slots.get(latestSlot).thunder;
				}
				// Called after precipitation and condition are set, so the derived state includes
				// them.
				dataPoint.get(i).updateState();
			}
			/*
			 * Previous elements older than the first instant of this response
			 * are re-added as long as they are recent enough and near enough.
			 */
			if (returned != null)
				for (int i = 0; i < returned.size; i++)
					if (returned.get(i).timestamp < earliestSlot)
						if (WallpaperUtils.isBetweenLong(
								System.currentTimeMillis()
									- WallpaperConfig.retentionHours * 60L * 60L * 1000L,
								System.currentTimeMillis(),
								returned.get(i).downloadTime))
							if (WallpaperUtils.haversine(forLatitude, forLongitude,
									returned.get(i).latitudeDeg,
									returned.get(i).longitudeDeg)
										< WallpaperConfig.nearbyDistance) {
								dataPoint.add(returned.get(i));
							}
			// Re-sort because interpolated and re-added points were appended at the end.
			SolarState.sortByTime(dataPoint);
			/* Deliver the data set */
			deliver(System.currentTimeMillis(), forLatitude, forLongitude, locationName,
						0, dataPoint, null);
		} catch (Exception e) {
			e.printStackTrace();
			if (listener != null) listener.onDownloadFailed();
		}
	}
}
