/*
 * Turns a TEME Cartesian position in km into geodetic latitude, longitude and altitude on the
 * ellipsoid set by the two constants below. getLatLonAlt rotates the inertial longitude into
 * Earth-fixed terms by subtracting the sidereal angle, which it gets by passing getJulianTime's
 * Julian date to getGmst. Latitude comes from a fixed-point iteration, and altitude from the
 * converged latitude.
 */
package com.tallara.android.rfinder.satellite.engineTLE;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TemeGeodeticConverter{


static final double EARTH_SEMI_MAJOR_AXIS = 6378.137;  //km
static final double ECCENTRICITY = 0.081819190842622;

/**
 * Converts a TEME position (km) into latitude, longitude (degrees) and altitude (km)
 */
public static double[] getLatLonAlt(double x, double y, double z, Date timeObject) {
	double lat;
	double lon;
	double alt;
	double theta;
	double[] latLonAlt;
	latLonAlt = new double[3];

	// longitude relative to the rotating Earth
	theta = (Math.atan2(y,x) - getGmst(getJulianTime(timeObject))) % (2.0 * Math.PI);

	double p = Math.sqrt(x*x + y*y);
	double ee = 0.0066943799901414; // eccentricity squared
	double eeA = 42.697672707180494; // eccentricity squared times semi-major axis

	// iterate the geodetic latitude until it converges
	double phi0 = Math.atan2(z,p);
	double phi1 = Math.atan2((z + Math.sin(phi0)*eeA/Math.sqrt(1.0 - Math.sin(phi0)*ee*Math.sin(phi0))),p);
	// The loop stops once two successive latitude estimates differ by at most 1e-10 rad.
	while((Math.abs(phi1-phi0))>0.0000000001) {
	 	phi0 = phi1;
	 	phi1 = Math.atan2((z + Math.sin(phi0)*eeA/Math.sqrt(1.0 - Math.sin(phi0)*ee*Math.sin(phi0))),p);
	}

	// Near a pole cos(phi) tends to zero, so this branch gets altitude from z/sin(phi) minus the
	// polar radius a·sqrt(1-e²) and avoids dividing by cos.
	if (Math.cos(phi1)<0.0001) {
		lat = phi1;
		alt = (z/Math.sin(phi1)-(Math.sqrt(1-Math.pow(ECCENTRICITY, 2))*EARTH_SEMI_MAJOR_AXIS));
	}
	else {
		lat = phi1;
		// Altitude is the horizontal distance over cos(phi), minus the prime-vertical radius
		// a/sqrt(1-e²·sin²phi).
		alt = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)) / Math.cos(phi1) - (EARTH_SEMI_MAJOR_AXIS / Math.sqrt(1 - Math.pow(ECCENTRICITY, 2) * Math.pow(Math.sin(phi1),2)));
	}

	latLonAlt[0] = Math.toDegrees(lat);

	lon = Math.toDegrees(theta);
	// For example, -200 degrees becomes 160, while values from -180 upward stay as they are.
	if(lon<-180) {
		lon = (lon + 360.0) % 360.0;
	}
	latLonAlt[1] = lon;
	latLonAlt[2] = alt;

	return latLonAlt;
}

public static double getJulianTime(Date INdate) {
	Calendar myCal;
	double Ut;
	myCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));	

	myCal.setTime(INdate);
	
	int theYear = myCal.get(Calendar.YEAR);
	int theMonth = myCal.get(Calendar.MONTH) + 1;
	int theDay = myCal.get(Calendar.DAY_OF_MONTH);
	int theHour = myCal.get(Calendar.HOUR_OF_DAY);
	int theMinute = myCal.get(Calendar.MINUTE);
	int theSecond = myCal.get(Calendar.SECOND);
	// January and February count as months 13 and 14 of the previous year, so that the day-count
	// formula below works.
	if(theMonth == 1 || theMonth == 2) {
		theYear = theYear - 1;
		theMonth = theMonth + 12;
	}
	
	// The year/100 terms apply the Gregorian leap correction, and the time of day is added as a
	// fraction of 86400 seconds.
	Ut = theDay + (int)(365.25*(theYear + 4716)) + (int)(30.6001 * (theMonth+1)) + 2 - (theYear/100) + ((theYear/100)>>2) - 1524.5 + ((theHour*60*60) + (theMinute*60) + theSecond)/86400.0F;
	return Ut;
}

 public static double getGmst(double Jtu) {
 
	double tdf;
	double tut1;
	double Gmst;
	
	// Julian dates roll over at noon, so adding 0.5 gives the fraction of the day since midnight;
	// tut1 is that midnight in Julian centuries from 2451545.
	tdf = (Jtu + 0.5) % 1;
	tut1 = ((Jtu - tdf) - 2451545) / 36525;
	
	Gmst = 24110.548412 + (8640184.812866 * tut1) + (0.093104 * tut1*tut1) - (0.0000062 * tut1*tut1*tut1) + 86636.55536790872*tdf;
	// The sidereal time in seconds is reduced to one day and then scaled to radians.
	Gmst %= 86400;
	Gmst = 2 * Math.PI * Gmst/86400;
	return Gmst;
 }
}
