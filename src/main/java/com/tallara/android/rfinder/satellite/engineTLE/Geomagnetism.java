package com.tallara.android.rfinder.satellite.engineTLE;

import android.hardware.GeomagneticField;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Magnetic declination (degrees, east positive) at a place and date, from the World Magnetic Model
 * Android ships in GeomagneticField. Note the argument order here: longitude first.
 */
public class Geomagnetism {

    private double declination;

    public Geomagnetism(double longitude, double latitude) {
        calculate(longitude, latitude, 0, new GregorianCalendar());
    }

    /**
     * @param altitude metres above sea level
     */
    public void calculate(double longitude, double latitude, double altitude, Calendar calendar) {
        GeomagneticField field = new GeomagneticField((float) latitude, (float) longitude, (float) altitude,
                calendar.getTimeInMillis());
        declination = field.getDeclination();
    }

    public double getDeclination() {
        return declination;
    }
}
