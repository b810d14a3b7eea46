/*
 * Holds one reported event: a type string, a timestamp, a position, location text, and odometer
 * and fuel readings, all as public mutable fields that also have getters and setters. The copy
 * constructor makes an independent copy, and compareTo orders events by Datetime in descending
 * order, so sorting a list puts the newest event first.
 */
package com.caldaro.fatiguemonitor;

import java.io.Serializable;
import java.util.Date;

/**
 * This class represents a reported event.
 *
 */
public class FatigueMonitor_Event implements Comparable,Serializable,Cloneable{

	public String Type = "";
	public Date Datetime;
	public double Lat = 99.999999;
	public double Lng = 199.999999;
	public String Location = "";
	public double Odometer = -1;
	public double Fuel = -1;

	public FatigueMonitor_Event(){
	}

	public FatigueMonitor_Event(FatigueMonitor_Event event){
		// A null argument leaves every field at its initial value.
		if(event!= null){
			this.Type = event.Type;
			// The Date is mutable, so it is duplicated. Changing the source event's timestamp
			// later does not change the copy.
			this.Datetime = event.Datetime != null ? new Date(event.Datetime.getTime()) : null;
			this.Lat = event.Lat;
			this.Lng = event.Lng;
			this.Location = event.Location;
			this.Odometer = event.Odometer;
			this.Fuel = event.Fuel;
		}
	}

	@Override
	public int compareTo(Object o) {

		FatigueMonitor_Event e = (FatigueMonitor_Event) o;
		// Reversed operands give descending order. For example, comparing a 09:00 event with a
		// 10:00 event returns a positive value, so the 09:00 event sorts after the 10:00 one.
		// Either Datetime being null throws.
		return e.Datetime.compareTo(this.Datetime);
	}

	@Override
	public String toString() {
		return "FatigueMonitor_Event{" +
				"Type='" + Type + '\'' +
				", Datetime=" + Datetime +
				", Lat=" + Lat +
				", Lng=" + Lng +
				", Location='" + Location + '\'' +
				", Odometer=" + Odometer +
				", Fuel=" + Fuel +
				'}';
	}
	public String getType() {
		return Type;
	}


	public void setType(String type) {
		Type = type;
	}


	public Date getDatetime() {
		return Datetime;
	}

	public void setDatetime(Date datetime) {
		Datetime = datetime;
	}


	public double getLat() {
		return Lat;
	}

	public void setLat(double lat) {
		Lat = lat;
	}

	public double getLng() {
		return Lng;
	}


	public void setLng(double lng) {
		Lng = lng;
	}


	public String getLocation() {
		return Location;
	}


	public void setLocation(String location) {
		Location = location;
	}


	public double getOdometer() {
		return Odometer;
	}


	public void setOdometer(double odometer) {
		Odometer = odometer;
	}


	public double getFuel() {
		return Fuel;
	}


	public void setFuel(double fuel) {
		Fuel = fuel;
	}


}
