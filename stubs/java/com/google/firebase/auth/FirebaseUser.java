// Stand-in for Firebase Auth's FirebaseUser (firebase-auth is not served by any registry here): the
// account signed in from the stubs.auth file.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
