/*
 * Stand-in for the memory cloud of the app's web service (README: "Stand-ins"). memory_save.php
 * keeps the "memories" field a POST sends (MemoryActivity's JSON export) for the account named by
 * the email in the query and the password in the POST body, and answers "OK"; memory_restore.php
 * answers the account's saved copy, or a blank page when that account has saved nothing.
 */
package com.tallara.android.rfinder.stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MemoryCloudStandIn {

    private static final Map<String, String> SAVED = new ConcurrentHashMap<>();

    private MemoryCloudStandIn() {
    }

    public static void install() {
        WebStandIn.route("/memory_save.php", request -> {
            String memories = request.form().get("memories");
            if (!"POST".equals(request.method) || memories == null || memories.isEmpty()) {
                return "ERROR: nothing to save";
            }
            SAVED.put(account(request), memories);
            return "OK";
        });
        WebStandIn.route("/memory_restore.php", request -> SAVED.getOrDefault(account(request), ""));
    }

    private static String account(WebStandIn.Request request) {
        return request.query.get("email") + "\n" + request.form().get("password");
    }
}
