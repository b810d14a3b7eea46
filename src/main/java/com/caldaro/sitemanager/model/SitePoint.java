/*
 * Serializable latitude and longitude pair for one boundary corner; both stay 0 until set.
 */
package com.caldaro.sitemanager.model;

import java.io.Serializable;

/**
 * One corner of a site's boundary.
 */
public class SitePoint implements Serializable {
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
}
