// Stand-in for AnyChart (AnyChart-Android), which no registry here serves.
package com.anychart.data;

public class Mapping {

    private final Set set;
    private final String mapping;

    Mapping(Set set, String mapping) {
        this.set = set;
        this.mapping = mapping;
    }
}
