/*
 * Mutable holder of per-vehicle driving counters and timers, filled through setters and read back
 * field by field when APIProcessor.createLogOffEvent builds the Driver Logoff line. No getter
 * converts or checks a value, so whatever a caller stores is what gets sent.
 */
package com.caldaro.datalogging.db;

public class VehicleParams {

    private String vehicleid;
    /**
     * Written into the logoff line unformatted, so the double prints in Java's default form, e.g.
     * 12.5 or 0.0, not at a fixed number of decimals.
     */
    private double totalBreakDistance;
    /**
     * The three speed-band times go into the logoff line in low, medium, high order, the reverse
     * of their declaration order here.
     */
    private int timeHighSpeed;
    private int timeMediumSpeed;
    private int timeLowSpeed;
    private int brakeActivationsCount;
    /**
     * Sent as-is in the logoff line; the builder applies no unit conversion to it.
     */
    private long RPMTime;

    private long timeSinceLogon;
    /**
     * Emitted unchanged in the logoff line, unlike the session length, which the builder converts
     * from milliseconds to seconds.
     */
    private long totalBrakeTime;
    private long idleStartTime;

    public String getVehicleid() {
        return vehicleid;
    }

    public void setVehicleid(String vehicleid) {
        this.vehicleid = vehicleid;
    }

    public double getTotalBreakDistance() {
        return totalBreakDistance;
    }

    public void setTotalBreakDistance(double totalBreakDistance) {
        this.totalBreakDistance = totalBreakDistance;
    }

    public int getTimeHighSpeed() {
        return timeHighSpeed;
    }

    public void setTimeHighSpeed(int timeHighSpeed) {
        this.timeHighSpeed = timeHighSpeed;
    }

    public int getTimeMediumSpeed() {
        return timeMediumSpeed;
    }

    public void setTimeMediumSpeed(int timeMediumSpeed) {
        this.timeMediumSpeed = timeMediumSpeed;
    }

    public int getTimeLowSpeed() {
        return timeLowSpeed;
    }

    public void setTimeLowSpeed(int timeLowSpeed) {
        this.timeLowSpeed = timeLowSpeed;
    }

    public int getBrakeActivationsCount() {
        return brakeActivationsCount;
    }

    public void setBrakeActivationsCount(int brakeActivationsCount) {
        this.brakeActivationsCount = brakeActivationsCount;
    }

    public long getRPMTime() {
        return RPMTime;
    }

    public void setRPMTime(long RPMTime) {
        this.RPMTime = RPMTime;
    }

    public long getTimeSinceLogon() {
        return timeSinceLogon;
    }

    public void setTimeSinceLogon(long timeSinceLogon) {
        this.timeSinceLogon = timeSinceLogon;
    }

    public long getTotalBrakeTime() {
        return totalBrakeTime;
    }

    public void setTotalBrakeTime(long totalBrakeTime) {
        this.totalBrakeTime = totalBrakeTime;
    }

    public long getIdleStartTime() {
        return idleStartTime;
    }

    public void setIdleStartTime(long idleStartTime) {
        this.idleStartTime = idleStartTime;
    }
}
