/*
 * Shared integer codes for satellite categories and object kinds, plus a mutable timezone string
 * held in a static field.
 */
package com.tallara.android.rfinder.satellite.utils;

public class SatConstants {
    // Satellite categories
    public static final int SAT_AMATEUR = 0;
    public static final int SAT_MILITARY = 1;
    public static final int SAT_WEATHER = 2;
    public static final int SAT_ENGINEERING = 3;
    public static final int SAT_SCIENCE = 4;
    public static final int SAT_RESOURCE = 5;
    public static final int SAT_EDUCATIONAL = 6;
    public static final int SAT_CUBESAT = 7;
    /**
     * Equals the number of category codes, 0 through 7, so it can size arrays indexed by category.
     */
    public static final int NUM_SATELLITE_TYPES = 8;
    // Satellite object type
    public static final int OBJECT_SATELLITE = 0;
    public static final int OBJECT_RADIO = 1;
    public static final int OBJECT_PASS = 2;
    // Timezone
    public static String timezone = "empty";
}
