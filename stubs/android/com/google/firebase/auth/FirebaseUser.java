// A small stand-in for Firebase Authentication, written for this project because the library is
// not served here. The signed-in user.
package com.google.firebase.auth;

public class FirebaseUser {

    /** The id token of the credential the user signed in with; may be null. */
    final String idToken;

    FirebaseUser(String idToken) {
        this.idToken = idToken;
    }
}
