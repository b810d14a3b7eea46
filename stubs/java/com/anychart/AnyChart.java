// Stand-in for AnyChart (AnyChart-Android), which no registry here serves.
package com.anychart;

import com.anychart.charts.Cartesian;
import com.anychart.charts.CircularGauge;

public class AnyChart {

    public static CircularGauge circular() {
        return new CircularGauge();
    }

    public static Cartesian bar() {
        return new Cartesian();
    }
}
