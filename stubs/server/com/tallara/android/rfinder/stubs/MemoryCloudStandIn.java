/*
 * Stand-in for the memory cloud of the app's web service (README: "Stand-ins"). memory_save.php
 * keeps the body a POST sends (MemoryActivity's JSON export) for the account named by the email
 * and password in the query and answers "OK"; memory_restore.php answers the account's saved copy,
 * or a blank page when that account has saved nothing.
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
            if (!"POST".equals(request.method) || request.body.isEmpty()) {
                return "ERROR: nothing to save";
            }
            SAVED.put(account(request), request.body);
            return "OK";
        });
        WebStandIn.route("/memory_restore.php", request -> SAVED.getOrDefault(account(request), ""));
    }

    private static String account(WebStandIn.Request request) {
        return request.query.get("email") + "\n" + request.query.get("password");
    }
}
