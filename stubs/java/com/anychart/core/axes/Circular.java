// Stand-in for AnyChart (AnyChart-Android), which no registry here serves.
package com.anychart.core.axes;

import com.anychart.core.VisualBase;

public class Circular extends VisualBase<Circular> {

    private final Part scale = new Part();
    private final Part labels = new Part();
    private final Part ticks = new Part();
    private final Part minorTicks = new Part();

    public Part scale() { return scale; }

    public Part labels() { return labels; }

    public Part ticks() { return ticks; }

    public Part minorTicks() { return minorTicks; }

    public Circular ticks(String settings) { return set("ticks", settings); }

    public Circular minorTicks(String settings) { return set("minorTicks", settings); }
}
