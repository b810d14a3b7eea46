// Stand-in for the Minew beacon SDK (com.minew.beacon), which no registry here serves.
package com.minew.beacon;

public enum BluetoothState { BluetoothStateNotSupported, BluetoothStatePowerOff, BluetoothStatePowerOn }
