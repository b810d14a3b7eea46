/*
 * Holds one site-list response that Gson fills from JSON keys and ORMLite saves as a table row,
 * keeping the whole site list in a single serialized column instead of a related table.
 */
package com.caldaro.sitemanager.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

public class SiteResponse {
    @SerializedName("current")
    @DatabaseField
    private String current;

    @SerializedName("checksum")
    @DatabaseField
    private String checksum;

    /**
     * ORMLite stores this list as one Java-serialized value, so each Site in it must also be
     * serializable or the write fails.
     */
    @SerializedName("db")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<Site> siteArrayList;

    /**
     * The database assigns this key on insert; before that it stays 0.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Boxed Boolean, so a missing JSON key leaves null instead of false.
     */
    @DatabaseField
    @SerializedName("is_current")
    private Boolean is_current;

    public String getCurrent() {
        return current;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public ArrayList<Site> getSiteArrayList() {
        return siteArrayList;
    }

    public void setSiteArrayList(ArrayList<Site> siteArrayList) {
        this.siteArrayList = siteArrayList;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Boolean getIs_current() {
        return is_current;
    }

    public void setIs_current(Boolean is_current) {
        this.is_current = is_current;
    }
}
