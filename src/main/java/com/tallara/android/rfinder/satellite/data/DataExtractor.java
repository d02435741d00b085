/*
 * Downloads satellite data and turns each reply into app objects: three-line TLE text into
 * Satellite objects, a transmitter JSON array into Radio objects via JsonUtil, and a pass list
 * into Pass objects. Every request goes through getUrl, which fills a string-resource URL template
 * with the call's arguments. The category download and the single-TLE lookup catch failures and
 * return a fallback, while the radio and pass calls throw to the caller.
 */
package com.tallara.android.rfinder.satellite.data;

import android.content.Context;

import com.tallara.android.rfinder.R;
import com.tallara.android.rfinder.RFinderApplication;
import com.tallara.android.rfinder.WebRequestHelper23;
import com.tallara.android.rfinder.satellite.model.Pass;
import com.tallara.android.rfinder.satellite.model.Satellite;
import com.tallara.android.rfinder.satellite.utils.JsonUtil;
import com.tallara.android.rfinder.satellite.utils.SatConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Satellite data from the web: the TLEs of a category (CelesTrak GP groups), a single TLE, the
 * transmitters of a satellite (SatNOGS DB) and its radio passes over a place (N2YO). Every call
 * blocks on the network, so callers run it off the UI thread.
 */
public class DataExtractor {

    private static final String TAG = "[0xNull][EXTRACTOR]";

    // CelesTrak group of each SatConstants category, in category order
    private static final String[] CELESTRAK_GROUPS = {"amateur", "military", "weather", "engineering", "science",
            "resource", "education", "cubesat"};

    /**
     * The satellites of a SatConstants category with their TLEs, or an empty list when the download
     * fails.
     */
    public ArrayList<Satellite> getDataFromCelestrak(int type) {
        // type indexes CELESTRAK_GROUPS, so it runs from 0 to 7.
        ArrayList<Satellite> satellites = new ArrayList<>();
        try {
            // trim drops a trailing newline that would otherwise leave an empty last line, and the
            // split accepts both CRLF and LF line ends.
            String[] lines = getUrl(R.string.url_celestrak_group, CELESTRAK_GROUPS[type]).trim().split("\r?\n");
            // Seconds since the epoch, one time stamp shared by every satellite of this download.
            long now = System.currentTimeMillis() / 1000;
            // three lines a satellite: name, line 1, line 2
            for (int i = 0; i + 2 < lines.length; i += 3) {
                String line1 = lines[i + 1].trim();
                Satellite satellite = new Satellite(lines[i].trim(), Integer.parseInt(line1.substring(2, 7).trim()), type, now);
                satellite.setTle(line1 + "\n" + lines[i + 2].trim());
                satellites.add(satellite);
            }
        } catch (Exception e) {
            // A failure partway through keeps the satellites parsed before it, so the list may be
            // partial rather than empty.
            System.out.println(TAG + " celestrak " + CELESTRAK_GROUPS[type] + ": " + e);
        }
        return satellites;
    }

    /**
     * The TLE of one satellite as "line1\nline2", or "empty" when it can't be had.
     */
    public String extractTleDataSecondary(int noradId) {
        try {
            String[] lines = getUrl(R.string.url_celestrak_catnr, noradId).trim().split("\r?\n");
            // The last two lines are the TLE lines, so a leading name line is skipped; a reply of
            // one line, or an empty one, gives index -1, which lands in the catch.
            return lines[lines.length - 2].trim() + "\n" + lines[lines.length - 1].trim();
        } catch (Exception e) {
            System.out.println(TAG + " tle " + noradId + ": " + e);
            return "empty";
        }
    }

    /**
     * The transmitters of a satellite, as Radio objects.
     */
    public ArrayList<Object> extractRadioInfo(int noradId) throws Exception {
        // Each transmitter is rewritten in place before JsonUtil maps the whole array to Radio
        // objects.
        JSONArray transmitters = new JSONArray(getUrl(R.string.url_satnogs_transmitters, noradId));
        for (int i = 0; i < transmitters.length(); i++) {
            JSONObject transmitter = transmitters.getJSONObject(i);
            // the service sends alive as a boolean and null for a missing link or baud rate
            transmitter.put("alive", transmitter.optBoolean("alive") ? 1 : 0);
            for (String key : new String[]{"uplink_low", "uplink_high", "downlink_low", "downlink_high", "baud"}) {
                // isNull is also true for a missing key, so absent fields become 0 too.
                if (transmitter.isNull(key)) transmitter.put(key, 0);
            }
        }
        return JsonUtil.convertJsonArrayToArrayList(transmitters.toString(), SatConstants.OBJECT_RADIO);
    }

    /**
     * The passes of a satellite over a place in the next days that reach a minimum elevation, as
     * Pass objects.
     */
    public ArrayList<Object> extractPassInfo(int noradId, double latitude, double longitude, double altitude,
                                             int days, int minElevation) throws Exception {
        JSONObject response = new JSONObject(getUrl(R.string.url_n2yo_radiopasses, noradId, latitude, longitude,
                altitude, days, minElevation));
        ArrayList<Object> passes = new ArrayList<>();
        // A reply without a passes array gives an empty list, and a pass missing any field throws
        // JSONException.
        JSONArray list = response.optJSONArray("passes");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            passes.add(new Pass(p.getDouble("startAz"), p.getString("startAzCompass"), p.getLong("startUTC"),
                    p.getDouble("maxAz"), p.getString("maxAzCompass"), p.getDouble("maxEl"), p.getLong("maxUTC"),
                    p.getDouble("endAz"), p.getString("endAzCompass"), p.getLong("endUTC")));
        }
        return passes;
    }

    private static String getUrl(int template, Object... args) throws WebRequestHelper23.ApiException {
        Context context = RFinderApplication.getAppContext();
        WebRequestHelper23.prepareUserAgent(context);
        // getString fills the template's format specifiers with args in order, for example the
        // NORAD id for the single-TLE URL.
        return WebRequestHelper23.getUrlContent(context.getString(template, args));
    }
}
