/*
 * Orders beacons alphabetically by the string value of their name field, using case-sensitive
 * String comparison.
 */
package com.caldaro.beaconmanager;

import com.minew.beacon.BeaconValueIndex;
import com.minew.beacon.MinewBeacon;
import com.minew.beacon.MinewBeaconValue;

import java.util.Comparator;

public class BeaconComparator implements Comparator<MinewBeacon> {
    @Override
    public int compare(MinewBeacon minewBeacon, MinewBeacon otherBeacon) {
        MinewBeaconValue beaconValue = minewBeacon.getBeaconValue(BeaconValueIndex.MinewBeaconValueIndex_Name);
        MinewBeaconValue otherBeaconValue = otherBeacon.getBeaconValue(BeaconValueIndex.MinewBeaconValueIndex_Name);
        // Both name values and their strings must be non-null, or the comparison throws.
        return beaconValue.getStringValue().compareTo(otherBeaconValue.getStringValue());
    }
}
