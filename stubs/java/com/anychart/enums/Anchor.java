// Stand-in for AnyChart (AnyChart-Android), which no registry here serves.
package com.anychart.enums;

public enum Anchor { LEFT_CENTER, RIGHT_CENTER }
