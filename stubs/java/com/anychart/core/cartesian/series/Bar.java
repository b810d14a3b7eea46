// Stand-in for AnyChart (AnyChart-Android), which no registry here serves.
package com.anychart.core.cartesian.series;

import com.anychart.core.VisualBase;
import com.anychart.data.Mapping;

public class Bar extends VisualBase<Bar> {

    private final Mapping data;
    private final Part tooltip = new Part();

    public Bar(Mapping data) {
        this.data = data;
    }

    public Bar name(String name) { return set("name", name); }

    public Bar color(String color) { return set("color", color); }

    public Part tooltip() { return tooltip; }
}
