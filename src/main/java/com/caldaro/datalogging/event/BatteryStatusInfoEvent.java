package com.caldaro.datalogging.event;

/**
 * Battery state snapshot with no setters. percent is stored as given, with no range check.
 */
public class BatteryStatusInfoEvent {

    private boolean isCharging;
    private int percent;

    /**
     * Create event with current battery status
     *
     * @param isCharging specify if battery is charging at this time
     * @param percent    battery charge percentage
     */
    public BatteryStatusInfoEvent(boolean isCharging, int percent) {
        this.isCharging = isCharging;
        this.percent = percent;
    }

    public boolean isCharging() {
        return isCharging;
    }

    public int getPercent() {
        return percent;
    }


}
