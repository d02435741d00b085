package com.tallara.android.rfinder.satellite.engineTLE;

import com.tallara.android.rfinder.satellite.model.Pass;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * PassManager Class is responsible to predict the next passes of a satellite
 * 
 */


public class PassManager {
  static double EARTH_RADIUS = 6378.137;
  public static String TAG = "[0xNull][PM]";

  /**
   * Entry point to calculate a list of next passes
   *
   * Verifies if satellite is not geostationary, if not geostationary
   * will run a prediction of approximate 5 days for passes with an
   * elevation of at least 15 degrees lasting at least 3 minutes.
   * @param lat (double) : the current latitude position of the user
   * @param lon (double) : the current longitude position of the user
   * @param satelliteTLE (String) : the first line of the tle 
   * @param satelliteTLE2 (String) : the second line of the tle
   * @param satName (String) : the name of the satellite
   * @return : a list with satellite passes
   */
  public static ArrayList<Pass> CalculatePasses(double lat, double lon, String satelliteTLE,
												String satelliteTLE2, String satName) {

	ArrayList<Pass> satellitePasses = new ArrayList<Pass>();
    long check_time = System.currentTimeMillis();
    // 432,000,000 ms, which still fits in an int before being widened to long.
    long how_long_prepare_passes = 1000 * 60 * 60 * 24 * 5; // 5 days

    long end_time = check_time + how_long_prepare_passes;

    Pass current_pass = new Pass();
    System.out.println(TAG+" TLE1: " + satelliteTLE);
    System.out.println(TAG+" TLE2: " + satelliteTLE2);
    
    String[] tleSplit = satelliteTLE.replaceAll("\\s+", " ").split(" ");
    if(tleSplit[6].equals("00000-0") || (tleSplit[6].equals("00000+0") && ! satName.contains("PHASE 3B (AO-10)"))) {
    	System.out.println(TAG+" satellite is geostationary");
    	return satellitePasses;
    } else {
    
	    int lastLongitude = 0;
	    int count = 0;
	    
	    // One-second steps over five days mean about 432,000 position calculations, plus one more
	    // for each second spent inside the radius.
	    while (check_time <= end_time) {
	
	      Date check_date = new Date(check_time);
	      double[] satellite_position = TlePredictionEngine.getSatellitePosition(satelliteTLE, satelliteTLE2,
														 true, check_date);
	  
	      // lastLongitude holds the whole-degree value of index 1 of the position,
	      // which the converter returns as longitude.
	      if(lastLongitude == (int)satellite_position[1]) count++;
	      else count = 0;
	  
	      // 43,200 consecutive one-second samples at the same whole degree is 12 hours.
	      if(count > (43200)) { // half a day (at 1 sec check) at same position
	    	System.out.println(TAG+" half day at same pos, satellite is geostationary");
			return satellitePasses;
	      }
	  
	      lastLongitude = (int)satellite_position[1];

	      boolean inRadius = insideRadius(satellite_position[0],
										  satellite_position[1],
										  satellite_position[2],
										  lat, lon);
	          
	      if (inRadius) {
	
	        double[] azel = getAzEl(check_time, satelliteTLE, satelliteTLE2, lat, lon);

	        // -1 is the "no pass open" marker. getAzEl normalizes azimuth to 0..360, so a real
	        // start azimuth never equals it.
	        if (current_pass.getStart_az() == -1) { // if is not a Start record yet
	         
	        	System.out.println(TAG+" ==/ AOS at "+new Date(check_time)+" check_time "+check_time);
	            
	        	// AOS (Acquisition of Signal)
	            current_pass.setStart_az(azel[0]); // Start Azimuth          	        	                       	       
	            // Pass times are stored in whole seconds since the epoch.
	            current_pass.setStart_utc((check_time/1000)); // Start time (pre-calculated)
	         }
	
	        // Because of >=, the latest of several equal maximum samples sets max_utc.
	        if (azel[1] >= current_pass.getMax_el()){
	        	current_pass.setMax_el(azel[1]);
	            current_pass.setMax_utc((check_time/1000));	            
	        }	  
	
	      } else {
	
	        // LOS (Loss of Signal)	
	        if (current_pass.getStart_az() != -1) {
	        
	          System.out.println(TAG+" ==/ EOS at "+new Date(check_time-1000)+" check_time "+check_time);
	          // The sample one second earlier was the last one inside the radius, so EOS time and
	          // azimuth are taken from it.
	          double[] azelEOS = getAzEl(check_time-1000, satelliteTLE, satelliteTLE2, lat, lon);
	          current_pass.setEnd_utc(((check_time-1000)/1000)); // EOS
	          current_pass.setEnd_az(azelEOS[0]); // EOS azimuth
	
	          // keep only passes reaching 15 degrees and lasting at least 3 minutes
	          if(current_pass.getMax_el() >= 15 && ((current_pass.getEnd_utc()-current_pass.getStart_utc()) >= (60*3))) { 
	        	  // Only passes with a maximum elevation of at least 15 degrees and a span of at
	        	  // least 180 s are added.
	        	  satellitePasses.add(current_pass);
	          } else {
		    	System.out.println(TAG+" ==/ pass rejected elevation : "+current_pass.getMax_el()+" time: "+(current_pass.getEnd_utc()-current_pass.getStart_utc())+" s");
		      }
	          
	          // A fresh object keeps the stored pass from being changed. A pass still open when
	          // the loop ends is never added.
	          current_pass = new Pass(); // start a new pass
	        }
	      }
	
	      check_time += 1000;
	
	    }
    }
    System.out.println(TAG+" ending pre-calculate ");
    return satellitePasses;
  }

