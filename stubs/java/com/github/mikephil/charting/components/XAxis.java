// Stand-in for MPAndroidChart 3.0.x, which no registry here serves.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    /**
     * Only TOP here; the library also has BOTTOM, BOTH_SIDED, TOP_INSIDE and BOTTOM_INSIDE.
     */
    public enum XAxisPosition { TOP }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
