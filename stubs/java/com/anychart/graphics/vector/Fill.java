// Stand-in for AnyChart (AnyChart-Android), which no registry here serves.
package com.anychart.graphics.vector;

public interface Fill {
}
