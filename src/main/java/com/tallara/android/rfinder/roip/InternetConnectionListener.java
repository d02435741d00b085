package com.tallara.android.rfinder.roip;

/**
 * Interface for Connection Change Detection using internet or data connection
 */

public interface InternetConnectionListener {

    /**
     * Calls come from the manager's scheduled executor thread, not the main thread.
     */
    void onConnectionMade();

    void onConnectionLost();

    void onConnectionTypeChange();
}
