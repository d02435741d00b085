/*
 * Stand-in for the app's network services behind the user lists, messages and helpers (README:
 * "Stand-ins"), on WebStandIn: the network users (MapActivity's analytics list, MapActivity2's
 * on-air list), kept up by the positions and settings the app posts; the community messages
 * (SecureMessage); the EchoLink nodes (EchoLinkWWList); the GMT clock (worldtimeapi.org, real
 * time); the mail API CrashHandler sends its report to (api.mailgun.net, mails kept); and files
 * for DownloadService. All data is held in memory; answering(false) makes every path here fail.
 */
package com.tallara.android.rfinder.stubs;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class NetworkStandIn {

    /** Fields of a network user, with what a user who never set one has. */
    private static final String[][] USER_FIELDS = {
        {"Callsign", ""}, {"Talkgroup", "0"}, {"Freq", "0"}, {"StatusReport", ""}, {"Message", ""},
        {"City", ""}, {"State", ""}, {"Country", ""}, {"DMRoIP", "0"}, {"APRS", "0"}, {"SSID", "0"},
        {"Lat", "0"}, {"Lon", "0"}, {"Model", ""}, {"MultiRX", "0"}, {"Mode", "FM"}, {"FreqTX", "0"},
        {"ColorCode", "1"}, {"Timeslot", "1"}, {"RadioTxTcs", "0"}, {"RadioRxTcs", "0"},
        {"RadioTxDcs", "0"}, {"RadioRxDcs", "0"}, {"RFota", "0"}, {"CQ", "0"}, {"Updated", ""}};
    /** A user counts as on the air this long after the last check-in, post or setting. */
    private static final long ON_AIR_MINUTES = 60;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final Map<String, Map<String, String>> USERS = new LinkedHashMap<>();
    private static final List<Map<String, String>> MESSAGES = new ArrayList<>();
    private static final List<Map<String, String>> ECHOLINK = new ArrayList<>();
    private static final List<Map<String, String>> MAILS = new ArrayList<>();
    private static final Map<String, String> FILES = new LinkedHashMap<>();
    private static volatile boolean answering = true;

    private NetworkStandIn() {
    }

    public static void install() {
        WebStandIn.route("/analytics_query_json.php", r -> results(users(false)));
        WebStandIn.route("/rfota_query_json.php", r -> results(users(true)));
        WebStandIn.route("/aprs_post.php", r -> post(r.get("callsign"), "Lat", r.get("lat"), "Lon", r.get("lon"),
                "SSID", r.get("ssid"), "APRS", "1", "RFota", r.get("client") != null && r.get("client").startsWith("RF") ? "1" : null));
        // the multi-RX talkgroups, or none ("" or "null")
        WebStandIn.route("/roip_shared_settings.php", r -> post(r.get("callsign"), "DMRoIP", "1", "MultiRX",
                r.get("multirx") == null || r.get("multirx").matches("|null") ? "0" : r.get("multirx")));
        WebStandIn.route("/message_query_json.php", r -> {
            synchronized (MESSAGES) {
                List<Map<String, String>> newest = new ArrayList<>(MESSAGES);
                Collections.reverse(newest);
                newest.sort(Comparator.comparing((Map<String, String> m) -> m.get("Date")).reversed());
                return results(newest);
            }
        });
        WebStandIn.route("/echolink_query_json.php", r -> {
            synchronized (ECHOLINK) {
                return results(new ArrayList<>(ECHOLINK));
            }
        });
        // Only timezone, utc_datetime and unixtime are given here, whereas worldtimeapi.org's
        // answer also carries fields such as datetime, utc_offset, abbreviation and day_of_week.
        WebStandIn.route("/api/timezone/Etc/GMT", r -> !answering ? null : new JSONObject()
                .put("timezone", "Etc/GMT")
                .put("utc_datetime", OffsetDateTime.now(ZoneOffset.UTC)
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx")))
                .put("unixtime", System.currentTimeMillis() / 1000).toString());
        WebStandIn.route("/v3/mg.example/messages", r -> {
            Map<String, String> form = r.form();
            // Only the method and a "to" field are checked here; Mailgun's messages API also
            // refuses a request that lacks its API key, answering 401, or that has no "from"
            // field.
            if (!answering || !"POST".equals(r.method) || form.get("to") == null) {
                return null;
            }
            synchronized (MAILS) {
                MAILS.add(form);
                return new JSONObject().put("id", "<" + MAILS.size() + "@mg.example>")
                        .put("message", "Queued. Thank you.").toString();
            }
        });
    }

    /** Checks a user in (or updates one) with the fields given; the check-in time is now. */
    public static void checkin(String... fieldsAndValues) {
        post(fieldsAndValues);
    }

    /** Posts a message to the community board, dated now. */
    public static void message(String sender, String message, String url) {
        synchronized (MESSAGES) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("Date", now());
            m.put("Sender", sender);
            m.put("Message", message);
            m.put("URL", url);
            MESSAGES.add(m);
        }
    }

    /** Lists an EchoLink node, its fields named as echocheckins.db's columns. */
    public static void echolink(String... columnsAndValues) {
        Map<String, String> node = new LinkedHashMap<>();
        for (int i = 0; i + 1 < columnsAndValues.length; i += 2) {
            node.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        synchronized (ECHOLINK) {
            ECHOLINK.add(node);
        }
    }

    /** Serves content at path (for DownloadService). */
    public static void file(String path, String content) {
        synchronized (FILES) {
            FILES.put(path, content);
        }
        WebStandIn.route(path, r -> {
            synchronized (FILES) {
                return answering ? FILES.get(path) : null;
            }
        });
    }

    /** The mails sent to the mail API, each its form fields (from, to, subject, text). */
    public static List<Map<String, String>> mails() {
        synchronized (MAILS) {
            return new ArrayList<>(MAILS);
        }
    }

    public static Map<String, String> user(String callsign) {
        synchronized (USERS) {
            return USERS.get(callsign);
        }
    }

    /** false: every path here answers 404, as a server that is down behind its front end. */
    public static void answering(boolean on) {
        answering = on;
    }

    public static void clear() {
        synchronized (USERS) {
            USERS.clear();
        }
        synchronized (MESSAGES) {
            MESSAGES.clear();
        }
        synchronized (ECHOLINK) {
            ECHOLINK.clear();
        }
        synchronized (MAILS) {
            MAILS.clear();
        }
        answering = true;
    }

    /** The first value pair is ("Callsign", callsign) or (callsign alone as the first value). */
    private static String post(String... values) {
        int start = "Callsign".equals(values[0]) ? 1 : 0;
        String callsign = values[start];
        if (!answering || callsign == null || callsign.isEmpty()) {
            return null;
        }
        synchronized (USERS) {
            Map<String, String> user = USERS.get(callsign);
            if (user == null) {
                user = new LinkedHashMap<>();
                for (String[] field : USER_FIELDS) {
                    user.put(field[0], field[1]);
                }
                user.put("Callsign", callsign);
                USERS.put(callsign, user);
            }
            user.put("Updated", now());
            for (int i = start + 1; i + 1 < values.length; i += 2) {
                if (values[i + 1] != null) {
                    user.put(values[i], values[i + 1]);
                }
            }
        }
        return "OK";
    }

    /** Every user by callsign, or only those on the air, last heard first. */
    private static List<Map<String, String>> users(boolean onAir) {
        String since = LocalDateTime.now(ZoneOffset.UTC).minusMinutes(ON_AIR_MINUTES).format(STAMP);
        List<Map<String, String>> list = new ArrayList<>();
        synchronized (USERS) {
            for (Map<String, String> user : USERS.values()) {
                if (!onAir || user.get("Updated").compareTo(since) >= 0) {
                    list.add(new LinkedHashMap<>(user));
                }
            }
        }
        Collections.reverse(list);
        list.sort(onAir ? Comparator.comparing((Map<String, String> u) -> u.get("Updated")).reversed()
                : Comparator.comparing((Map<String, String> u) -> u.get("Callsign")));
        return list;
    }

    private static String results(List<Map<String, String>> rows) throws Exception {
        if (!answering) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (Map<String, String> row : rows) {
            array.put(new JSONObject(row));
        }
        return new JSONObject().put("results", array).toString();
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(STAMP);
    }
}
