/*
 * Immutable record of one login: the user's id, position, time and checklist answers, set by the
 * constructor and read back through getters.
 */
package com.caldaro.loginmanager.model;

import java.util.List;

/**
 * Written under events/<date>/<uid>/login. lat and lon are -1 when no location is known.
 */
public class LoginEvent {
    private String userID;
    private double lat;
    private double lon;
    private long time;
    private List<QuestionAnswer> answers;

    public LoginEvent(String userID, double lat, double lon, long time, List<QuestionAnswer> answers) {
        this.userID = userID;
        this.lat = lat;
        this.lon = lon;
        this.time = time;
        // The list is kept by reference, so later changes to it show in the event.
        this.answers = answers;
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

    public List<QuestionAnswer> getAnswers() {
        return answers;
    }
}
