// Stand-in for AnyChart (AnyChart-Android), which no registry here serves.
package com.anychart.chart.common.dataentry;

public class ValueDataEntry extends DataEntry {

    public ValueDataEntry(String x, Number value) {
        values.put("x", x);
        values.put("value", value);
    }
}
