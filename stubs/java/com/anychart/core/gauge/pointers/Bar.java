// Stand-in for AnyChart (AnyChart-Android), which no registry here serves.
package com.anychart.core.gauge.pointers;

import com.anychart.core.VisualBase;

public class Bar extends VisualBase<Bar> {

    public Bar dataIndex(double index) { return set("dataIndex", index); }

    public Bar zIndex(double zIndex) { return set("zIndex", zIndex); }
}
