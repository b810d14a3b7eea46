/*
 * Holds one job's text fields, due time, time window and a map of items, with plain getters and
 * setters for each. Lists of jobs sort by due time through compareTo, from earliest to latest.
 * toSearchString joins several fields with the formatted due time into one string for text
 * matching. setItems keeps each item's id equal to its map key, so items placed through it carry
 * their own key.
 */
package com.caldaro.jobmanager.model;

import androidx.annotation.NonNull;

import com.caldaro.utility.Utils;

import java.util.HashMap;
import java.util.Map;

public class Job implements Comparable<Job> {
	private String identifier;
	private String contact;
	private String type;
	private String notes;
	private String manifest;
	private String customer;
	private String consignment;
	private String id;
	private String driver;
	private String destination;
	private long timeDue;
	private long timeWindow;

	/**
	 * Items keyed by id; the first three constructors start it as an empty HashMap, so getItems
	 * returns a map rather than null.
	 */
	private Map<String, Item> items;

	public Job() {
		items = new HashMap<>();
	}

	public Job(String driver, String destination, String manifest) {
		this.driver = driver;
		this.destination = destination;
		this.manifest = manifest;
		items = new HashMap<>();
	}

	public Job(String driver, String destination, String manifest, String id) {
		this.driver = driver;
		this.destination = destination;
		this.manifest = manifest;
		this.id = id;
		items = new HashMap<>();
	}

	/**
	 * Stores the given items map itself rather than a copy, and skips the key-to-id step that
	 * setItems performs, so items passed here keep whatever ids they already had.
	 */
	public Job(String driver, String destination, String id, String consignment, Map<String, Item> items, String customer, String contact, String notes, String type, long timeDue, long timeWindow) {
		this.driver = driver;
		this.destination = destination;
		this.id = id;
		this.consignment = consignment;
		this.manifest = manifest;
		this.items = items;
		this.customer = customer;
		this.contact = contact;
		this.notes = notes;
		this.type = type;
		this.timeDue = timeDue;
		this.timeWindow = timeWindow;
	}

	@Override
	public String toString() {
		return "Job{" +
				"driver='" + driver + '\'' +
				", destination='" + destination + '\'' +
				", id='" + id + '\'' +
				", consignment='" + consignment + '\'' +
				", manifest='" + manifest + '\'' +
				", customer='" + customer + '\'' +
				", contact='" + contact + '\'' +
				", notes='" + notes + '\'' +
				", type='" + type + '\'' +
				", timeDue=" + timeDue +
				", timeWindow=" + timeWindow +
				", identifier='" + identifier + '\'' +
				", items=" + items +
				'}';
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getTimeDue() {
		return timeDue;
	}

	public void setTimeDue(long timeDue) {
		this.timeDue = timeDue;
	}

	public long getTimeWindow() {
		return timeWindow;
	}

	public void setTimeWindow(long timeWindow) {
		this.timeWindow = timeWindow;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getManifest() {
		return manifest;
	}

	public void setManifest(String manifest) {
		this.manifest = manifest;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getConsignment() {
		return consignment;
	}

	public void setConsignment(String consignment) {
		this.consignment = consignment;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public Map<String, Item> getItems() {
		return items;
	}

	public void setItems(Map<String, Item> items) {
		this.items = items;

		// Writes each key into its item, so key "A1" sets that item's id to "A1"; null values stay
		// in the map but are skipped.
		for (Map.Entry<String, Item> entry : items.entrySet()) {
			Item item = entry.getValue();
			if (item != null) {
				item.setId(entry.getKey());
			}
		}
	}

	public String toSearchString() {
		// Fields are joined with spaces; a null field appears as the text "null" through string
		// concatenation.
		String searchString = destination + " ";
		searchString += customer + " ";
		searchString += type + " ";
		// The due time goes in three Utils-formatted forms, the second combining it with
		// timeWindow.
		searchString += Utils.convertLongToDateString(timeDue) + " ";
		searchString += Utils.getTimeWindowString(timeDue, timeWindow);
		searchString += Utils.getNiceDate(timeDue);
		return searchString;
	}

	@Override
	public int compareTo(@NonNull Job job) {
		// Orders by timeDue alone: a job due at 100 against one due at 200 gives -1, and equal due
		// times give 0 even when other fields differ.
		if (this.getTimeDue() < job.getTimeDue()) {
			return -1;
		} else if (this.getTimeDue() > job.getTimeDue()) {
			return  1;
		}
		return 0;
	}
}
