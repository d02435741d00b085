/*
 * Holds one repeater's attributes as public fields and supplies distance and bearing from a given
 * location, plus an ordering for sorting. calculateDistanceAndBearing both returns and caches the
 * values in DISTANCE and BEARING, which getDistanceAndBearing and the distance sort read later.
 * compareTo takes its sort key from the static ListResults.lastSort, so a list's order depends on
 * that value at sort time.
 */
package com.tallara.android.rfinder;

import android.location.Location;

// Structure for repeater data and associated methods

public class RepeaterData implements Comparable<RepeaterData> {

    public String TRUSTEE, DESCRIPTION, NOTES, SOURCE, BAND,
            CLUB, RACES, STATE,
            CITY, COUNTRY, REPEATERTYPE, OFFSETSIGN,
            MAPLINK, CONNECTED, ARES, SKYWARN, DSTAR, DOC_ID;

    public double POWER, PL, GAIN, RANGE, OUTFREQUENCY,
            RPL, LATITUDE, LONGITUDE, OFFSETFREQ;

    public int GROUP_ID, ID, repeaterID, COLORCODE, DCS, RDCS, TIMESLOT,
            ECHOLINK, IRLP, ALLSTAR, HAAT;

    // Distance and bearing are updated from the current location

    public double DISTANCE, BEARING;

    public float[] calculateDistanceAndBearing(Location here) {
        // Location.distanceBetween is static; the current position comes from 'here'

        float[] results = new float[2];
        // distanceBetween writes the distance in metres to results[0] and the initial bearing in
        // degrees to results[1].
        Location.distanceBetween(here.getLatitude(), here.getLongitude(), LATITUDE, LONGITUDE,  results);
        DISTANCE = results[0];
        BEARING = results[1];
        return(results);
    }

    /**
     * Returns the cached values, which are 0 until calculateDistanceAndBearing has run.
     */
    public float[] getDistanceAndBearing() {

        float[] results = new float[2];

        results[0] = (float) DISTANCE;
        results[1] = (float) BEARING;
        return(results);

    }

    @Override
    public int compareTo(RepeaterData compareRepeater) {

        // Example: with lastSort "distance", 1200 m against 800 m returns 1. An unrecognised
        // lastSort, or equal frequencies, returns 0.
        if (ListResults.lastSort.equals("trustee"))
            return(TRUSTEE.compareToIgnoreCase(compareRepeater.TRUSTEE));

        if (ListResults.lastSort.equals("distance")) {

            if (DISTANCE > compareRepeater.DISTANCE)
                return(1);

            if (DISTANCE < compareRepeater.DISTANCE)
                return(-1);

            else
                return(0);
        }

        if (ListResults.lastSort.equals("output_freq")) {

            if (OUTFREQUENCY > compareRepeater.OUTFREQUENCY)
                return(1);

            if (OUTFREQUENCY < compareRepeater.OUTFREQUENCY)
                return(-1);
        }

        return(0);

    }
}
