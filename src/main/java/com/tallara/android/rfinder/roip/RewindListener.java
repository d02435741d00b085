/*
 * Callback overloads for an event type alone, with a CallInfo, or with raw bytes.
 */
package com.tallara.android.rfinder.roip;

public interface RewindListener {

    void onRequestReceived(int type);

    void onRequestReceived(int type, CallInfo info);

    void onRequestReceived(int type, byte[] data);
}
