// Stand-in for AnyChart (AnyChart-Android), which no registry here serves.
package com.anychart.chart.common.dataentry;

public class SingleValueDataSet {

    private final Object[] values;

    public SingleValueDataSet(Object[] values) {
        this.values = values;
    }
}
