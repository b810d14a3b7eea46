/*
 * Plain holder for one diary trip: setters fill in the times, places and durations, and the two
 * stamp methods render the start and end dates for display.
 */
package com.caldaro.fatiguemonitor.workdiary;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One trip of the work diary, from a KeyOn to its KeyOff. The end time is null while the trip is
 * still running. Work and break times are in ms.
 */
public class TripLine {
    private Date startTime;
    private Date endTime;
    private String startLocation;
    private String endLocation;
    /**
     * In milliseconds, e.g. 5400000 for 1 h 30 min.
     */
    private long workTime;
    private long breakTime;

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(String startLocation) {
        this.startLocation = startLocation;
    }

    public String getEndLocation() {
        return endLocation;
    }

    public void setEndLocation(String endLocation) {
        this.endLocation = endLocation;
    }

    public long getWorkTime() {
        return workTime;
    }

    public void setWorkTime(long workTime) {
        this.workTime = workTime;
    }

    public long getBreakTime() {
        return breakTime;
    }

    public void setBreakTime(long breakTime) {
        this.breakTime = breakTime;
    }

    /**
     * The start as the diary shows it, e.g. "14/03 09:30".
     */
    public String getStartTimeStamp() {
        // Builds a new formatter on each call, since a SimpleDateFormat is not safe to share
        // between threads; it uses the device's default time zone and locale.
        return new SimpleDateFormat("dd/MM HH:mm").format(startTime);
    }

    public String getEndTimeStamp() {
        // Needs endTime to be set, because formatting a null date throws; call it only for
        // finished trips.
        return new SimpleDateFormat("dd/MM HH:mm").format(endTime);
    }
}
