// Stand-in for MPAndroidChart 3.0.x, which no registry here serves.
package com.github.mikephil.charting.data;

public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
