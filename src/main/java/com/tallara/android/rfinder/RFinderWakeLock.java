/*
 * The one static helper gets the PowerManager through the given Context and asks it for a
 * PARTIAL_WAKE_LOCK under the caller's tag. It keeps no reference to the lock.
 */
package com.tallara.android.rfinder;

import android.content.Context;
import android.os.PowerManager;

/**
 * Partial wake locks keep the CPU running while the screen is off. The lock is returned not yet
 * acquired; the caller acquires it and releases it when done.
 */
public class RFinderWakeLock {

    public static PowerManager.WakeLock createPartialWakeLock(Context context, String tag) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
    }
}
