// Stand-in for the Minew beacon SDK (com.minew.beacon), which no registry here serves.
package com.minew.beacon;

import java.util.List;

public interface MinewBeaconManagerListener {

    void onAppearBeacons(List<MinewBeacon> beacons);

    void onDisappearBeacons(List<MinewBeacon> beacons);

    void onRangeBeacons(List<MinewBeacon> beacons);

    void onUpdateState(BluetoothState state);
}
