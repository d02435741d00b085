/*
 * Cycles a channel index on a background HandlerThread and, while the radio is on, broadcasts each
 * index locally and copies it to ListResults.radioChannelKnob. startScan registers the key
 * receiver, starts the thread and posts one looping runnable. stopScan sets the flag that ends
 * that loop, quits the thread and unregisters the receiver, so it expects a prior startScan. The
 * receiver runs on the main thread and the loop runs on the scan thread, and the two share the
 * receiving and stopScan flags.
 */
package com.tallara.android.rfinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Steps a memory channel position through 0..length-1 on its own HandlerThread and broadcasts each
 * change. Key broadcasts registered while it scans hold the scan on the current channel.
 */
public class MemoryChannelScanner {
    HandlerThread handlerThread;
    Handler     handler;
    Looper      loop;
    int changeChannelTime;
    int position;
    int length;
    int mode;
    boolean pauseToggle;
    public boolean scanning;

    boolean receiving;
    boolean stopScan;

    Context     appContext;
    BroadcastReceiver channelChangeReceiver;

    public MemoryChannelScanner(Context context, int timerVal, int start, int max) {
        changeChannelTime = timerVal;
        position = start;
        length = max;
        pauseToggle = false;
        scanning = false;
        stopScan = false;
        receiving = false;
        appContext = context;

        // Key-down sets receiving and key-up clears it; the scan loop reads this flag to hold on
        // the current channel, and any other action leaves it unchanged.
        channelChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive (Context context, Intent intent) {
                Log.d("RFINDER_CHAN_SCAN", "Getting call notifications \n");

                switch (intent.getAction()) {
                    case "com.runbo.sq.key.up":
                        receiving = false;
                        break;
                    case "com.runbo.sq.key.down":
                        receiving = true;
                }
            }
        };
    }

    public void togglePause() {
        if (pauseToggle) {
            pauseToggle = false;
        } else {
            pauseToggle = true;
        }
    }

    public void startScan() {
        stopScan = false;
        scanning = true;

        IntentFilter filter = new IntentFilter("com.runbo.sq.key.up");
        filter.addAction("com.runbo.sq.key.down");
        appContext.registerReceiver(channelChangeReceiver, filter);

        handlerThread = new HandlerThread("RFinderMemoryChannelScan");
        handlerThread.start();
        loop = handlerThread.getLooper();
        handler = new Handler(loop);
        // The one posted runnable keeps this looper busy until stopScan is set.
        handler.post(new MemoryChannelScan());
    }

    /**
     * The receiver registered in startScan is removed here.
     */
    public void stopScan() {
        stopScan = true;
        scanning = false;

        // quitSafely does not stop the running runnable; the loop ends on the stopScan flag set
        // above, after its current sleep finishes.
        handlerThread.quitSafely();
        appContext.unregisterReceiver(channelChangeReceiver);
    }

    public void changeScanMode(int newMode) {
        mode = newMode;
    }

    private class MemoryChannelScan implements Runnable {

        @Override
        public void run() {
            Intent   channelchange;

            while (! stopScan) {
                if (ListResults.radioOn) {
                    channelchange = new Intent(new Intent("com.tallara.rfinder.MemoryChannelChange"));
                    channelchange.putExtra("channel", position);
                    ListResults.radioChannelKnob = position;
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(channelchange);
                }
                // Waits changeChannelTime milliseconds at least once, then keeps waiting in steps
                // of that length while a key is held, so the channel does not advance until
                // key-up.
                do {
                    try {
                        Thread.sleep(changeChannelTime);
                    } catch (Exception e) {
                    }
                } while (receiving); // Block here if we're receiving
                // now, increment the position counter
                position += 1;
                // Wraps to the first channel; for example, with length 10, position 9 becomes 10
                // and then 0.
                if (position == length) {
                    position = 0;
                }
            }
        }

    }
}
