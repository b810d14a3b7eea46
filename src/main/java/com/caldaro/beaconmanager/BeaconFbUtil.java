/*
 * Reads and writes beacon data in the Firebase Realtime Database under "beacons/<uuid>".
 * recordStatus pushes the latest temperature, battery level and last-seen time, and getName reads
 * the stored display name once through a caller-supplied listener.
 */
package com.caldaro.beaconmanager;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.caldaro.beaconmanager.db.BeaconStatus;

public class BeaconFbUtil {

    public static void recordStatus(BeaconStatus beaconStatus) {
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference databaseReference =
                firebaseDatabase.getReference().child("beacons").child(beaconStatus.getUuid());
        // Three separate writes, so a reader can briefly see a new temperature alongside the older
        // battery or time value.
        databaseReference.child("currentTemp").setValue(beaconStatus.getTemperature());
        databaseReference.child("battery").setValue(beaconStatus.getBatteryLevel());
        databaseReference.child("lastupdatetime").setValue(beaconStatus.getLastSeen());
    }

    /**
     * The listener fires once with the current "name" value and is then detached;
     * BeaconChartActivity updates its title from it.
     */
    public static void getName(BeaconStatus beaconStatus, ValueEventListener valueEventListener) {
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference databaseReference = firebaseDatabase.getReference().child("beacons");
        databaseReference.child(beaconStatus.getUuid()).child("name").addListenerForSingleValueEvent(valueEventListener);
    }
}
