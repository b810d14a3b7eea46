// Stand-in for Firebase Realtime Database's DatabaseError (firebase-database is not served by any
// registry here). The in-memory tree never fails, so none is ever handed out.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }

    public Exception toException() {
        // A plain Exception; Firebase returns a DatabaseException carrying the error's message.
        return new Exception("Database error");
    }
}
