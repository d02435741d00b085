package com.tallara.android.rfinder.roip;

/**
 * Class provides callback for receive mic data
 */

public interface RecordListener {

    /**
     * Called with the captured microphone bytes.
     */
    void onRecordReceived(byte[] sounds);
}
