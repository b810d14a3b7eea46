/*
 * Holds a beacon's temperature bounds; readings outside min or max trigger warnings.
 */
package com.caldaro.beaconmanager;

public class Settings {

    public double min;
    public double max;
    public String uuid;
}
