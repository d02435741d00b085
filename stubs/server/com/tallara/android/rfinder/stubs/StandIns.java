/*
 * Starts the stand-ins the app's screens need (README: "Stand-ins"): the web servers with the
 * paths each part of the service answers.
 */
package com.tallara.android.rfinder.stubs;

public final class StandIns {

    private StandIns() {
    }

    private static boolean started;

    /** Once per JVM class loader; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        WebStandIn.start();
        NetworkStandIn.install();
        RoIPWebStandIn.install();
        DmrMasterStandIn.start();
        RadioOffsetService.install();
        MemoryCloudStandIn.install();
        SatelliteStandIn.install();
        RFinderWeb.install();
        started = true;
    }
}
