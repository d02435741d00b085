/*
 * Stand-in for the web service behind url_offsetQRG (AdvancedSettings): keeps each device's
 * radio frequency offsets (uhf, vhf, dmr) under its id; mode=add stores them, mode=get answers
 * the stored ones.
 */
package com.tallara.android.rfinder.stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RadioOffsetService {

    /** Offsets per device id (the form's imei field), as uhf=..&vhf=..&dmr=.. */
    public static final Map<String, String> OFFSETS = new ConcurrentHashMap<>();

    private RadioOffsetService() {
    }

    public static void install() {
        WebStandIn.route("/radio_offsets.php", request -> {
            Map<String, String> form = request.form();
            String imei = form.get("imei");
            if (imei == null || imei.isEmpty()) {
                return "ERROR no device";
            }
            if ("add".equals(form.get("mode"))) {
                OFFSETS.put(imei, "uhf=" + Integer.parseInt(form.get("uhf")) + "&vhf="
                        + Integer.parseInt(form.get("vhf")) + "&dmr=" + Integer.parseInt(form.get("dmr")));
                return "OK";
            }
            String stored = OFFSETS.get(imei);
            return stored == null ? "" : stored;
        });
    }
}
