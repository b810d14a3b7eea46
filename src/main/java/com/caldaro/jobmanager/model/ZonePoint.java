/*
 * Mutable latitude and longitude pair; toString prints, for example, ZonePoint{lat=-33.8,
 * lon=151.2}.
 */
package com.caldaro.jobmanager.model;

/**
 * One corner of a zone's boundary.
 */
public class ZonePoint {
	/**
	 * Both coordinates are 0.0 until they are set.
	 */
	private double lat;
	private double lon;

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	@Override
	public String toString() {
		return "ZonePoint{" +
				"lat=" + lat +
				", lon=" + lon +
				'}';
	}
}
