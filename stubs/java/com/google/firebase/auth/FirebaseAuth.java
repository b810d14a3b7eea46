// Stand-in for Firebase Auth (firebase-auth is not served by any registry here). It signs in an
// email and password found in the JSON file named by the system property stubs.auth (an array of
// {"email", "password", "uid"}); the user stays signed in for the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    /**
     * Held only in memory, so a new process starts signed out; Firebase keeps the signed-in user
     * on disk across restarts.
     */
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        File file = new File(System.getProperty("stubs.auth", "stubs/data/auth_accounts.json"));
        try {
            Map[] accounts = new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), "UTF-8"), Map[].class);
            for (Map account : accounts) {
                if (email.equals(account.get("email")) && password.equals(account.get("password"))) {
                    currentUser = new FirebaseUser((String) account.get("uid"));
                    // The task is already complete when it is returned; Firebase completes it
                    // later, after the server answers.
                    return Tasks.forResult(new AuthResult());
                }
            }
            // A plain Exception; Firebase fails with a FirebaseAuthException subclass.
            return Tasks.forException(new Exception("The email address or password is not valid"));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
