/*
 * Holds a zone's centre latitude and longitude and its list of points, with no checks on the
 * values; points stays null until setPoints is called, and the getter returns the stored list
 * itself.
 */
package com.caldaro.jobmanager.model;

import java.util.ArrayList;

public class Zone {
	private double centreLat;
	private double centreLon;
	private ArrayList<ZonePoint> points;

	public double getCentreLat() {
		return centreLat;
	}

	public void setCentreLat(double centreLat) {
		this.centreLat = centreLat;
	}

	public double getCentreLon() {
		return centreLon;
	}

	public void setCentreLon(double centreLon) {
		this.centreLon = centreLon;
	}

	public ArrayList<ZonePoint> getPoints() {
		return points;
	}

	public void setPoints(ArrayList<ZonePoint> points) {
		this.points = points;
	}

	@Override
	public String toString() {
		return "Zone{" +
				"centreLat=" + centreLat +
				", centreLon=" + centreLon +
				", points=" + points +
				'}';
	}
}
