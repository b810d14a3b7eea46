// Stand-in for Firebase Auth's AuthResult (firebase-auth is not served by any registry here). The app
// only waits for it, so it carries nothing.
package com.google.firebase.auth;

/**
 * Firebase declares AuthResult as an interface; here it is an empty class.
 */
public class AuthResult {
    AuthResult() {
    }
}
