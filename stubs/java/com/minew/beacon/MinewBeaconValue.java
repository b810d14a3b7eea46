// Stand-in for the Minew beacon SDK (com.minew.beacon), which no registry here serves.
package com.minew.beacon;

public class MinewBeaconValue {

    private String stringValue;
    private float floatValue;

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public float getFloatValue() {
        return floatValue;
    }

    public void setFloatValue(float floatValue) {
        this.floatValue = floatValue;
    }
}
