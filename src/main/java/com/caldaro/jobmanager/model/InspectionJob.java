/*
 * Adds five car fields to Job. Each is a plain string, set and read through its own accessor with
 * no validation.
 */
package com.caldaro.jobmanager.model;

/**
 * A job to inspect a car, with the car's details.
 */
public class InspectionJob extends Job {
	private String carColour;
	private String carRego;
	private String carMake;
	private String carModel;
	/**
	 * The year is text, not a number, so any value, including an empty string, passes through
	 * unchanged.
	 */
	private String carYear;

	public String getCarColour() {
		return carColour;
	}

	public void setCarColour(String carColour) {
		this.carColour = carColour;
	}

	public String getCarRego() {
		return carRego;
	}

	public void setCarRego(String carRego) {
		this.carRego = carRego;
	}

	public String getCarMake() {
		return carMake;
	}

	public void setCarMake(String carMake) {
		this.carMake = carMake;
	}

	public String getCarModel() {
		return carModel;
	}

	public void setCarModel(String carModel) {
		this.carModel = carModel;
	}

	public String getCarYear() {
		return carYear;
	}

	public void setCarYear(String carYear) {
		this.carYear = carYear;
	}
}
