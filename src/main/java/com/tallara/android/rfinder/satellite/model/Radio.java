/*
 * Describes one radio entry of a satellite: text labels, low and high uplink and downlink bounds
 * held as BigInteger, a baud value and a satellite id string. JsonUtil builds each Radio from a
 * JSON object, and Satellite collects them in radio_info. JsonUtil's reflective writer turns any
 * Radio back into JSON by reading these fields directly, so each field name becomes a JSON key.
 */
package com.tallara.android.rfinder.satellite.model;

import java.io.Serializable;
import java.math.BigInteger;

public class Radio implements Serializable {
	
	private String description;
	/**
	 * An int, not a boolean: JsonUtil reads it with getInt, so a JSON true or false in this key
	 * makes parsing throw instead of converting.
	 */
	private int alive;
	private String type;
	/**
	 * JsonUtil fills all four bounds with BigInteger.valueOf(getLong(...)), so values that arrive
	 * by that path fit in a long even though the type allows more. A JSON null in any of these
	 * keys makes parsing throw.
	 */
	private BigInteger uplink_low;
	private BigInteger uplink_high;
	private BigInteger downlink_low;
	private BigInteger downlink_high;
	private String mode;
	private String uplink_mode;
	private String invert;
	/**
	 * Boxed Double, so it can be null when the Radio is built outside JsonUtil. The JSON path
	 * always supplies a number through getDouble, but callers that unbox it must handle null.
	 */
	private Double baud;
	/**
	 * Kept as text, unlike Satellite's int norad_id, so comparing the two needs a conversion.
	 */
	private String sat_id;
	private String status;
	private String updated;
	private String citation;
	
	/**
	 * Callers pass all fifteen values by position. Most are Strings, so the compiler will not
	 * catch two swapped arguments. Keep the order in line with JsonUtil's OBJECT_RADIO case.
	 */
	public Radio (String description, int alive, String type, BigInteger uplink_low, BigInteger uplink_high, 
			BigInteger downlink_low, BigInteger downlink_high, String mode, String uplink_mode, 
			String invert, Double baud, String sat_id, 
			String status, String updated, String citation)
	{
		// The fields take the caller's references. String and BigInteger are immutable, so the
		// caller cannot later change these values through its own references.
		this.description = description;
		this.alive = alive;
		this.type = type;
		this.uplink_low = uplink_low;
		this.uplink_high = uplink_high;
		this.downlink_low = downlink_low;
		this.downlink_high = downlink_high;
		this.mode = mode;
		this.uplink_mode = uplink_mode;
		this.invert = invert;
		this.baud = baud;
		this.sat_id = sat_id;
		this.status = status;
		this.updated = updated;
		this.citation = citation;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getAlive() {
		return alive;
	}

	public void setAlive(int alive) {
		this.alive = alive;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public BigInteger getUplink_low() {
		return uplink_low;
	}

	public void setUplink_low(BigInteger uplink_low) {
		this.uplink_low = uplink_low;
	}

	public BigInteger getUplink_high() {
		return uplink_high;
	}

	public void setUplink_high(BigInteger uplink_high) {
		this.uplink_high = uplink_high;
	}

	public BigInteger getDownlink_low() {
		return downlink_low;
	}

	public void setDownlink_low(BigInteger downlink_low) {
		this.downlink_low = downlink_low;
	}

	public BigInteger getDownlink_high() {
		return downlink_high;
	}

	public void setDownlink_high(BigInteger downlink_high) {
		this.downlink_high = downlink_high;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getUplink_mode() {
		return uplink_mode;
	}

	public void setUplink_mode(String uplink_mode) {
		this.uplink_mode = uplink_mode;
	}

	public String getInvert() {
		return invert;
	}

	public void setInvert(String invert) {
		this.invert = invert;
	}

	public Double getBaud() {
		return baud;
	}

	public void setBaud(Double baud) {
		this.baud = baud;
	}

	public String getSat_id() {
		return sat_id;
	}

	public void setSat_id(String sat_id) {
		this.sat_id = sat_id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUpdated() {
		return updated;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public String getCitation() {
		return citation;
	}

}
