// Stand-in for Firebase Storage (firebase-storage is not served by any registry here). Uploads go
// to a local folder named by the system property stubs.storage.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
