/*
 * Stand-in for the app's own web service and the look-up sites it uses (they can't be had here),
 * served by WebStandIn: the repeater search over stubs/data/repeaters.txt (lines as
 * DatabaseHelper parses them) filtered by distance, bands and modes; the callsign look-up page
 * from stubs/data/callsigns.txt; the place search from stubs/data/places.txt; APRS position
 * posts, kept; registration, kept and checked; subscription info, "unpaid" unless a test sets a
 * subscription with setSubscription.
 */
package com.tallara.android.rfinder.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RFinderWeb {

    /** Band names in the order of the search settings' band bits (10 m first). */
    private static final String[] BANDS = {"10m", "6m", "2m", "1.25m", "70cm", "33cm"};
    /** Repeater types in the order of the first six mode bits; bits 6 and 7 are ARES and SKYWARN. */
    private static final String[] MODES = {"FM", "DSTAR", "DMR", "FUSION", "P25", "NXDN"};

    private static final String NOT_REGISTERED = "/#SERVERMSG#/Unknown e-mail or wrong password. /#ENDMSG#/";

    /** e-mail (lower case) to {callsign, password} */
    private static final Map<String, String[]> ACCOUNTS = new ConcurrentHashMap<>();
    /** e-mail (lower case) to "expiry|type" */
    private static final Map<String, String> SUBSCRIPTIONS = new ConcurrentHashMap<>();
    private static final List<Map<String, String>> APRS_POSTS = Collections.synchronizedList(new ArrayList<>());

    private RFinderWeb() {
    }

    public static void install() {
        WebStandIn.route("/repeater_search.php", RFinderWeb::repeaterSearch);
        WebStandIn.route("/lookup.php", RFinderWeb::callsignLookup);
        WebStandIn.route("/geocode/xml", RFinderWeb::placeSearch);
        WebStandIn.route("/aprs_post.php", r -> {
            APRS_POSTS.add(r.query);
            return "OK";
        });
        WebStandIn.route("/register.php", RFinderWeb::register);
        WebStandIn.route("/verify_registration.php",
                r -> account(r.get("email"), r.get("password")) == null ? NOT_REGISTERED : "OK");
        WebStandIn.route("/subscription_info.php", RFinderWeb::subscriptionInfo);
    }

    /** The positions posted so far, each as the query it came with. */
    public static List<Map<String, String>> aprsPosts() {
        return new ArrayList<>(APRS_POSTS);
    }

    /** A test's own call: the account gets a subscription ending on expiry, of the given type. */
    public static void setSubscription(String email, String expiry, String type) {
        SUBSCRIPTIONS.put(email.toLowerCase(Locale.US), expiry + "|" + type);
    }

    public static String[] account(String email) {
        return email == null ? null : ACCOUNTS.get(email.toLowerCase(Locale.US));
    }

    /** The account when the password matches (the app may send it lower-cased). */
    private static String[] account(String email, String password) {
        String[] acct = account(email);
        boolean match = acct != null && (acct[1].equals(password) || acct[1].toLowerCase(Locale.US).equals(password));
        return match ? acct : null;
    }

    private static String register(WebStandIn.Request r) {
        String callsign = r.get("callsign"), email = r.get("email"), password = r.get("password");
        if (callsign == null || email == null || password == null || callsign.isEmpty() || email.isEmpty()
                || password.isEmpty() || !email.contains("@")) {
            return "/#SERVERMSG#/Callsign, e-mail and password are all needed. /#ENDMSG#/";
        }
        String[] known = account(email);
        if (known != null && !known[1].equals(password)) {
            return "/#SERVERMSG#/This e-mail is registered with another password. /#ENDMSG#/";
        }
        ACCOUNTS.put(email.toLowerCase(Locale.US), new String[] {callsign.toUpperCase(Locale.US), password});
        return "OK";
    }

    private static String subscriptionInfo(WebStandIn.Request r) {
        if (account(r.get("email"), r.get("password")) == null) {
            return NOT_REGISTERED;
        }
        String sub = SUBSCRIPTIONS.get(r.get("email").toLowerCase(Locale.US));
        return sub == null ? "unpaid|NONE" : sub;
    }

    private static List<String[]> table(String name) throws IOException {
        Path file = Paths.get(System.getProperty("stub.data", "stubs/data"), name);
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isEmpty()) {
                rows.add(line.split("\\|", -1));
            }
        }
        return rows;
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static boolean bit(String bits, int i) {
        return bits != null && bits.length() > i && bits.charAt(i) == '1';
    }

    private static boolean linked(String field) {
        try {
            return Integer.parseInt(field) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Repeaters within the radius of lat/lon, on a chosen band, of a chosen mode (or noted ARES or
     * SKYWARN when those are chosen), VoIP-linked ones only when asked, simplex ones only when
     * asked. One line each, as stored.
     */
    private static String repeaterSearch(WebStandIn.Request r) throws IOException {
        double lat = Double.parseDouble(r.get("lat")), lon = Double.parseDouble(r.get("lon"));
        double radius = Double.parseDouble(r.get("radius")) * ("Km".equals(r.get("units")) ? 1000 : 1609.344);
        String bands = r.get("bands"), modes = r.get("modes");
        StringBuilder out = new StringBuilder();
        for (String[] f : table("repeaters.txt")) {
            String notes = f[10].toUpperCase(Locale.US);
            boolean mode = bit(modes, Arrays.asList(MODES).indexOf(f[16].toUpperCase(Locale.US)))
                    || bit(modes, 6) && notes.contains("ARES") || bit(modes, 7) && notes.contains("SKYWARN");
            boolean voip = linked(f[18]) || linked(f[19]) || notes.contains("ALLSTAR:");
            boolean isSimplex = f[13].isEmpty() || Double.parseDouble(f[13]) == 0;
            if (distance(lat, lon, Double.parseDouble(f[6]), Double.parseDouble(f[7])) <= radius
                    && bit(bands, Arrays.asList(BANDS).indexOf(f[17])) && mode
                    && (!"1".equals(r.get("voiponly")) || voip) && (!isSimplex || "1".equals(r.get("simplex")))) {
                out.append(String.join("|", f)).append('\n');
            }
        }
        return out.toString();
    }

    /** A page with the licence in bold-led lines up to its grid square, or "was NOT found." */
    private static String callsignLookup(WebStandIn.Request r) throws IOException {
        String call = r.get("callsign") == null ? "" : r.get("callsign").trim().toUpperCase(Locale.US);
        for (String[] f : table("callsigns.txt")) {
            if (f[0].equals(call)) {
                return "<html><head><title>Callsign lookup</title></head><body><p><b>" + f[0] + "</b>" + f[1]
                        + "<br>" + f[2] + "<br>" + f[3] + "<br>" + f[4] + "<br>Issued " + f[5] + "<br>Expires "
                        + f[6] + "<br>Class:<br>" + f[7] + "<br>Previous call: none<br>Codes:<br>" + f[8]
                        + "\nGrid: " + f[9] + "</p></body></html>";
            }
        }
        return "<html><body><p>The callsign " + call + " was NOT found.</p></body></html>";
    }

    /** Geocoder XML: the first place whose name holds the address asked for. */
    private static String placeSearch(WebStandIn.Request r) throws IOException {
        // No key parameter is read and at most one result is returned here, whereas the Google
        // Geocoding API answers REQUEST_DENIED when the key is missing and may list several
        // results for one address.
        String address = r.get("address") == null ? "" : r.get("address").trim().toLowerCase(Locale.US);
        for (String[] f : address.isEmpty() ? new ArrayList<String[]>() : table("places.txt")) {
            if (f[0].toLowerCase(Locale.US).contains(address)) {
                return "<GeocodeResponse><status>OK</status><result><formatted_address>" + f[0]
                        + "</formatted_address><geometry><location><lat>" + f[1] + "</lat><lng>" + f[2]
                        + "</lng></location></geometry></result></GeocodeResponse>";
            }
        }
        return "<GeocodeResponse><status>ZERO_RESULTS</status></GeocodeResponse>";
    }
}
