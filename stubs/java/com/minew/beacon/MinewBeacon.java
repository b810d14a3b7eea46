// Stand-in for the Minew beacon SDK (com.minew.beacon), which no registry here serves.
// The device side reports beacons as subclasses that answer getBeaconValue.
package com.minew.beacon;

public class MinewBeacon {

    /** A value the beacon does not advertise is empty (null string, 0). */
    public MinewBeaconValue getBeaconValue(BeaconValueIndex index) {
        // Always empty here, unlike the SDK's beacons.
        return new MinewBeaconValue();
    }
}
