// A small stand-in for Firebase Authentication, written for this project because the library is
// not served here. Makes a credential from a Google sign-in.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    /** The access token is not needed for the local sign-in and is not kept. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
