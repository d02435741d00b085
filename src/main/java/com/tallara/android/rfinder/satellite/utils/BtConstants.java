/*
 * Shared constant values: a notification id and channel name, handler message and connection
 * status codes, two direction codes, and intent strings naming the main activity and a disconnect
 * action.
 */
package com.tallara.android.rfinder.satellite.utils;

public class BtConstants {

    // Notification
    public static final int NOTIFY_MANAGER_START_FOREGROUND_SERVICE = 1001;
    // notification channel
    public static final String NOTIFICATION_CHANNEL = "com.tallara.android.rfinder.Channel";
    // bluetooth Handler types
    public static final int MESSAGE_READ = 1;
    // bluetooth connection status
    public static final int CONNECTION_LOST = 3;
    /**
     * Codes overlap across groups: MESSAGE_READ and LEFT are both 1. A value therefore means
     * something only together with the group it is compared against.
     */
    public static final int CONNECTION_FAILED = 2;
    public static final int RIGHT= 0;
    public static final int LEFT = 1;
    // main activity name
    public static final String INTENT_CLASS_MAIN_ACTIVITY = "com.tallara.android.rfinder.MainActivity";
    // disconnect event
    public static final String INTENT_ACTION_DISCONNECT = "com.tallara.android.rfinder.Disconnect";

}
