// Stand-in for MPAndroidChart 3.0.x, which no registry here serves.
package com.github.mikephil.charting.data;

import android.content.Context;

import java.util.List;

public class LineDataSet {

    public enum Mode { LINEAR }

    private final List<Entry> entries;
    private final String label;
    private Mode mode = Mode.LINEAR;
    /**
     * MPAndroidChart's line data sets default to a width of 2.5.
     */
    private float lineWidth = 1f;
    private boolean drawValues = true;
    private int[] colors = {0xFF8CEAFF};
    private int valueTextColor = 0xFF000000;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setLineWidth(float width) {
        // Stored as given; MPAndroidChart clamps the width to 0.2 through 10 and converts it from
        // dp to pixels.
        lineWidth = width;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setColor(int color) {
        colors = new int[]{color};
    }

    /** The colors are color resource ids, resolved with the context. */
    public void setColors(int[] colorIds, Context context) {
        colors = new int[colorIds.length];
        for (int i = 0; i < colorIds.length; i++) {
            colors[i] = context.getResources().getColor(colorIds[i]);
        }
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }
}
