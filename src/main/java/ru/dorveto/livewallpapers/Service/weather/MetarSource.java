/*
 * Turns METAR XML reports for one station into SolarState entries. buildUrl asks the data server
 * for the station's reports from the last two hours. parseResponse reads each METAR element's
 * time, temperature, wind, pressure, dew point, sky cover and raw text, and maps the weather codes
 * in the raw text onto precipitation, thunder and fog. It then merges the results with qualifying
 * entries from the existing list and passes them to the inherited deliver. The two extract helpers
 * each strip one code from a token and set fields on the same SolarState as they go.
 */
package ru.dorveto.livewallpapers.Service.weather;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.dorveto.livewallpapers.core.SolarState;
import ru.dorveto.livewallpapers.core.WallpaperUtils;
import ru.dorveto.livewallpapers.WallpaperConfig;

public final class MetarSource extends WeatherSource {

    // Number of weather tokens that were left with unrecognised text
    private static int phenomenonCount;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z");
    private String stationId;

    public MetarSource(String stationId) {
        this.stationId = stationId;
    }

    /**
     * Any parse failure, including null text, prints the stack trace and yields 0.
     */
    private static float parseFloatSafe(String value, float defaultValue) {
        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0f;
        }
    }

    /**
     * If the pattern occurs in the token, fog is raised to the given visibility, never lowered,
     * and every occurrence is removed. The rest is returned so later patterns see less. Example:
     * with fog at 0.4, "BCFG" raises fog to 0.5 and returns "".
     */
    private static String extractVisibility(String input, String pattern, float visibility, SolarState map) {
        String out = input;
        if (out.contains(pattern)) {
            if (map.fog < visibility) {
                map.fog = visibility;
            }

            out = out.replace(pattern, "");
        }

        return out;
    }

    // drop: -1 for light ("-"), 0 for moderate, 1 for heavy ("+")
    private static String extractPrecipitation(String input, String pattern, int precipitationType,
                                               float precDrop, float precMedian, float precBarrel, int drop,
                                               SolarState map) {
        // On a match this sets the condition kind and picks one of three intensities by drop,
        // overwriting what an earlier match in the same report set. Any drop other than -1 or 0
        // takes the heavy value.
        String out = input;
        if (out.contains(pattern)) {
            map.condition = precipitationType;
            if (drop == -1) {
                map.precipitation = precDrop;
            } else if (drop == 0) {
                map.precipitation = precMedian;
            } else {
                map.precipitation = precBarrel;
            }

            out = out.replace(pattern, "");
        }

        return out;
    }

    @Override
    public final String buildUrl(float lat, float lon) {
        // Requests XML METAR reports for stationId from the last two hours; the coordinates play
        // no part in the URL.
        String from = WallpaperConfig.metarUrl + "/adds/dataserver_current/httpparam?" + "dataSource=metars&" + "requestType=retrieve&" + "format=xml&" + "stationString=" + stationId + "&" + "hoursBeforeNow=2";
        return from;
    }

    @Override
    public final void parseResponse(String xml, float latitude, float longitude, String locationName, Array<SolarState> result) {
        // Candidates collect one SolarState per usable report; the calendar is reused to turn each
        // parsed Date into milliseconds.
        Array<SolarState> candidates = new Array<SolarState>();
        java.util.Calendar calendar = java.util.Calendar.getInstance();

        try {
            XmlReader xmlReader = new XmlReader();
            XmlReader.Element metarXml = xmlReader.parse(xml);
            Array<XmlReader.Element> metars = metarXml.getChildrenByNameRecursively("METAR");
            for (int i = 0; i < metars.size; i++) {
                // Each report has its own try, so a malformed one is skipped without losing the
                // others.
                try {
                    XmlReader.Element item = metars.get(i);
                    XmlReader.Element date = item.getChildByNameRecursive("observation_time");
                    if (date == null) {
                        continue;
                    }

                    // The trailing Z becomes " GMT" so the format's z pattern can read the zone; a
                    // report with no time, or one that fails to parse, is skipped.
                    String sdate = date.getText().replace("Z", " GMT");
                    long time;
                    try {
                        java.util.Date dTime = dateFormat.parse(sdate);
                        calendar.setTime(dTime);
                        time = calendar.getTimeInMillis();
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }

                    SolarState map = new SolarState(time, SOURCE_METAR, java.lang.System.currentTimeMillis());
                    item = metars.get(i);
                    date = item.getChildByNameRecursive("temp_c");
                    // Temperature is required and reports without temp_c are dropped; the fields
                    // read after it are optional.
                    if (date == null) {
                        continue;
                    }

                    map.temperature = parseFloatSafe(date.getText(), 0.0f);
                    item = metars.get(i);
                    date = item.getChildByNameRecursive("wind_speed_kt");
                    if (date != null) {
                        // Knots to m/s: 36 knots gives 36 * 1852 / 3600 = 18.52.
                        map.windSpeed = (parseFloatSafe(date.getText(), 0.0f) * 1852.0f) / 3600.0f;
                    }

                    item = metars.get(i);
                    date = item.getChildByNameRecursive("wind_dir_degrees");
                    if (date != null) {
                        map.windBearing = parseFloatSafe(date.getText(), 0.0f);
                    }

                    item = metars.get(i);
                    date = item.getChildByNameRecursive("altim_in_hg");
                    if (date != null) {
                        // Inches of mercury to hectopascals: 29.92 inHg × 33.863888 ≈ 1013.2.
                        map.pressure = parseFloatSafe(date.getText(), 0.0f) * 33.863888f;
                    }

                    item = metars.get(i);
                    date = item.getChildByNameRecursive("dewpoint_c");
                    if (date != null) {
                        map.dewPoint = parseFloatSafe(date.getText(), 0.0f);
                    }

                    // Sky layers only ever raise cloudCover, so the densest layer wins; FEW then
                    // BKN gives 0.7, and no layers leave it at 0.
                    map.cloudCover = 0.0f;
                    boolean cavok = false;
                    Array<XmlReader.Element> clouds = metars.get(i).getChildrenByNameRecursively("sky_condition");
                    for (int j = 0; j < clouds.size; j++) {
                        String cover = clouds.get(j).getAttribute("sky_cover", "");
                        if (cover.equals("NSC")) {
                            if (map.cloudCover < 0.05f) {
                                map.cloudCover = 0.05f;
                            }

                        } else if (cover.equals("FEW")) {
                            if (map.cloudCover < 0.2f) {
                                map.cloudCover = 0.2f;
                            }
                        } else if (cover.equals("SCT")) {
                            if (map.cloudCover < 0.45f) {
                                map.cloudCover = 0.45f;
                            }

                        } else if (cover.equals("BKN")) {
                            if (map.cloudCover < 0.7f) {
                                map.cloudCover = 0.7f;
                            }

                        } else if (cover.equals("OVC") || cover.equals("OVX")) {
                            if (map.cloudCover < 1.0f) {
                                map.cloudCover = 1.0f;
                            }

                        } else if (cover.equals("CAVOK")) {
                            cavok = true;
                        }
                    }

                    // CAVOK clears condition, the thunder flag and visibility, and the raw text is
                    // not scanned.
                    if (cavok) {
                        map.condition = 0;
                        map.thunder = false;
                        map.fog = 0.0f;
                    } else {
                        item = metars.get(i);
                        date = item.getChildByNameRecursive("raw_text");
                        if (date != null) {
                            String text = date.getText().trim();
                            // Remarks section is not parsed
                            if (text.contains("RMK")) {
                                int fromIdx = text.lastIndexOf("RMK");
                                text = text.substring(0, fromIdx).trim();
                            }

                            // Tokens are split on single spaces only.
                            String[] warr = text.split(" ");
                            // The first token is the station id
                            for (int j = 1; j < warr.length; j++) {
                                String w = warr[j].trim();
                                // Only tokens of two or more characters, with no digit, that are
                                // not trend or cloud words count as weather, e.g. "-SHRA" or "BR".
                                // Wind, visibility, temperature and cloud-height groups all
                                // contain digits and are skipped.
                                if (w.length() >= 2 && !WallpaperUtils.containsDigit(w) && !w.equals("NOSIG") && !w.equals("BECMG") && !w.equals("TEMPO") && !w.equals("NSC") && !w.equals("FEW") && !w.equals("SCT") && !w.equals("BKN") && !w.equals("OVC") && !w.equals("OVX") && !w.equals("CAVOK")) {
                                    int drop = 0;
                                    // Intensity prefix: "-RA" becomes "RA" with drop -1, and "+SN"
                                    // becomes "SN" with drop 1. No prefix keeps drop 0.
                                    if (w.charAt(0) == '-') {
                                        w = w.replace("-", "");
                                        drop = -1;
                                    }

                                    if (w.charAt(0) == '+') {
                                        w = w.replace("+", "");
                                        drop = 1;
                                    }

                                    if (w.contains("TS")) {
                                        map.thunder = true;
                                        w = w.replace("TS", "");
                                    }

                                    // The shower marker is simply removed, so SHRA is handled as
                                    // RA.
                                    if (w.contains("SH")) {
                                        w = w.replace("SH", "");
                                    }

                                    // Freezing rain and ice pellets become RASN and freezing
                                    // drizzle becomes SG, so they fall into the kinds matched
                                    // below.
                                    if (w.contains("FZRA")) {
                                        w = w.replace("FZRA", "RASN");
                                    }

                                    if (w.contains("PL")) {
                                        w = w.replace("PL", "RASN");
                                    }

                                    if (w.contains("FZDZ")) {
                                        w = w.replace("FZDZ", "SG");
                                    }

                                    // Order matters: the mixed codes SNRA and RASN are tested
                                    // before RA and SN so they are not split. When several codes
                                    // match, the last matching call sets condition and
                                    // precipitation. Example: "+RA" gives kindRising with 1.0.
                                    w = extractPrecipitation(w, "SNRA", SolarState.kindSteady, 0.2f, 0.5f, 1.0f, drop, map);
                                    w = extractPrecipitation(w, "RASN", SolarState.kindSteady, 0.2f, 0.5f, 1.0f, drop, map);
                                    w = extractPrecipitation(w, "RA", SolarState.kindRising, 0.2f, 0.5f, 1.0f, drop, map);
                                    w = extractPrecipitation(w, "DZ", SolarState.kindRising, 0.05f, 0.125f, 0.2f, drop, map);
                                    w = extractPrecipitation(w, "SN", SolarState.kindFalling, 0.2f, 0.5f, 1.0f, drop, map);
                                    w = extractPrecipitation(w, "GS", SolarState.kindFalling, 0.2f, 0.5f, 1.0f, drop, map);
                                    w = extractPrecipitation(w, "SG", SolarState.kindFalling, 0.2f, 0.5f, 1.0f, drop, map);
                                    // The longer fog codes are removed before FG, so "BCFG" sets
                                    // 0.5 rather than FG's 1.0.
                                    w = extractVisibility(w, "VCFG", 0.4f, map);
                                    w = extractVisibility(w, "PRFG", 0.4f, map);
                                    w = extractVisibility(w, "MIFG", 0.4f, map);
                                    w = extractVisibility(w, "BCFG", 0.5f, map);
                                    w = extractVisibility(w, "FZFG", 1.0f, map);
                                    w = extractVisibility(w, "FG", 1.0f, map);
                                    w = extractVisibility(w, "DU", 0.3f, map);
                                    w = extractVisibility(w, "SA", 0.3f, map);
                                    w = extractVisibility(w, "SS", 0.3f, map);
                                    w = extractVisibility(w, "DS", 0.3f, map);
                                    w = extractVisibility(w, "BR", 0.4f, map);
                                    w = extractVisibility(w, "HZ", 0.7f, map);
                                    w = extractVisibility(w, "FU", 0.7f, map);
                                    // Text left over after every known code is stripped counts as
                                    // unrecognised; the counter is static and shared by all
                                    // instances.
                                    if (w.length() > 0) {
                                        ++phenomenonCount;
                                    }
                                }
                            }
                        }
                    }

                    // Humidity is not read from the report and is set to -1.
                    map.humidity = -1.0f;
                    map.updateState();
                    map.latitudeDeg = latitude;
                    map.longitudeDeg = longitude;
                    candidates.add(map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // After sorting, the code treats the last element as the latest observation.
            SolarState.sortByTime(candidates);
            // Extend the latest observation by half an hour
            if (candidates.size > 0) {
                SolarState last = candidates.get(candidates.size - 1);
                // The copy takes every field from the last entry, then its timestamp moves
                // 1,800,000 ms (30 minutes) later. With no candidates nothing is added.
                SolarState novel = new SolarState(0L, 0, 0L);
                novel.copyAll(last);
                novel.timestamp += 1800000L;
                candidates.add(novel);
            }

            // freshTimestamp stays -1 when no report parsed, so every existing entry passes the
            // time test below.
            long freshTimestamp = -1L;
            if (candidates.size > 0) {
                freshTimestamp = candidates.get(candidates.size - 1).timestamp;
            }

            // Largest downloadTime among existing entries with sourceId 0; closeByZone is set only
            // when it is positive.
            long freshLimit = 0L;
            boolean closeByZone = false;
            if (result != null) {
                for (int i = 0; i < result.size; ++i) {
                    if (result.get(i).sourceId == 0 || result.get(i).sourceId == 0) {
                        if (result.get(i).downloadTime > freshLimit) {
                            freshLimit = result.get(i).downloadTime;
                        }
                    }
                }

                closeByZone = freshLimit > 0L;
                // Keep existing entries that are later, nearby and recent enough
                for (int i = 0; i < result.size; ++i) {
                    // An existing entry is kept when it is later than the newest METAR entry and
                    // within WallpaperConfig.nearbyDistance of these coordinates. It must also
                    // have sourceId 0 when closeByZone holds, and have been downloaded less than
                    // sceneChangeIntervalMs before freshLimit. Example: freshLimit 10,000 and
                    // downloadTime 4,000 give an age of 6,000.
                    if (result.get(i).timestamp > freshTimestamp && WallpaperUtils.haversine(latitude, longitude, result.get(i).latitudeDeg, result.get(i).longitudeDeg) < WallpaperConfig.nearbyDistance && (!closeByZone || result.get(i).sourceId == 0 || result.get(i).sourceId == 0) && freshLimit - result.get(i).downloadTime < WallpaperConfig.sceneChangeIntervalMs) {
                        candidates.add(result.get(i));
                    }
                }
            }

            SolarState.sortByTime(candidates);
            // The merged and re-sorted list is delivered with no warnings, stamped with the
            // current time.
            deliver(java.lang.System.currentTimeMillis(), latitude, longitude, locationName, SOURCE_METAR, candidates, null);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure of the whole parse, such as unreadable XML, is reported as a failed
            // download; failures of single reports are not.
            if (listener != null) listener.onDownloadFailed();
        }
    }
}
