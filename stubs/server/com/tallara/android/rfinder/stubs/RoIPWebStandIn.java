/*
 * Stand-in for the app's DMR-over-IP web pages (R.string.url_bmgroups, template_sharedsettings),
 * served by WebStandIn. The talkgroup catalogue is kept here as categories and talkgroups and
 * written out as RoIPOptionsActivity reads it: "category_id|prefix|description" lines, "###", then
 * "group_id|group_name|category" lines. Shared RoIP settings sent by a user are stored per e-mail.
 */
package com.tallara.android.rfinder.stubs;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class RoIPWebStandIn {

    /** category id -> {prefix, description} */
    private static final Map<Integer, String[]> CATEGORIES = new TreeMap<>();
    /** talkgroup -> {name, category id} */
    private static final Map<Integer, String[]> TALKGROUPS = new TreeMap<>();
    /** e-mail -> the settings last stored (callsign, bmpassword, tgifpassword, multirx) */
    public static final Map<String, Map<String, String>> SHARED_SETTINGS = new ConcurrentHashMap<>();

    private RoIPWebStandIn() {
    }

    public static void install() {
        addCategory(1, 9, "Worldwide");
        addCategory(2, 31, "United States");
        addCategory(3, 505, "Australia");
        addTalkgroup(91, "Worldwide", 1);
        addTalkgroup(9990, "Parrot (echo)", 1);
        addTalkgroup(3100, "USA Nationwide", 2);
        addTalkgroup(5050, "Australia National", 3);
        WebStandIn.route("/bm_groups.php", request -> catalogue());
        WebStandIn.route("/roip_shared_settings.php", request -> {
            String email = request.get("email");
            if (email == null || email.isEmpty()) {
                return "User does not exist";
            }
            Map<String, String> settings = new TreeMap<>();
            for (String key : new String[] {"callsign", "bmpassword", "tgifpassword", "multirx"}) {
                settings.put(key, request.get(key));
            }
            boolean known = SHARED_SETTINGS.put(email, settings) != null;
            return known ? "Records updated successfully." : "Records inserted successfully.";
        });
    }

    public static synchronized void addCategory(int id, int prefix, String description) {
        CATEGORIES.put(id, new String[] {Integer.toString(prefix), description});
    }

    public static synchronized void addTalkgroup(int id, String name, int category) {
        TALKGROUPS.put(id, new String[] {name, Integer.toString(category)});
    }

    private static synchronized String catalogue() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<Integer, String[]> c : CATEGORIES.entrySet()) {
            out.append(c.getKey()).append('|').append(c.getValue()[0]).append('|').append(c.getValue()[1]).append('\n');
        }
        out.append("###\n");
        for (Map.Entry<Integer, String[]> g : TALKGROUPS.entrySet()) {
            out.append(g.getKey()).append('|').append(g.getValue()[0]).append('|').append(g.getValue()[1]).append('\n');
        }
        return out.toString();
    }
}
