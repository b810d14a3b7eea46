// Stand-in for MPAndroidChart 3.0.x, which no registry here serves.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency axisDependency;
    private float zeroLineWidth = 1f;
    private int zeroLineColor;

    public YAxis(AxisDependency axisDependency) {
        this.axisDependency = axisDependency;
    }

    public void setZeroLineWidth(float width) {
        // Stored as given; MPAndroidChart converts the width from dp to pixels.
        zeroLineWidth = width;
    }

    public void setZeroLineColor(int color) {
        zeroLineColor = color;
    }
}
