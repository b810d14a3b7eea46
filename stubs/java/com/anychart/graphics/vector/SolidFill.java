// Stand-in for AnyChart (AnyChart-Android), which no registry here serves.
package com.anychart.graphics.vector;

public class SolidFill implements Fill {

    private final String color;
    private final double opacity;

    public SolidFill(String color, double opacity) {
        this.color = color;
        this.opacity = opacity;
    }
}
