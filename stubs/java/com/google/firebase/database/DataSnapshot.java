// Stand-in for Firebase Realtime Database's DataSnapshot (firebase-database is not served by any
// registry here). It holds one unchanging value of the tree: writes replace nodes, never edit them.
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * Map, List, String, Long, Double or Boolean, or null when nothing is stored here.
     */
    public Object getValue() {
        return ValueMapper.plain(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) ValueMapper.fromTree(value, valueType);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), FirebaseDatabase.find(value, path));
    }
}
