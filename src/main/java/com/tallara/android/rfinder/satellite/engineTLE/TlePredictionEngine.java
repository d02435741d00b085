/*
 * Gets a satellite's state at a given moment. Each method builds a new Tle from the two lines,
 * calls getRV, and copies out the rows it needs: row 0 as position, row 1 as velocity. When
 * asLatLonAlt is set, the position goes through TemeGeodeticConverter.getLatLonAlt and comes back
 * as latitude and longitude in degrees plus altitude in km. PassManager calls the dated overload
 * once per simulated second, so a new Tle is built on every step.
 */
package com.tallara.android.rfinder.satellite.engineTLE;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TlePredictionEngine {

	private static final double EARTH_RADIUS = 6371000;


	/**
	 * Propagates to the current instant; a UTC Calendar does not shift the Date it returns, since
	 * a Date is an absolute instant.
	 */
	public static double[] getSatellitePosition(String line1, String line2, Boolean asLatLonAlt) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone( "UTC" ));
        calendar.getTime();

        Tle tle = new Tle(line1, line2);
		double[] position;
		double [][] rv;
		position = new double[3];

		// This same instant goes to both getRV and the converter, so the Earth-rotation angle
		// matches the propagated position.
		Date tim = calendar.getTime();
		rv = tle.getRV(tim);

		position[0] = rv[0][0];
		position[1] = rv[0][1];
		position[2] = rv[0][2];
		
		if (asLatLonAlt) {
			return TemeGeodeticConverter.getLatLonAlt(position[0],
					position[1], position[2],
					tim);
		}

		return position;
	}
	
	/**
	 * Same as the overload above, but for a moment the caller chooses; the round trip through the
	 * Calendar keeps that moment unchanged.
	 */
	public static double[] getSatellitePosition(String line1, String line2, Boolean asLatLonAlt, Date calendarDate){
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone( "UTC" ));
        calendar.setTime(calendarDate);
        Date theTime;
        theTime = calendar.getTime();
		double[] position;
		double [][] rv2;
		position =  new double[3];

		Tle tle = new Tle(line1, line2);

		rv2 = tle.getRV(theTime);

		position[0] = rv2[0][0];
		position[1] = rv2[0][1];
		position[2] = rv2[0][2];
		
		
		// Without conversion, the raw x, y, z from getRV's first row come back as they are.
		if (asLatLonAlt) {
			return TemeGeodeticConverter.getLatLonAlt(position[0],
					position[1], position[2],theTime);
		}

		return position;
		
		
	}

	public static double[][] getSatellitePositionAndVelocity(String line1,
			String line2, Date date) {

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone( "UTC" ));
        calendar.setTime(date);
        Date theTime;
        theTime = calendar.getTime();

		double[][] rv2;

		Tle tle = new Tle(line1, line2);

		rv2 = tle.getRV(theTime);

		// Row 0 holds position and row 1 velocity, each as x, y, z, copied from getRV with no
		// frame conversion.
		double[][] result = new double[2][3];
		result[0][0] = rv2[0][0];
		result[0][1] = rv2[0][1];
		result[0][2] = rv2[0][2];
		result[1][0] = rv2[1][0];
		result[1][1] = rv2[1][1];
		result[1][2] = rv2[1][2];

		return result;
	}
	
	/**
	 * Returns only getRV's second row, x, y, z, as the velocity.
	 */
	public static double[] getSatalliteVelocity(String line1, String line2, Date date){
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone( "UTC" ));
        calendar.setTime(date);
        Date theTime;
        theTime = calendar.getTime();

		double[][] rv2;		
		
		Tle tle = new Tle(line1, line2);
		
		rv2 = tle.getRV(theTime);

		double [] velocity = new double[3];
		velocity[0] = rv2[1][0];
		velocity[1] = rv2[1][1];
		velocity[2] = rv2[1][2];
		
		return velocity;	
		
	}

}
