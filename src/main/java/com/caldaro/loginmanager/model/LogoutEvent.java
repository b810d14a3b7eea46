/*
 * Immutable record of one logout: user id, position and time, set once by the constructor and
 * exposed only through getters.
 */
package com.caldaro.loginmanager.model;

/**
 * Written under events/<date>/<uid>/logout. lat and lon are -1 when no location is known.
 */
public class LogoutEvent {
    /**
     * Unlike LoginEvent, it carries no checklist answers.
     */
    private String userID;
    private double lat;
    private double lon;
    private long time;

    public LogoutEvent(String userID, double lat, double lon, long time) {
        this.userID = userID;
        this.lat = lat;
        this.lon = lon;
        this.time = time;
    }

    public String getUserID() {
        return userID;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public long getTime() {
        return time;
    }
}
