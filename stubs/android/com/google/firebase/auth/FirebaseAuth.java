// A small stand-in for Firebase Authentication, written for this project because the library is
// not served here. A sign-in service is not rebuilt: signing in is local, with no network.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** Signs the credential's holder in on this device and returns an already successful task. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Unlike Firebase, the token is never checked, so every credential signs in.
        FirebaseUser user = new FirebaseUser(credential.idToken);
        currentUser = user;
        AuthResult result = () -> user;
        return Tasks.forResult(result);
    }

    /** The user signed in last, or null before any sign-in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
