/*
 * Holds eight comma-separated input flags, all zero by default.
 */
package com.caldaro.datalogging.db;

public class DigitalInputs {

    public String inputs = "0,0,0,0,0,0,0,0";

    public DigitalInputs() {
    }
}
