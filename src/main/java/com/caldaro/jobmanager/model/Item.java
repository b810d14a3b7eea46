/*
 * Mutable record of one job item, with a getter and setter for each field; toString gives the
 * label the item is shown by.
 */
package com.caldaro.jobmanager.model;

/**
 * One item of a job, keyed by its barcode. beaconID names the MAC of a temperature beacon that
 * travels with the item; tempComplete is the last temperature read from it.
 */
public class Item {
	private String id;
	private boolean required;
	private boolean checked;
	private String type;
	private String source;
	/**
	 * Stays 0 until a reading is stored, so an item that was never read reports 0.
	 */
	private float tempComplete;
	private String beaconID;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public float getTempComplete() {
		return tempComplete;
	}

	public void setTempComplete(float tempComplete) {
		this.tempComplete = tempComplete;
	}

	public String getBeaconID() {
		return beaconID;
	}

	public void setBeaconID(String beaconID) {
		this.beaconID = beaconID;
	}

	/**
	 * The checkbox label: the id, then the type when there is one, e.g. "ABC123 (Delivery)".
	 */
	@Override
	public String toString() {
		// With a null type only the id is used, so no empty brackets appear; a null id prints as
		// the word null.
		return type == null ? id : id + " (" + type + ")";
	}
}
