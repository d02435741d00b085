/*
 * Holds one satellite pass as three points (start, highest and end), each with an azimuth, a
 * compass string and a UTC time, plus the elevation at the highest point. JsonUtil builds Pass
 * objects from JSON through the ten-argument constructor in that exact argument order, and a
 * Satellite keeps them in its pass_info list.
 */
package com.tallara.android.rfinder.satellite.model;

import java.io.Serializable;

public class Pass implements Serializable {
	
	/**
	 * Neither constructor sets this, so it stays null until setSatellite is called. A Satellite
	 * holding this Pass in pass_info while the Pass points back forms a cycle, which Java
	 * serialization handles because it writes each object once.
	 */
	private Satellite satellite;
	private double start_az;
	private String start_az_compass;
	private long start_utc;
	
	private double max_az;
	private String max_az_compass;
	private double max_el;
	private long max_utc;
	
	private double end_az;
	private String end_az_compass;
	private long end_utc;
	
	public Pass()
	{
		// Fills angles with -1, compass strings with "N/A" and times with 0 instead of leaving
		// Java defaults, so none of the compass strings is null on a Pass made here.
		this.start_az = -1;
		this.start_az_compass = "N/A";
		this.start_utc = 0;
		this.max_az = -1;
		this.max_az_compass = "N/A";
		this.max_el = -1;
		this.max_utc = 0;
		this.end_az = -1;
		this.end_az_compass = "N/A";
		this.end_utc = 0;
	}
	
	public Pass (double start_az, String start_az_compass, long start_utc, double max_az, String max_az_compass, double max_el,
			long max_utc, double end_az, String end_az_compass, long end_utc)
	{
		// Parameters arrive in start, max, end order, with max_el placed between max_az_compass
		// and max_utc. Several neighbours share a type, so a swap still compiles.
		this.start_az = start_az;
		this.start_az_compass = start_az_compass;
		this.start_utc = start_utc;
		this.max_az = max_az;
		this.max_az_compass = max_az_compass;
		this.max_el = max_el;
		this.max_utc = max_utc;
		this.end_az = end_az;
		this.end_az_compass = end_az_compass;
		this.end_utc = end_utc;
	}

	
	public Satellite getSatellite() {
		return satellite;
	}

	public void setSatellite(Satellite satellite) {
		this.satellite = satellite;
	}

	public double getStart_az() {
		return start_az;
	}

	public void setStart_az(double start_az) {
		this.start_az = start_az;
	}

	public String getStart_az_compass() {
		return start_az_compass;
	}

	public void setStart_az_compass(String start_az_compass) {
		this.start_az_compass = start_az_compass;
	}

	public long getStart_utc() {
		return start_utc;
	}

	public void setStart_utc(long start_utc) {
		this.start_utc = start_utc;
	}

	public double getMax_az() {
		return max_az;
	}

	public void setMax_az(double max_az) {
		this.max_az = max_az;
	}

	public String getMax_az_compass() {
		return max_az_compass;
	}

	public void setMax_az_compass(String max_az_compass) {
		this.max_az_compass = max_az_compass;
	}

	public double getMax_el() {
		return max_el;
	}

	public void setMax_el(double max_el) {
		this.max_el = max_el;
	}

	public long getMax_utc() {
		return max_utc;
	}

	public void setMax_utc(long max_utc) {
		this.max_utc = max_utc;
	}

	public double getEnd_az() {
		return end_az;
	}

	public void setEnd_az(double end_az) {
		this.end_az = end_az;
	}

	public String getEnd_az_compass() {
		return end_az_compass;
	}

	public void setEnd_az_compass(String end_az_compass) {
		this.end_az_compass = end_az_compass;
	}

	public long getEnd_utc() {
		return end_utc;
	}

	public void setEnd_utc(long end_utc) {
		this.end_utc = end_utc;
	}
	
}
