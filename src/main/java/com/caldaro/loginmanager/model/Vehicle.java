/*
 * A vehicle keyed by a public id, with a lock flag and fault text as public fields.
 */
package com.caldaro.loginmanager.model;

/**
 * A vehicle under assets/vehicles. The id is the database key; two vehicles with the same id are
 * equal, so list lookups work with a freshly read copy.
 */
public class Vehicle {
    public String id;
    public boolean locked;
    public String fault;

    @Override
    public boolean equals(Object o) {
        // String.valueOf turns a null id into "null", so null ids compare equal; hashCode uses the
        // same text so the two stay consistent.
        return o instanceof Vehicle && String.valueOf(id).equals(String.valueOf(((Vehicle) o).id));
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
