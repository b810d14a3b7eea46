// Stand-in for AnyChart (AnyChart-Android), which no registry here serves.
package com.anychart.data;

import com.anychart.chart.common.dataentry.DataEntry;

import java.util.ArrayList;
import java.util.List;

public class Set {

    private final List<DataEntry> data = new ArrayList<>();

    public static Set instantiate() {
        return new Set();
    }

    public void data(List<DataEntry> entries) {
        data.clear();
        data.addAll(entries);
    }

    public Mapping mapAs(String mapping) {
        return new Mapping(this, mapping);
    }
}
