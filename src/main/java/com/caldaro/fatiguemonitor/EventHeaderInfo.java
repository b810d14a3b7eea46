/*
 * Holds four pairs of limits, each a period length in hours with the hours allowed within it, plus
 * the driver name. After parsing or setDefaults, process copies the pairs into two maps sorted by
 * period. One map gives the allowed hours and the other a required break count of one to four.
 * FatigueMonitor walks both in ascending period order.
 */
package com.caldaro.fatiguemonitor;

import java.util.Map;
import java.util.TreeMap;

public class EventHeaderInfo {

    public double Period1;
    public double Period2;
    public double Period3;
    public double Period4;
    public double Hours1;
    public double Hours2;
    public double Hours3;
    public double Hours4;
    public String Driver;

    public Map<Double, Double> workHoursMap = new TreeMap<Double, Double>();
    public Map<Double, Integer> breakSlotsHoursMap = new TreeMap<Double, Integer>();

    public void setDefaults() {
        Period1 = 5.5;
        Hours1 = 5.25;
        Period2 = 8;
        Hours2 = 7.5;
        Period3 = 11;
        Hours3 = 10;
        Period4 = 24 ;
        Hours4 = 12;
        Driver = "(unknown)";
    }

    /**
     * A field missing from the parsed header stays 0, so any value at or below 0.01 rejects the
     * whole set.
     */
    public boolean hasValidValues() {
        return Period1 > 0.01 && Hours1 > 0.01
                && Period2 > 0.01 && Hours2 > 0.01
                && Period3 > 0.01 && Hours3 > 0.01
                && Period4 > 0.01 && Hours4 > 0.01 ;
    }

    public double getMinHours(){
        // With the defaults this gives 5.25.
        return Math.min(Hours4, Math.min(Hours3, Math.min(Hours1, Hours2)));
    }

    public void process() {
        // Periods are the keys, so two equal periods collapse into one entry that holds the later
        // pair.
        workHoursMap.put(Period1, Hours1);
        workHoursMap.put(Period2, Hours2);
        workHoursMap.put(Period3, Hours3);
        workHoursMap.put(Period4, Hours4);

        breakSlotsHoursMap.put(Period1, 1);
        breakSlotsHoursMap.put(Period2, 2);
        breakSlotsHoursMap.put(Period3, 3);
        breakSlotsHoursMap.put(Period4, 4);
    }
}
