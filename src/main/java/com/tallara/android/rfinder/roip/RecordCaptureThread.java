/*
 * Starts and stops a background thread that opens /sdcard/PCMRecord plus a set extension and wraps
 * the file in a DataOutputStream. Call SetFileExtName before StartCapture, because run reads the
 * extension when the thread begins.
 */
package com.tallara.android.rfinder.roip;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

public class RecordCaptureThread implements Runnable {
    public void SetFileExtName(String extname) {
        _ExtName = extname;
    }

    private boolean _Running = false;
    private Thread _CaptureThread = null;
    String _ExtName = "";

    public boolean StartCapture() {
        if (!_Running) {
            _Running = true;
            _CaptureThread = new Thread(this);
            _CaptureThread.start();
            return true;
        }
        return true;
    }

    /**
     * Returns false when nothing is running; otherwise it interrupts the thread and drops it, so
     * the next start creates a new one.
     */
    public boolean StopCapture() {
        if (_Running) {
            _Running = false;
            _CaptureThread.interrupt();
            _CaptureThread = null;
            return true;
        }
        return false;
    }


    @Override
    public void run() {

        FileOutputStream outStream;
        DataOutputStream dataOutStream;

        try {
            outStream = new FileOutputStream("/sdcard/PCMRecord" + _ExtName);
            dataOutStream = new DataOutputStream(outStream);
        } catch (Exception ex) {
            // failures to open the record file are ignored
            return;
        }
    }
}
