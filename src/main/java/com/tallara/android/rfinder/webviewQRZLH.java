package com.tallara.android.rfinder;

/**
 * The QRZ page of the "callsign" extra, opened from the DMR last-heard list.
 */
public class webviewQRZLH extends webviewQRZRN {
}
