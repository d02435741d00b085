/*
 * Tells whether a service class is among the running services the system reports, by matching its
 * fully qualified name.
 */
package com.tallara.android.rfinder.satellite.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Iterator;
import java.util.List;

public class BackgroundServiceUtils {

    // Check if the background service is running
    public static boolean isServiceRunning (Context context, Class<?> class_name) {
        ActivityManager systemService = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (systemService == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for every entry. On recent Android releases this call reports
        // only the calling app's own services, so the check sees only this app's services.
        List<ActivityManager.RunningServiceInfo> runningServices = systemService.getRunningServices(Integer.MAX_VALUE);
        if (runningServices == null) {
            return false;
        }
        Iterator<ActivityManager.RunningServiceInfo> iterator = runningServices.iterator();

        while (iterator.hasNext()) {
            // Compares full class names, so a class with the same simple name in another package
            // does not match.
            if (class_name.getName().equals(iterator.next().service.getClassName())) {
                return true;
            }
        }

        return false;
    }
}
