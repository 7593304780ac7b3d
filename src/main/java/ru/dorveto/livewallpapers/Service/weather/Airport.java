package ru.dorveto.livewallpapers.Service.weather;

import android.content.Context;
import android.util.Log;

import com.badlogic.gdx.utils.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ru.dorveto.livewallpapers.core.WallpaperUtils;

/*
 * An airport record from a database file, with latitude and
 * longitude. Can be used to find which airport is closest to a given point.
 */
public class Airport {
	private static String LOG_TAG = "BS7 Airport";
	
	/* The airport code */
	private String code;
	/* The coordinates of the airport */
	private float latitude, longitude;
	
	/*
	 * A table row containing an airport record. The first five characters are
	 * the airport code, followed by seven characters of latitude and then the
	 * longitude, both in hundredths of a degree.
	 * 
	 * The record is a fixed 18 characters wide, space padded.
	 */
	private Airport(String tableRow) {
		// Columns are fixed: code in 0-5, latitude in 5-12, longitude from 12 to the end. "+4512"
		// becomes 45.12 degrees. A non-numeric column throws NumberFormatException.
		code = tableRow.substring(0, 5).trim();
		latitude = Integer.parseInt(
			tableRow.substring(5, 12).trim().replace("+", "")) / 100f;
		longitude = Integer.parseInt(
			tableRow.substring(12).trim().replace("+", "")) / 100f;
	}
	
	/* Returns the airport code. */
	public final String getCode() {
		return code;
	}
	
	/* Given a set of airports, find which one is nearest the specified
	 * coordinate, within the specified range. Returns null if none is found
	 * in range.
	 */
	public static Airport findNearest(float nearLatitude, float nearLongitude,
			Airport[] airports, float withinMetres) {
		// A null array and an empty array both give null.
		if (airports == null) return null;
		Airport closest = null;
		// Starting one above the range means an airport is taken when its distance is below
		// withinMetres + 1 metres (WallpaperUtils.haversine returns metres). The strict
		// comparison keeps the earlier airport on a tie.
		float theDistance = withinMetres + 1;
		/* Go over the list of all the airports listed in the database,
		 * finding the one closest to the given point. 
		 */
		for (Airport airport : airports) {
			float distance = WallpaperUtils.haversine(
				nearLatitude, nearLongitude,
				airport.latitude, airport.longitude
			);
			if (distance < theDistance) {
				theDistance = distance;
				closest = airport;
			}
		}
		return closest;
	}
	
	/* Parses lines from a loaded-into-memory table (aka file) to construct
	 * an airports array from the entries in it. Each airport record is stored
	 * on one line, with a fixed size.
	 */
	private static Airport[] parseEntries(Array<String> lines) {
		Array<Airport> airports = new Array<Airport>();
		// Only lines exactly 18 characters long are parsed. Blank lines and lines of any other
		// width are skipped without error.
		for(String line: lines)
			if (line.length() == 18)
				airports.add(new Airport(line));
		// Input with no valid rows gives a zero-length array, not null.
		return airports.toArray(Airport.class);
	}
	
	/* Loads a list of all the airports in the database into memory,
	 * by opening the specified file in the assets folder, reading the data
	 * into an in-memory table, and then calling parseEntries().
	 */
	public static Airport[] loadAirports(String filename, Context context) {
		try {
			InputStream inFile = context.getAssets().open(filename);
			BufferedReader buf = new BufferedReader(new InputStreamReader(inFile));
			Array<String> airports = new Array<String>();
			String currentLine;
			while ((currentLine = buf.readLine()) != null)
				airports.add(currentLine);
			buf.close();
			Airport[] db = parseEntries(airports);
			Log.d(LOG_TAG, "airports parsed, count = " + db.length);
			return db;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null is returned only when opening or reading the asset throws an IOException.
		return null;
	}
}
