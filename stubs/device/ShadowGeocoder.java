// Stand-in for the device's geocoding service behind android.location.Geocoder, which Robolectric
// lacks: a Robolectric shadow (registered in src/test/resources/robolectric.properties) that
// answers from the place list stubs/device/places.txt (path from the working directory, read on
// every call). A name search gives the places whose name contains the text (case ignored); a
// reverse lookup gives the listed places nearest the point, nearest first.
package device;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        // A null name throws NullPointerException from trim here, where Android's Geocoder throws
        // IllegalArgumentException.
        String text = locationName.trim().toLowerCase(Locale.ROOT);
        List<Address> found = new ArrayList<>();
        for (Address place : places()) {
            if (!text.isEmpty() && found.size() < maxResults && place.getFeatureName().toLowerCase(Locale.ROOT).contains(text)) {
                found.add(place);
            }
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        // Points are not range-checked here, while Android's Geocoder throws
        // IllegalArgumentException for a latitude outside -90..90 or a longitude outside
        // -180..180.
        List<Address> places = places();
        places.sort(Comparator.comparingDouble(place -> {
            float[] metres = new float[1];
            Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), metres);
            return metres[0];
        }));
        return places.subList(0, Math.min(maxResults, places.size()));
    }

    /** One address a line of places.txt: name, country code, latitude, longitude. */
    private static List<Address> places() throws IOException {
        List<Address> places = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/device/places.txt"))) {
            String[] field = line.split(",");
            if (line.startsWith("#") || field.length < 4) continue;
            Address place = new Address(Locale.getDefault());
            place.setFeatureName(field[0].trim());
            place.setLocality(field[0].trim());
            place.setCountryCode(field[1].trim());
            place.setCountryName(new Locale("", field[1].trim()).getDisplayCountry());
            place.setLatitude(Double.parseDouble(field[2].trim()));
            place.setLongitude(Double.parseDouble(field[3].trim()));
            places.add(place);
        }
        return places;
    }
}
