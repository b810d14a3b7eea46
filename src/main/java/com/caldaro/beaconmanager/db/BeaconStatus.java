/*
 * ORMLite row class for beacon readings: each column maps to one field, and the public setters
 * fill in a reading.
 */
package com.caldaro.beaconmanager.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The latest reading of one beacon, and a stored row of its history. uuid holds the beacon's MAC;
 * each stored row gets the id uuid_lastSeen.
 */
@DatabaseTable
public class BeaconStatus {
    /**
     * String primary key; nothing sets it automatically, so setId must run before the row is
     * stored.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String uuid;

    @DatabaseField
    private String name;

    /**
     * Defaults to 0 when no reading has set it, so 0 does not prove a real reading.
     */
    @DatabaseField
    private float temperature;

    @DatabaseField
    private float humidity;

    @DatabaseField
    private String batteryLevel;

    @DatabaseField
    private long lastSeen;

    @DatabaseField
    private boolean visible;

    /**
     * ORMLite needs a no-argument constructor to build rows read from the table.
     */
    public BeaconStatus() {
    }

    /**
     * Only the uuid is set; every reading field keeps its zero, null or false default until a
     * setter runs.
     */
    public BeaconStatus(String mac) {
        this.uuid = mac;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float getHumidity() {
        return humidity;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }

    public String getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(String batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
