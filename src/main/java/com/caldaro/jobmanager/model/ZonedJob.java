/*
 * Extends Job with a second destination, a site id, a list of zones and one separate zone;
 * setZones prunes null entries from the list it is given.
 */
package com.caldaro.jobmanager.model;

import java.util.ArrayList;

public class ZonedJob extends Job {
	private String destination2;
	private String siteid;
	private ArrayList<Zone> zones;
	private Zone zone;

	public ZonedJob() {
		this.zones = new ArrayList<>();
	}

	public String getDestination2() {
		return destination2;
	}

	public void setDestination2(String destination2) {
		this.destination2 = destination2;
	}

	public String getSiteid() {
		return siteid;
	}

	public void setSiteid(String siteid) {
		this.siteid = siteid;
	}

	public ArrayList<Zone> getZones() {
		return zones;
	}

	public void setZones(ArrayList<Zone> zones) {
		// The list is kept by reference and pruned in place, so the caller's list loses its null
		// zones and each zone loses its null points.
		this.zones = zones;

		// remove bad zones
		for (int i = 0; i < this.zones.size(); i++) {
			Zone zone = zones.get(i);
			if (zone == null) {
				this.zones.remove(i);
				// Stepping the index back rechecks the element that shifted into slot i; with [z,
				// null, null, y] both nulls are removed.
				--i;
				continue;
			}

			// check for bad points
			ArrayList<ZonePoint> points = zone.getPoints();
			for (int j = 0; j < points.size(); j++) {
				ZonePoint p = points.get(j);
				if (p == null) {
					points.remove(j);
					--j;
				}
			}

		}
	}

	public Zone getZone() {
		return zone;
	}

	public void setZone(Zone zone) {
		this.zone = zone;
	}

	@Override
	public String toString() {
		return "ZonedJob{" +
				"destination2='" + destination2 + '\'' +
				", siteid='" + siteid + '\'' +
				", zones=" + zones +
				", zone=" + zone +
				'}';
	}
}
