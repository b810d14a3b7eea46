// Stand-in for AnyChart (AnyChart-Android), which no registry here serves.
package com.anychart.charts;

import com.anychart.chart.common.dataentry.SingleValueDataSet;
import com.anychart.core.VisualBase;
import com.anychart.core.axes.Circular;
import com.anychart.core.gauge.pointers.Bar;

import java.util.HashMap;
import java.util.Map;

public class CircularGauge extends VisualBase<CircularGauge> {

    private final Map<Integer, Circular> axes = new HashMap<>();
    private final Map<Double, Part> labels = new HashMap<>();
    private final Map<Double, Bar> bars = new HashMap<>();
    private final Part title = new Part();

    public CircularGauge data(SingleValueDataSet data) { return set("data", data); }

    public CircularGauge startAngle(double angle) { return set("startAngle", angle); }

    public CircularGauge sweepAngle(double angle) { return set("sweepAngle", angle); }

    public Circular axis(int index) {
        if (!axes.containsKey(index)) axes.put(index, new Circular());
        return axes.get(index);
    }

    public Part label(double index) {
        if (!labels.containsKey(index)) labels.put(index, new Part());
        return labels.get(index);
    }

    public Bar bar(double id) {
        if (!bars.containsKey(id)) bars.put(id, new Bar());
        return bars.get(id);
    }

    public Part title() {
        return title;
    }
}
