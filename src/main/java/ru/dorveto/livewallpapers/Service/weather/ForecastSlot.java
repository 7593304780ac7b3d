package ru.dorveto.livewallpapers.Service.weather;

import ru.dorveto.livewallpapers.core.SolarState;

/* A period record of a met.no response. Used to attach precipitation and
 * weather conditions to the instants the period covers.
 */
final class ForecastSlot {
	long start, end;
	float rate;
	int precipType;
	boolean thunder;
	
	/*
	 * Creates a forecast slot from a met.no period, deriving the precipitation
	 * type and the thunder flag from the symbol code.
	 */
	public ForecastSlot(MetNoProvider parentObj, long start, long end,
							float rate, int eventId) {
		this.start = start;
		
		/* Codes above 100 are reduced by 100 */
		if (eventId > 100) eventId -= 100;
		// A zero amount gives type 0 whatever the symbol. The thunder flag below still follows the
		// symbol.
		if (rate != 0) {
			/* Symbol codes (symbol number values)
			 *
			 * Definition of the different types of precipitation:
			 * Rising: rain 5, 6, 9, 10, 11, 22, 24, 25, 30, 40, 46, 
			 * Falling: snow 8, 13, 14, 21, 28, 29, 33, 34, 44, 45, 49, 50
			 * Steady: sleet 7, 12, 20, 23, 26, 27, 31, 32, 42, 43, 47, 48
			 * Thunder: 6, 11, 14, 20-34
			 */
			if (eventId == 5 || eventId == 6 || eventId == 9 || eventId == 10
					|| eventId == 11 || eventId == 22 || eventId == 25
					|| eventId == 24 || eventId == 30 || eventId == 40
					|| eventId == 46)
				precipType = SolarState.kindRising;
			else if (eventId == 8 || eventId == 13 || eventId == 14
					|| eventId == 21 || eventId == 28 || eventId == 29
					|| eventId == 33 || eventId == 34 || eventId == 44
					|| eventId == 45 || eventId == 49 || eventId == 50)
				precipType = SolarState.kindFalling;
			else if (eventId == 7 || eventId == 12 || eventId == 20
					|| eventId == 23 || eventId == 26 || eventId == 27
					|| eventId == 31 || eventId == 32 || eventId == 42
					|| eventId == 43 || eventId == 47 || eventId == 48)
				precipType = SolarState.kindSteady;
			else precipType = 0;
		}
		else precipType = 0;
		
		thunder = eventId == 6 || eventId == 11 || eventId == 14
				|| (eventId >= 20 && eventId <= 34); 

		/* milliseconds -> seconds -> minutes -> hours */
		float hours = (float) ((((end - start) / 1000) / 60) / 60);
		this.rate = rate / hours;
		this.end = end;
	}
	
	/* Whether the time slot overlaps with the specified time */
	public final boolean covers(long timestamp) {
		// Both ends are inclusive, so an instant on a boundary is covered by both adjacent
		// periods.
		return timestamp >= start && timestamp <= end;
	}
}
