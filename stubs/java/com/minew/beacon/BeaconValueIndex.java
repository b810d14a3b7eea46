// Stand-in for the Minew beacon SDK (com.minew.beacon), which no registry here serves.
package com.minew.beacon;

public enum BeaconValueIndex {
    MinewBeaconValueIndex_UUID, MinewBeaconValueIndex_Name, MinewBeaconValueIndex_MAC,
    MinewBeaconValueIndex_Temperature, MinewBeaconValueIndex_Humidity, MinewBeaconValueIndex_BatteryLevel
}
