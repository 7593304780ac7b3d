// Stand-in for the outside services the app downloads from: MET Norway's locationforecast 1.9
// (XML), the aviation-weather ADDS data server's METARs (XML), Dark Sky's forecast API and key
// check (JSON), Weather Underground's API and key check (JSON) and TimeZoneDB (JSON). One local
// HTTP server answers each in its format, computed from the request (place, key, time), the
// weather table stubs/stubserver/weather.txt, the key list stubs/stubserver/keys.txt and the
// station list src/main/assets/metar.txt (paths from the working directory, read per request).
// Point the app at it with the base-URL fields of WallpaperConfig.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StubServer {
    private static final String DIR = "stubs/stubserver/";
    private static final long MINUTE = 60 * 1000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    private interface Answer {
        /** The body of a 200 answer; a SecurityException refuses with 403, anything else is a 400. */
        String body(HttpExchange exchange, Map<String, String> query) throws Exception;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port) and returns it running. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route(server, "/weatherapi/locationforecast/1.9/", "text/xml", (ex, q) -> metNo(q));
        route(server, "/adds/dataserver_current/httpparam", "text/xml", (ex, q) -> metar(q));
        route(server, "/forecast/", "application/json", (ex, q) -> darkSky(ex.getRequestURI().getPath(), q));
        route(server, "/api/", "application/json", (ex, q) -> weatherUnderground(ex.getRequestURI().getPath()));
        route(server, "/v2/get-time-zone", "application/json", (ex, q) -> timeZone(q));
        server.start();
        return server;
    }

    private static void route(HttpServer server, String path, String type, Answer answer) {
        server.createContext(path, ex -> {
            int code = 200;
            String body, contentType = type;
            Map<String, String> query = new HashMap<>();
            try {
                // MET Norway's query separates lat and lon with ';'
                for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("[&;]")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
                body = answer.body(ex, query);
            } catch (SecurityException e) {
                code = 403;
                body = e.getMessage();
                contentType = "text/plain";
            } catch (Exception e) {
                code = 400;
                body = String.valueOf(e);
                contentType = "text/plain";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** Whether keys.txt lists the key for the service ("service key key ..." lines). */
    private static boolean valid(String service, String key) throws IOException {
        for (String line : Files.readAllLines(Paths.get(DIR + "keys.txt"))) {
            List<String> words = Arrays.asList(line.trim().split("\\s+"));
            if (words.get(0).equals(service) && words.subList(1, words.size()).contains(key)) return true;
        }
        return false;
    }

    private static String utc(String pattern, long ms) {
        return DateTimeFormatter.ofPattern(pattern, Locale.US).withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(ms));
    }

    private static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /** Whole hours of the zone at a longitude: 15 degrees an hour. */
    private static int zoneHours(double longitude) {
        return (int) Math.round(longitude / 15);
    }

    private static String zoneName(int hours) {
        // The Etc zones count west as positive: UTC+3 is Etc/GMT-3
        return hours == 0 ? "Etc/GMT" : format("Etc/GMT%+d", -hours);
    }

    // MET Norway: instants hourly for two days, then six-hourly to nine days; before each instant
    // a period since the previous one with its precipitation (mm) and weather symbol.
    private static String metNo(Map<String, String> q) throws IOException {
        double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
        Table table = Table.load();
        long now = System.currentTimeMillis(), start = now - now % HOUR;
        // Altitude is always 0 and any msl parameter is ignored, where the real service echoes the
        // requested height.
        String location = format("<location altitude=\"0\" latitude=\"%.4f\" longitude=\"%.4f\">", lat, lon);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weatherdata created=\"")
                .append(utc("yyyy-MM-dd'T'HH:mm:ss'Z'", now)).append("\">\n<product class=\"pointData\">\n");
        long from = start - HOUR;
        // Each instant gets one precipitation period, running from the previous instant. Real 1.9
        // responses also gave overlapping periods of other lengths that end at the same instant.
        for (long to = start; to <= start + 9 * DAY; from = to, to += to < start + 2 * DAY ? HOUR : 6 * HOUR) {
            Weather w = table.at(lat, lon, to);
            String at = utc("yyyy-MM-dd'T'HH:mm:ss'Z'", to);
            x.append(format("<time datatype=\"forecast\" from=\"%s\" to=\"%s\">%s<temperature id=\"TTT\" unit=\"celsius\" value=\"%.1f\"/>"
                            + "<windDirection id=\"dd\" deg=\"%.1f\"/><windSpeed id=\"ff\" mps=\"%.1f\"/><humidity value=\"%.1f\" unit=\"percent\"/>"
                            + "<pressure id=\"pr\" unit=\"hPa\" value=\"%.1f\"/><cloudiness id=\"NN\" percent=\"%.1f\"/><fog id=\"FOG\" percent=\"%.1f\"/>"
                            + "<dewpointTemperature id=\"TD\" unit=\"celsius\" value=\"%.1f\"/></location></time>\n",
                    at, at, location, w.temp, w.dir, w.wind, w.humidity * 100, w.pressure, w.cloud * 100, w.fog * 100, w.dewPoint()));
            // The wettest hour of the period gives its symbol
            double mm = 0;
            Weather wettest = null;
            for (long h = from; h < to; h += HOUR) {
                Weather hour = table.at(lat, lon, h + HOUR / 2);
                mm += hour.precip;
                if (wettest == null || hour.precip > wettest.precip) wettest = hour;
            }
            x.append(format("<time datatype=\"forecast\" from=\"%s\" to=\"%s\">%s<precipitation unit=\"mm\" value=\"%.1f\"/>"
                            + "<symbol number=\"%d\"/></location></time>\n",
                    utc("yyyy-MM-dd'T'HH:mm:ss'Z'", from), at, location, mm, wettest.symbol()));
        }
        return x.append("</product>\n</weatherdata>\n").toString();
    }

    // ADDS METARs: one report each half hour within hoursBeforeNow, newest first, for each listed
    // station found in metar.txt (18-character lines: code, latitude and longitude in hundredths).
    private static String metar(Map<String, String> q) throws IOException {
        Map<String, double[]> stations = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("src/main/assets/metar.txt")))
            if (line.length() == 18)
                stations.put(line.substring(0, 5).trim(), new double[]{
                        Integer.parseInt(line.substring(5, 12).trim()) / 100.0, Integer.parseInt(line.substring(12).trim()) / 100.0});
        Table table = Table.load();
        // The dataSource, requestType and format parameters are ignored, so every request gets
        // METARs as XML. The real server answers according to dataSource, for example with TAFs.
        long now = System.currentTimeMillis(), since = now - Long.parseLong(q.getOrDefault("hoursBeforeNow", "2")) * HOUR;
        StringBuilder data = new StringBuilder();
        int count = 0;
        for (String id : q.getOrDefault("stationString", "").toUpperCase(Locale.US).split("[ ,]+")) {
            double[] place = stations.get(id);
            for (long at = now - now % (30 * MINUTE); place != null && at > since; at -= 30 * MINUTE, count++) {
                Weather w = table.at(place[0], place[1], at);
                long knots = Math.round(w.wind / 0.514444);
                long temp = Math.round(w.temp), dew = Math.round(w.dewPoint());
                String weather = w.metarWeather(), cover = w.cloud < 0.1 ? (weather.isEmpty() ? "CAVOK" : "NSC")
                        : w.cloud < 0.3 ? "FEW" : w.cloud < 0.6 ? "SCT" : w.cloud < 0.9 ? "BKN" : "OVC";
                // Every cloud layer gets a fixed base of 3000 ft. Real reports carry the observed
                // heights and may list several layers.
                String layer = cover.length() == 3 ? cover + "030" : cover;
                // Pressure is always a Q group in hPa, while North American stations report an A
                // group in hundredths of inHg.
                String raw = (id + " " + utc("ddHHmm'Z'", at) + format(" %03d%02dKT ", Math.round(w.dir / 10) * 10 % 360, knots)
                        + weather + " " + layer + format(" %s%02d/%s%02d Q%04d", temp < 0 ? "M" : "", Math.abs(temp),
                        dew < 0 ? "M" : "", Math.abs(dew), Math.round(w.pressure))).replace("  ", " ");
                data.append(format("<METAR><raw_text>%s</raw_text><station_id>%s</station_id><observation_time>%s</observation_time>"
                                + "<latitude>%.2f</latitude><longitude>%.2f</longitude><temp_c>%d.0</temp_c><dewpoint_c>%d.0</dewpoint_c>"
                                + "<wind_dir_degrees>%d</wind_dir_degrees><wind_speed_kt>%d</wind_speed_kt><altim_in_hg>%.2f</altim_in_hg>"
                                + "<sky_condition sky_cover=\"%s\"%s/><metar_type>METAR</metar_type></METAR>\n",
                        raw, id, utc("yyyy-MM-dd'T'HH:mm:ss'Z'", at), place[0], place[1], temp, dew, Math.round(w.dir / 10) * 10 % 360,
                        knots, w.pressure / 33.8639, cover, layer.equals(cover) ? "" : " cloud_base_ft_agl=\"3000\""));
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response version=\"1.2\"><data_source name=\"metars\"/>"
                + "<request type=\"retrieve\"/><errors/><warnings/><data num_results=\"" + count + "\">\n" + data + "</data></response>\n";
    }

    // Dark Sky: /forecast/<key>/<lat>,<lng>; an unknown key is refused with 403. Currently, hourly
    // from this hour (48 hours, 168 with extend=hourly) and daily for 8 local days.
    private static String darkSky(String path, Map<String, String> q) throws IOException {
        String[] parts = path.split("/");
        if (parts.length < 4 || !valid("darksky", parts[2])) throw new SecurityException("Forbidden");
        String[] place = parts[3].split(",");
        double lat = Double.parseDouble(place[0]), lon = Double.parseDouble(place[1]);
        Table table = Table.load();
        // Zones here are whole hours by longitude, with no daylight saving and no half-hour
        // offsets. The real timezone is a named IANA zone with its political offset.
        long now = System.currentTimeMillis(), offset = zoneHours(lon) * HOUR;
        Weather current = table.at(lat, lon, now);
        StringBuilder json = new StringBuilder(format("{\"latitude\":%.4f,\"longitude\":%.4f,\"timezone\":\"%s\",\"offset\":%d,"
                        + "\"currently\":{\"time\":%d,\"temperature\":%.2f,\"apparentTemperature\":%.2f,%s},\"hourly\":{\"data\":[",
                lat, lon, zoneName(zoneHours(lon)), zoneHours(lon), now / 1000, current.temp, current.feelsLike(), current.darkSky()));
        int hours = "hourly".equals(q.get("extend")) ? 168 : 48;
        for (int h = 0; h <= hours; h++) {
            Weather w = table.at(lat, lon, now - now % HOUR + h * HOUR);
            json.append(format("%s{\"time\":%d,\"temperature\":%.2f,\"apparentTemperature\":%.2f,%s}",
                    h == 0 ? "" : ",", w.time / 1000, w.temp, w.feelsLike(), w.darkSky()));
        }
        json.append("]},\"daily\":{\"data\":[");
        for (int d = 0; d < 8; d++) {
            long day = (now + offset) / DAY * DAY - offset + d * DAY;
            Weather hot = null, cold = null, feelsHot = null, feelsCold = null;
            for (long h = day; h < day + DAY; h += HOUR) {
                Weather w = table.at(lat, lon, h);
                if (hot == null || w.temp > hot.temp) hot = w;
                if (cold == null || w.temp < cold.temp) cold = w;
                if (feelsHot == null || w.feelsLike() > feelsHot.feelsLike()) feelsHot = w;
                if (feelsCold == null || w.feelsLike() < feelsCold.feelsLike()) feelsCold = w;
            }
            // The rest of the day's values are those of its noon
            json.append(format("%s{\"time\":%d,\"temperatureMax\":%.2f,\"temperatureMaxTime\":%d,\"temperatureMin\":%.2f,"
                            + "\"temperatureMinTime\":%d,\"apparentTemperatureMax\":%.2f,\"apparentTemperatureMaxTime\":%d,"
                            + "\"apparentTemperatureMin\":%.2f,\"apparentTemperatureMinTime\":%d,%s}", d == 0 ? "" : ",", day / 1000,
                    hot.temp, hot.time / 1000, cold.temp, cold.time / 1000, feelsHot.feelsLike(), feelsHot.time / 1000,
                    feelsCold.feelsLike(), feelsCold.time / 1000, table.at(lat, lon, day + 12 * HOUR).darkSky()));
        }
        // Units are always SI and the units parameter is ignored, while the real API defaults to
        // US units unless asked for si.
        return json.append("]},\"flags\":{\"units\":\"si\"}}").toString();
    }

    // Weather Underground: /api/<key>/<features>/[lang:XX/]q/<lat>,<lng>.json; an unknown key gets
    // the "keynotfound" error. Feature hourly10day gives 240 hours from the next hour, hourly 36.
    private static String weatherUnderground(String path) throws IOException {
        String[] parts = path.split("/");
        if (parts.length < 4 || !valid("wunderground", parts[2]))
            return "{\"response\":{\"version\":\"0.1\",\"features\":{},\"error\":{\"type\":\"keynotfound\",\"description\":\"this key does not exist\"}}}";
        // Only a lat,lng query parses here, and other query forms such as place names end in a
        // 400. The real API accepted those forms.
        String[] place = parts[parts.length - 1].replace(".json", "").split(",");
        double lat = Double.parseDouble(place[0]), lon = Double.parseDouble(place[1]);
        Table table = Table.load();
        long now = System.currentTimeMillis();
        // Features other than hourly and hourly10day yield only an empty hourly_forecast list.
        // None of the blocks the real API added, such as current_observation, are produced.
        int hours = path.contains("/hourly10day/") ? 240 : path.contains("/hourly/") ? 36 : 0;
        StringBuilder json = new StringBuilder("{\"response\":{\"version\":\"0.1\"},\"hourly_forecast\":[");
        for (int h = 1; h <= hours; h++) {
            Weather w = table.at(lat, lon, now - now % HOUR + h * HOUR);
            json.append(format("%s{\"FCTTIME\":{\"epoch\":\"%d\"},\"temp\":{\"metric\":\"%.0f\"},\"feelslike\":{\"metric\":\"%.0f\"},"
                            + "\"dewpoint\":{\"metric\":\"%.0f\"},\"sky\":\"%.0f\",\"humidity\":\"%.0f\",\"pop\":\"%.0f\","
                            + "\"wspd\":{\"metric\":\"%.0f\"},\"wdir\":{\"degrees\":\"%.0f\"},\"mslp\":{\"metric\":\"%.0f\"},"
                            + "\"qpf\":{\"metric\":\"%.1f\"},\"condition\":\"%s\",\"icon\":\"%s\"}", h == 1 ? "" : ",",
                    w.time / 1000, w.temp, w.feelsLike(), w.dewPoint(), w.cloud * 100, w.humidity * 100, w.chance() * 100,
                    w.wind * 3.6, w.dir, w.pressure, w.precip, w.summary(), w.wundergroundIcon()));
        }
        return json.append("]}").toString();
    }

    // TimeZoneDB: the zone of whole hours nearest the longitude; timestamp is the local wall time.
    private static String timeZone(Map<String, String> q) throws IOException {
        // The lat, by and format parameters are ignored and the answer is always JSON, where the
        // real TimeZoneDB answers in XML unless format=json.
        if (!valid("timezonedb", q.get("key"))) return "{\"status\":\"FAILED\",\"message\":\"Invalid API key.\"}";
        int hours = zoneHours(Double.parseDouble(q.get("lng")));
        long local = System.currentTimeMillis() + hours * HOUR;
        // dst is always 0 and the abbreviation is a bare offset such as +03. The real service
        // gives the zone's own abbreviation and its daylight saving state.
        return format("{\"status\":\"OK\",\"message\":\"\",\"zoneName\":\"%s\",\"abbreviation\":\"%s\",\"gmtOffset\":%d,"
                        + "\"dst\":\"0\",\"timestamp\":%d,\"formatted\":\"%s\"}", zoneName(hours),
                hours == 0 ? "GMT" : format("%+03d", hours), hours * 3600, local / 1000, utc("yyyy-MM-dd HH:mm:ss", local));
    }

    /**
     * weather.txt: "hour" rows by local solar hour (UTC + longitude / 15 h), in order of hour;
     * between rows the numbers are interpolated, round the clock. "band" rows: the first whose
     * latitude limit holds the place adds its temperature offset.
     */
    private static final class Table {
        private final List<String[]> hours = new ArrayList<>(), bands = new ArrayList<>();

        static Table load() throws IOException {
            Table table = new Table();
            for (String line : Files.readAllLines(Paths.get(DIR + "weather.txt"))) {
                String[] row = line.trim().split("\\s+");
                if (row[0].equals("hour")) table.hours.add(row);
                else if (row[0].equals("band")) table.bands.add(row);
            }
            return table;
        }

        private static double num(String[] row, int column) {
            return Double.parseDouble(row[column]);
        }

        Weather at(double lat, double lon, long utcMs) {
            Weather w = new Weather();
            w.time = utcMs;
            w.hour = ((utcMs / (double) HOUR + lon / 15) % 24 + 24) % 24;
            int i = hours.size() - 1;
            for (int j = 0; j < hours.size(); j++) if (num(hours.get(j), 1) <= w.hour) i = j;
            String[] a = hours.get(i), b = hours.get((i + 1) % hours.size());
            double span = (num(b, 1) - num(a, 1) + 24) % 24, f = span == 0 ? 0 : ((w.hour - num(a, 1) + 24) % 24) / span;
            double[] v = new double[12];
            for (int c = 2; c < v.length; c++) if (c != 7 && c != 8) v[c] = num(a, c) + f * (num(b, c) - num(a, c));
            w.temp = v[2];
            for (String[] band : bands)
                if (Math.abs(lat) <= num(band, 1)) {
                    w.temp += num(band, 2);
                    break;
                }
            w.cloud = v[3] / 100;
            w.wind = v[4];
            // Wind direction turns the short way round
            w.dir = (num(a, 5) + f * ((num(b, 5) - num(a, 5) + 540) % 360 - 180) + 360) % 360;
            w.precip = v[6];
            String[] wet = num(a, 6) > 0 ? a : b;
            w.kind = w.precip <= 0 ? "none" : wet[7].equals("rain") && w.temp < 0 ? "snow" : wet[7];
            w.thunder = wet[8].equals("1");
            w.fog = v[9] / 100;
            w.humidity = v[10] / 100;
            w.pressure = v[11];
            return w;
        }
    }

    /** The weather at one place and time; fractions 0..1, wind m/s, precipitation mm/h. */
    private static final class Weather {
        long time;
        double hour, temp, cloud, wind, dir, precip, fog, humidity, pressure;
        String kind;
        boolean thunder;

        /** Magnus formula. */
        double dewPoint() {
            double g = Math.log(humidity) + 17.62 * temp / (243.12 + temp);
            return 243.12 * g / (17.62 - g);
        }

        /** Steadman's apparent temperature (shade). */
        double feelsLike() {
            return temp + 0.33 * humidity * 6.105 * Math.exp(17.27 * temp / (237.7 + temp)) - 0.7 * wind - 4;
        }

        double chance() {
            return Math.min(1, precip * 2);
        }

        String summary() {
            String s = precip > 0 ? (precip < 1 ? "light " : precip > 4 ? "heavy " : "") + kind + (thunder ? " and thunder" : "")
                    : thunder ? "thunder" : fog >= 0.5 ? "foggy" : cloud >= 0.75 ? "overcast" : cloud >= 0.3 ? "partly cloudy" : "clear";
            return Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }

        /** Precipitation type, thunder and fog as Dark Sky's precipType and icon. */
        String darkSky() {
            String icon = thunder ? "thunderstorm" : precip > 0 ? kind : fog >= 0.5 ? "fog" : cloud >= 0.75 ? "cloudy"
                    : (cloud >= 0.3 ? "partly-cloudy-" : "clear-") + (hour >= 6 && hour < 18 ? "day" : "night");
            return format("\"summary\":\"%s\",\"icon\":\"%s\",\"precipIntensity\":%.3f,\"precipProbability\":%.2f,%s\"dewPoint\":%.2f,"
                            + "\"humidity\":%.2f,\"pressure\":%.1f,\"windSpeed\":%.2f,\"windBearing\":%.0f,\"cloudCover\":%.2f",
                    summary(), icon, precip, chance(), precip > 0 ? "\"precipType\":\"" + kind + "\"," : "",
                    dewPoint(), humidity, pressure, wind, dir, cloud);
        }

        String wundergroundIcon() {
            return thunder ? "tstorms" : precip > 0 ? kind : fog >= 0.5 ? "fog"
                    : cloud >= 0.75 ? "cloudy" : cloud >= 0.3 ? "partlycloudy" : "clear";
        }

        /** MET Norway's weather symbol (1.9 numbers). */
        int symbol() {
            switch (kind) {
                case "rain": return thunder ? 11 : precip >= 1 ? 10 : 9;
                case "snow": return thunder ? 14 : 13;
                case "sleet": return thunder ? 23 : 12;
            }
            return thunder ? 22 : fog >= 0.5 ? 15 : cloud < 0.15 ? 1 : cloud < 0.4 ? 2 : cloud < 0.75 ? 3 : 4;
        }

        /** The METAR's present weather group, e.g. "-RA", "+TSSN", "BR", or "". */
        String metarWeather() {
            String code = (kind.equals("rain") ? "RA" : kind.equals("snow") ? "SN" : kind.equals("sleet") ? "RASN" : "");
            String weather = (precip > 0 && precip < 0.3 ? "-" : precip > 2 ? "+" : "") + (thunder ? "TS" : "") + code;
            return (weather + (fog >= 0.5 ? " FG" : fog >= 0.2 ? " BR" : "")).trim();
        }
    }
}
