// Stand-in for Firebase Realtime Database's DatabaseReference (firebase-database is not served by
// any registry here): a path into the one in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    public DatabaseReference child(String pathString) {
        // The path is not checked here; Firebase throws a DatabaseException for keys containing
        // '.', '#', '$', '[' or ']'.
        return new DatabaseReference(database, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public DatabaseReference push() {
        return child(database.pushKey());
    }

    /**
     * Returns nothing; Firebase returns a Task<Void> for the write.
     */
    public void setValue(Object value) {
        database.set(path, value);
    }

    public void setValue(Object value, final CompletionListener listener) {
        database.set(path, value);
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                // On the root reference the path is empty, so the snapshot's key is an empty
                // string; Firebase gives null there.
                listener.onDataChange(new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), database.get(path)));
            }
        });
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeChildListener(listener);
    }
}
