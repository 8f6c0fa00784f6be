// Plain stand-in for Firebase Authentication: com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
// (over the real com.google.firebase.FirebaseException of firebase-common).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    private final String errorCode;

    public FirebaseAuthInvalidCredentialsException(String errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
