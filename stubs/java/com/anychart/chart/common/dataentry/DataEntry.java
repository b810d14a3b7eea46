// Stand-in for AnyChart (AnyChart-Android), which no registry here serves.
package com.anychart.chart.common.dataentry;

import java.util.HashMap;
import java.util.Map;

public class DataEntry {

    protected final Map<String, Object> values = new HashMap<>();
}
