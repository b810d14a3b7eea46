// Stand-in for MPAndroidChart 3.0.x, which no registry here serves.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {

    private final List<LineDataSet> dataSets = new ArrayList<>();

    public LineData(LineDataSet... dataSets) {
        this.dataSets.addAll(Arrays.asList(dataSets));
    }

    /**
     * This only appends the set. MPAndroidChart's addDataSet ignores a null set and updates the
     * data's minimum and maximum values before adding.
     */
    public void addDataSet(LineDataSet dataSet) {
        dataSets.add(dataSet);
    }

    public void setValueTextColor(int color) {
        for (LineDataSet dataSet : dataSets) {
            dataSet.setValueTextColor(color);
        }
    }
}
