/*
 * Serializable bean for a site and its boundary list, with a search string built from its text
 * fields and an ordering by id so that sites can be sorted and matched against typed text.
 */
package com.caldaro.sitemanager.model;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A site under sites/<id>, with its address, region, centre and boundary points. Natural order is
 * by id alone.
 */
public class Site implements Comparable<Site>, Serializable {
	private String id;
	private String address1;
	private String address2;
	private String region;
	private double centreLat;
	private double centreLon;
	/**
	 * The getter returns this same list, not a copy, so changes made through getPoints show in the
	 * site; the field is null until setPoints is called.
	 */
	private ArrayList<SitePoint> points;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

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

	public ArrayList<SitePoint> getPoints() {
		return points;
	}

	public void setPoints(ArrayList<SitePoint> points) {
		this.points = points;
	}

	/**
	 * Free text for matching searches: id, both addresses and region, with null fields as "null".
	 */
	public String toSearchString() {
		// String concatenation turns each null field into the text null; for example, id S1 with
		// only region North set gives "S1 null null North".
		return id + " " + address1 + " " + address2 + " " + region;
	}

	@Override
	public int compareTo(@NonNull Site site) {
		// String.valueOf turns a null id on either side into the text null instead of throwing;
		// the comparison is case-sensitive, so an id B sorts before an id a.
		return String.valueOf(id).compareTo(String.valueOf(site.getId()));
	}
}
