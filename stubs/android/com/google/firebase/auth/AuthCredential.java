// A small stand-in for Firebase Authentication, written for this project because the library is
// not served here. The proof of identity that FirebaseAuth.signInWithCredential takes.
package com.google.firebase.auth;

public class AuthCredential {

    /** The identity provider's id token; may be null. */
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
