/*
 * A trailer keyed by a public id. Equality and the hash both use String.valueOf(id), so two
 * trailers with null ids are equal.
 */
package com.caldaro.loginmanager.model;

/**
 * A trailer under assets/trailers, equal to another by id like Vehicle.
 */
public class Trailer {
    public String id;

    @Override
    public boolean equals(Object o) {
        return o instanceof Trailer && String.valueOf(id).equals(String.valueOf(((Trailer) o).id));
    }

    @Override
    public int hashCode() {
        return String.valueOf(id).hashCode();
    }

    /**
     * The spinner shows the id.
     */
    @Override
    public String toString() {
        return id;
    }
}
