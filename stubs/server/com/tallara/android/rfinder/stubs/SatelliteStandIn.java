/*
 * Stand-in for the satellite data services the app reads (satellite.data.DataExtractor):
 * CelesTrak (celestrak.example: TLEs of a GP group, or of one satellite), SatNOGS DB
 * (db.satnogs.example: transmitters of a satellite) and N2YO (api.n2yo.example: radio passes of a
 * satellite over a place, computed here with predict4java's SGP4 pass predictor).
 * It holds a small TLE set and a small transmitter list; requests are counted per path.
 */
package com.tallara.android.rfinder.stubs;

import com.github.amsacode.predict4java.GroundStationPosition;
import com.github.amsacode.predict4java.PassPredictor;
import com.github.amsacode.predict4java.SatPassTime;
import com.github.amsacode.predict4java.TLE;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SatelliteStandIn {

    public static final String GP = "/NORAD/elements/gp.php";
    public static final String TRANSMITTERS = "/api/transmitters/";
    public static final String RADIOPASSES = "/rest/v1/satellite/radiopasses";

    /** Requests served, by path. */
    public static final Map<String, AtomicInteger> REQUESTS = new ConcurrentHashMap<>();

    /** GP group of each satellite, then its three TLE lines (epoch 2026-12-06 12:00 UTC). */
    static final String[][] ELEMENTS = {
        {"amateur", "ISS (ZARYA)",
            "1 25544U 98067A   26340.50000000  .00012000  00000-0  21000-3 0  9999",
            "2 25544  51.6390 212.4431 0005012  92.3365 267.8102 15.50117421498126"},
        {"amateur", "SO-50",
            "1 27607U 02058C   26340.50000000  .00000450  00000-0  68000-4 0  9994",
            "2 27607  64.5541  71.2290 0045512 345.1181  14.8512 14.82120513241555"},
        {"amateur", "FOX-1B (AO-91)",
            "1 43017U 17073E   26340.50000000  .00000610  00000-0  52000-4 0  9991",
            "2 43017  97.6602 318.4410 0017420 123.5531 236.7374 14.81201110484515"},
        {"amateur", "AO-07",
            "1 07530U 74089B   26340.50000000 -.00000032  00000-0  12000-3 0  9995",
            "2 07530 101.9804  36.5132 0012384  78.3380 282.9221 12.53696741432118"},
        {"weather", "NOAA 19",
            "1 33591U 09005A   26340.50000000  .00000092  00000-0  71000-4 0  9998",
            "2 33591  99.0121  14.2318 0013552 251.2264 108.7361 14.12943180920338"},
        {"weather", "GOES 16",
            "1 41866U 16071A   26340.50000000 -.00000243  00000-0  00000-0 0  9990",
            "2 41866   0.0931  83.4132 0001102 254.1152 310.4241  1.00269331 32448"},
        {"cubesat", "FUNCUBE-1 (AO-73)",
            "1 39444U 13066AE  26340.50000000  .00000530  00000-0  66000-4 0  9994",
            "2 39444  97.5902 301.2201 0052141 163.0214 197.1933 14.83611102588031"},
    };

    /** norad id, description, alive, type, uplink low/high, downlink low/high (Hz, "" = none), mode, uplink mode, invert, baud. */
    static final String[][] TRANSMITTERS_HELD = {
        {"25544", "FM repeater", "true", "Transceiver", "145990000", "", "437800000", "", "FM", "FM", "false", ""},
        {"25544", "APRS digipeater", "true", "Transceiver", "145825000", "", "145825000", "", "AFSK", "AFSK", "false", "1200"},
        {"27607", "Mode V/U FM", "true", "Transceiver", "145850000", "", "436795000", "", "FM", "FM", "false", ""},
        {"43017", "Mode U/V FM", "true", "Transceiver", "435250000", "", "145960000", "", "FM", "FM", "false", ""},
        {"7530", "Mode B", "true", "Transponder", "432125000", "432175000", "145975000", "145925000", "USB", "LSB", "true", ""},
        {"7530", "Mode A", "false", "Transponder", "145850000", "145950000", "29400000", "29500000", "USB", "USB", "false", ""},
        {"33591", "APT", "true", "Transmitter", "", "", "137100000", "", "APT", "", "false", "4160"},
        {"39444", "Linear transponder", "true", "Transponder", "435150000", "435130000", "145950000", "145970000", "USB", "LSB", "true", ""},
        {"39444", "BPSK telemetry", "true", "Transmitter", "", "", "145935000", "", "BPSK", "", "false", "1200"},
    };

    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW",
        "W", "WNW", "NW", "NNW"};

    private SatelliteStandIn() {
    }

    public static void install() {
        WebStandIn.route(GP, SatelliteStandIn::gp);
        WebStandIn.route(TRANSMITTERS, SatelliteStandIn::transmitters);
        WebStandIn.route(RADIOPASSES, SatelliteStandIn::radioPasses);
    }

    private static void count(WebStandIn.Request request) {
        REQUESTS.computeIfAbsent(request.path, p -> new AtomicInteger()).incrementAndGet();
    }

    /** GROUP=name or CATNR=norad id, FORMAT=tle: three lines a satellite, CR LF. */
    private static String gp(WebStandIn.Request request) {
        count(request);
        String group = request.get("GROUP");
        String catnr = request.get("CATNR");
        // FORMAT is never read, so the answer is always three TLE lines a satellite, whereas
        // CelesTrak's gp.php also answers in other formats such as JSON, XML or CSV when FORMAT
        // asks for them.
        StringBuilder out = new StringBuilder();
        for (String[] e : ELEMENTS) {
            if (e[0].equalsIgnoreCase(group) || (catnr != null && norad(e) == Integer.parseInt(catnr))) {
                out.append(e[1]).append("\r\n").append(e[2]).append("\r\n").append(e[3]).append("\r\n");
            }
        }
        return catnr != null && out.length() == 0 ? "No GP data found" : out.toString();
    }

    private static String transmitters(WebStandIn.Request request) throws Exception {
        count(request);
        String norad = request.get("satellite__norad_cat_id");
        JSONArray out = new JSONArray();
        // With no satellite__norad_cat_id the array is empty here, whereas SatNOGS DB lists every
        // transmitter when that filter is left out; fields such as uuid are not given.
        for (String[] t : TRANSMITTERS_HELD) {
            if (!t[0].equals(norad)) {
                continue;
            }
            JSONObject o = new JSONObject();
            o.put("description", t[1]);
            o.put("alive", Boolean.parseBoolean(t[2]));
            o.put("type", t[3]);
            o.put("uplink_low", number(t[4]));
            o.put("uplink_high", number(t[5]));
            o.put("downlink_low", number(t[6]));
            o.put("downlink_high", number(t[7]));
            o.put("mode", t[8]);
            o.put("uplink_mode", t[9].isEmpty() ? JSONObject.NULL : t[9]);
            o.put("invert", Boolean.parseBoolean(t[10]));
            o.put("baud", number(t[11]));
            o.put("sat_id", "SAT-" + t[0]);
            o.put("norad_cat_id", Integer.parseInt(t[0]));
            o.put("status", "active");
            o.put("updated", "2026-11-30T10:00:00Z");
            o.put("citation", "stand-in list");
            out.put(o);
        }
        return out.toString();
    }

    /** id, lat, lng, alt (m), days, min_elevation: passes from now that reach min_elevation. */
    private static String radioPasses(WebStandIn.Request request) throws Exception {
        count(request);
        // No apiKey is checked and days is not capped here, whereas N2YO requires its API key and
        // predicts at most 10 days ahead.
        int id = Integer.parseInt(request.get("id"));
        String[] e = null;
        for (String[] candidate : ELEMENTS) {
            if (norad(candidate) == id) e = candidate;
        }
        if (e == null) {
            return null;
        }
        GroundStationPosition station = new GroundStationPosition(Double.parseDouble(request.get("lat")),
                Double.parseDouble(request.get("lng")), Double.parseDouble(request.get("alt")));
        double minElevation = Double.parseDouble(request.get("min_elevation"));
        int hours = Integer.parseInt(request.get("days")) * 24;
        long until = System.currentTimeMillis() + hours * 3600000L;
        JSONArray passes = new JSONArray();
        for (SatPassTime pass : passes(e, station, hours)) {
            // the predictor may run past the window; passes beginning after it are left out
            if (pass.getMaxEl() < minElevation || pass.getStartTime().getTime() > until) {
                continue;
            }
            PassPredictor predictor = new PassPredictor(tle(e), station);
            double maxAz = Math.toDegrees(predictor.getSatPos(pass.getTCA()).getAzimuth());
            JSONObject p = new JSONObject();
            p.put("startAz", pass.getAosAzimuth());
            p.put("startAzCompass", compass(pass.getAosAzimuth()));
            p.put("startUTC", pass.getStartTime().getTime() / 1000);
            p.put("maxAz", maxAz);
            p.put("maxAzCompass", compass(maxAz));
            p.put("maxEl", pass.getMaxEl());
            p.put("maxUTC", pass.getTCA().getTime() / 1000);
            p.put("endAz", pass.getLosAzimuth());
            p.put("endAzCompass", compass(pass.getLosAzimuth()));
            p.put("endUTC", pass.getEndTime().getTime() / 1000);
            passes.put(p);
        }
        // The info object has no transactionscount here, unlike N2YO's answer, which reports it
        // beside satid, satname and passescount.
        JSONObject info = new JSONObject();
        info.put("satid", id);
        info.put("satname", e[1]);
        info.put("passescount", passes.length());
        return new JSONObject().put("info", info).put("passes", passes).toString();
    }

    /** The passes over a station in the next hours (none for a satellite the station never sees). */
    public static List<SatPassTime> passes(String[] element, GroundStationPosition station, int hours) {
        try {
            return new PassPredictor(tle(element), station).getPasses(new Date(), hours, false);
        } catch (Exception notSeen) {
            return new ArrayList<>();
        }
    }

    public static String[] element(int norad) {
        for (String[] e : ELEMENTS) {
            if (norad(e) == norad) return e;
        }
        return null;
    }

    private static TLE tle(String[] e) {
        return new TLE(new String[]{e[1], e[2], e[3]});
    }

    private static int norad(String[] e) {
        return Integer.parseInt(e[2].substring(2, 7).trim());
    }

    private static Object number(String value) {
        return value.isEmpty() ? JSONObject.NULL : (Object) Long.valueOf(value);
    }

    private static String compass(double azimuth) {
        return COMPASS[(int) Math.round(azimuth / 22.5) % 16];
    }
}
