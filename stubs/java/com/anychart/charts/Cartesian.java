// Stand-in for AnyChart (AnyChart-Android), which no registry here serves.
package com.anychart.charts;

import com.anychart.core.VisualBase;
import com.anychart.core.cartesian.series.Bar;
import com.anychart.data.Mapping;

import java.util.ArrayList;
import java.util.List;

public class Cartesian extends VisualBase<Cartesian> {

    private final List<Bar> series = new ArrayList<>();

    public Cartesian animation(boolean enabled) { return set("animation", enabled); }

    public Bar bar(Mapping data) {
        Bar bar = new Bar(data);
        series.add(bar);
        return bar;
    }
}