  /**
   * Verifies if a given latitude and a longitude
   * is inside the maximum circuit radius of 
   * the satellite
   * @param satelliteLat (double) : the current latitude of the satellite
   * @param satelliteLong (double) : the current longitude of the satellite
   * @param satelliteAltitude (double) : the current altitude of the satellite
   * @param radiusPositionLat (double) : the LATITUDE to verify
   * @param radiusPositionLon (double) : the LONGITUDE to verify
   * @return : <code>false</code> if the given position is NOT inside the radius
   * <code>true</code> if the given position is inside the radius
   */
  public static boolean insideRadius(double satelliteLat, double satelliteLong, double satelliteAltitude, double radiusPositionLat, double radiusPositionLon) {
    double radius = calculateRadius(satelliteAltitude);
    double distance = calculateDistance(satelliteLat, satelliteLong, radiusPositionLat, radiusPositionLon);

    // Visible when the ground distance to the sub-satellite point is within the horizon footprint
    // radius.
    return distance <= radius;
  }

  /**
   * Calculates the maximum radius of a satellite pass
   * of a specified satellite
   * @param satelliteAltitude
   * @return the maximum radius in km
   */
  public static double calculateRadius(double satelliteAltitude){
    double R = EARTH_RADIUS + satelliteAltitude; // Satellite distance from Earth center

    // Earth-central angle between the sub-satellite point and the horizon. At 400 km altitude,
    // acos(6378.137 / 6778.137) is about 19.8 degrees.
    double beta = (Math.acos(EARTH_RADIUS / R));
    double degBeta = Math.toDegrees(beta);
    // 111.32 km per degree of arc on the 6378.137 km sphere, so 19.8 degrees gives about 2200 km.
    double km_lat_beta = degBeta * 111.32;

    return km_lat_beta;
  }

