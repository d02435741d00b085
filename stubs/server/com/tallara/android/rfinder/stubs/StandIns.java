/*
 * Starts the stand-ins the app's screens need (README: "Stand-ins"): the web servers with the
 * paths each part of the service answers.
 */
package com.tallara.android.rfinder.stubs;

public final class StandIns {

    private StandIns() {
    }

    public static void start() throws Exception {
        WebStandIn.start();
        RFinderWeb.install();
    }
}
