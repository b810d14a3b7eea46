// Stand-in for the Minew beacon SDK (com.minew.beacon), which no registry here serves.
// A scanner device: while it scans, the beacons the radio reports (reportBeacons, called by the
// device side) reach the listener on the main looper, and Bluetooth switching on or off reaches
// it as onUpdateState.
package com.minew.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MinewBeaconManager {

    private static MinewBeaconManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MinewBeaconManagerListener listener;
    private boolean scanning;
    /** The beacons in range at the last report, by MAC. */
    private Map<String, MinewBeacon> inRange = new HashMap<>();

    private MinewBeaconManager(Context context) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (listener != null && state == BluetoothAdapter.STATE_ON) {
                    listener.onUpdateState(BluetoothState.BluetoothStatePowerOn);
                } else if (listener != null && state == BluetoothAdapter.STATE_OFF) {
                    listener.onUpdateState(BluetoothState.BluetoothStatePowerOff);
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public static synchronized MinewBeaconManager getInstance(Context context) {
        if (instance == null) {
            instance = new MinewBeaconManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setDeviceManagerDelegateListener(MinewBeaconManagerListener listener) {
        this.listener = listener;
    }

    public BluetoothState checkBluetoothState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return BluetoothState.BluetoothStateNotSupported;
        }
        return adapter.isEnabled() ? BluetoothState.BluetoothStatePowerOn : BluetoothState.BluetoothStatePowerOff;
    }

    /**
     * Only sets a flag here, whereas the SDK's startScan starts a Bluetooth scan.
     */
    public void startScan() {
        scanning = true;
    }

    public void stopScan() {
        scanning = false;
        inRange = new HashMap<>();
    }

    /**
     * The device side reports the beacons now in range. While scanning, the listener gets on the
     * main looper the new ones (onAppearBeacons), the ones gone since the last report
     * (onDisappearBeacons) and all in range (onRangeBeacons).
     */
    public static void reportBeacons(final List<MinewBeacon> beacons) {
        final MinewBeaconManager manager = instance;
        if (manager == null) {
            return;
        }
        manager.handler.post(new Runnable() {
            @Override
            public void run() {
                if (!manager.scanning || manager.listener == null) {
                    return;
                }
                Map<String, MinewBeacon> previous = manager.inRange;
                Map<String, MinewBeacon> current = new HashMap<>();
                List<MinewBeacon> appeared = new ArrayList<>();
                for (MinewBeacon beacon : beacons) {
                    String mac = beacon.getBeaconValue(BeaconValueIndex.MinewBeaconValueIndex_MAC).getStringValue();
                    current.put(mac, beacon);
                    if (previous.remove(mac) == null) {
                        appeared.add(beacon);
                    }
                }
                manager.inRange = current;
                if (!appeared.isEmpty()) {
                    manager.listener.onAppearBeacons(appeared);
                }
                if (!previous.isEmpty()) {
                    manager.listener.onDisappearBeacons(new ArrayList<>(previous.values()));
                }
                manager.listener.onRangeBeacons(new ArrayList<>(beacons));
            }
        });
    }
}
