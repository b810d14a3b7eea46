// Stand-in for AnyChart (AnyChart-Android), which no registry here serves.
// A plain view that keeps the chart it is given and draws nothing.
package com.anychart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.anychart.core.VisualBase;

public class AnyChartView extends View {

    private VisualBase<?> chart;

    public AnyChartView(Context context) {
        super(context);
    }

    public AnyChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChart(VisualBase<?> chart) {
        this.chart = chart;
        invalidate();
    }
}
