// A small stand-in for Firebase Authentication, written for this project because the library is
// not served here. The outcome of a sign-in.
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