  /**
   * Calculates the azimuth and elevation of the satellite
   * seen from the given latitude and longitude with given
   * a satellite tle1, tle2 and the time pre-calculated
   * @param check_time (time in UTC milliseconds from epoch)
   * @param stationLat : latitude of the station
   * @param stationLon : longitude of the station
   * 
   * @return : array containing the azimuth and the
   * elevation
   */
  private static double[] getAzEl(long check_time, String satelliteTLE, String satelliteTLE2, double stationLat, double stationLon) {

    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(check_time);

    // Only indexes 0 and 1 are filled; index 2 stays 0.
    double[] azEl = new double[3];

    double[] satellite_position = TlePredictionEngine.getSatellitePosition(satelliteTLE, satelliteTLE2, true, calendar.getTime());

    double latStation = Math.toRadians(stationLat);
    double longStation = Math.toRadians(stationLon);

    double latSatellite = Math.toRadians(satellite_position[0]); //Lat
    double longSatellite = Math.toRadians(satellite_position[1]); //Lon

    double longDiff = longSatellite - longStation;

    double a = Math.sin(longDiff) * Math.cos(latSatellite);
    double b = (Math.cos(latStation) * Math.sin(latSatellite)) - (Math.sin(latStation) * Math.cos(latSatellite) * Math.cos(longDiff));
    // Initial great-circle bearing from the station to the sub-satellite point. atan2 returns
    // -180..180.
    double azimuth = Math.toDegrees(Math.atan2(a, b));

    if (azimuth < 0) azimuth += 360; // NORMALIZE

    double R = satellite_position[2] + 6371.0;// satellite distance from Earth center in km
    double c = Math.acos(Math.sin(latStation) * Math.sin(latSatellite) + Math.cos(latStation) * Math.cos(latSatellite) * Math.cos(longStation - longSatellite));
    double k = 6371.0 / R;

    // Slant range divided by R, from the law of cosines with central angle c.
    double distanceRatio = Math.sqrt(Math.pow(k, 2) + 1 - k * 2 * Math.cos(c));
    double elevation = Math.acos(Math.sin(c) / distanceRatio);

    // acos gives only a magnitude; the sign comes from the slant-range ratio threshold.
    double elev = Math.toDegrees((distanceRatio > 0.34) ? -1 * elevation : elevation);

    azEl[0] = azimuth;
    azEl[1] = elev;

    return azEl;
  }

  /**
   * Calculates the distance between two different positions
   * @param position1[] (double array Latitude, Longitude, Altitude) : to compare
   * @param position2[] (double array Latitude, Longitude, Altitude) : to compare
   * @return the distance between the two given positions
   */
  public static double distanceBetweenPositions(double[] position1, double[] position2) {
    double dlat = Math.toRadians(position2[0] - position1[0]);
    double dlon = Math.toRadians(position2[1] - position1[1]);

    double a = Math.sin(dlat/2) * Math.sin(dlat/2)
            + Math.cos(Math.toRadians(position1[0])) * Math.cos(Math.toRadians(position2[0])) * Math.sin(dlon/2) * Math.sin(dlon/2);

    // ground distance in meters
    double distance = Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 2 * 6371.0 * 1000;
    // The altitude difference is added unscaled to a distance in meters, so both altitudes must
    // also be in meters.
    double diffAltitude = position1[2] - position2[2];

    // Treats ground distance and altitude difference as perpendicular legs.
    double altitude = Math.sqrt(Math.pow(distance, 2) + Math.pow(diffAltitude, 2));

    return altitude;
  }

  /**
   * Calculates the distance between two different positions
   * @param lat1 : latitude of the first position
   * @param lon1 : longitude of the first position
   * @param lat2 : latitude of the second position
   * @param lon2 : longitude of the second position
   * @return the distance in km between the two given positions
   */
  public static double calculateDistance(double lat1, double lon1, double lat2, double lon2){
    lat1 = Math.toRadians(lat1);
    lon1 = Math.toRadians(lon1);
    lat2 = Math.toRadians(lat2);
    lon2 = Math.toRadians(lon2);

    double dlat = lat2 - lat1;
    double dlon = lon2 - lon1;
    double rlat = Math.pow(Math.sin(dlat/2), 2);
    double rlon = Math.pow(Math.sin(dlon/2), 2);

    double a = rlat + Math.cos(lat1) * Math.cos(lat2) * rlon;
    // Haversine central angle. Points 1 degree of longitude apart on the equator give 0.017453
    // rad, about 111.32 km.
    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

    double km = EARTH_RADIUS * c;

    return km;
  }

}
