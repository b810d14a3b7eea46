/*
 * Groups a permission name string constant under a nested permission class.
 */
package com.caldaro.jobmanager;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.caldaro.firebasetest.permission.C2D_MESSAGE";
    }
}
