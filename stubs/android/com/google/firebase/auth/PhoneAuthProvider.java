// Plain stand-in for Firebase Authentication: com.google.firebase.auth.PhoneAuthProvider (and its nested
// ForceResendingToken and OnVerificationStateChangedCallbacks).
// verifyPhoneNumber "sends" a code: a number that is not "+" and 8 to 15 digits (spaces, dashes and
// brackets ignored) fails with FirebaseAuthInvalidCredentialsException (ERROR_INVALID_PHONE_NUMBER);
// otherwise it makes a new verification id and a random six-digit code, keeps them in FirebaseAuth,
// and calls onCodeSent(verificationId, token) on the main thread. Every call sends a new code (with or
// without a resending token). onVerificationCompleted (instant verification) is never called.
// The SMS itself: getLastSentSmsCode() returns the code of the last message the stand-in "sent"
// (it is also logged under the tag "FirebaseAuth"); that is the one member Firebase does not have.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.UUID;

public class PhoneAuthProvider {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile String lastSentSmsCode;

    private PhoneAuthProvider() {}

    public static class ForceResendingToken {
        ForceResendingToken() {}
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken forceResendingToken) {}
    }

    public static void verifyPhoneNumber(final PhoneAuthOptions options) {
        Handler main = new Handler(Looper.getMainLooper());
        String phone = options.phoneNumber == null ? "" : options.phoneNumber.replaceAll("[\\s()-]", "");
        if (!phone.matches("\\+[0-9]{8,15}")) {
            main.post(() -> options.callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER",
                    "The format of the phone number provided is incorrect.")));
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        final String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        options.auth.codeSent(verificationId, phone, code);
        lastSentSmsCode = code;
        Log.i("FirebaseAuth", "SMS to " + phone + ": " + code + " is your verification code.");
        main.post(() -> options.callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** Not part of Firebase: the code in the last SMS the stand-in "sent", or null before any. */
    public static String getLastSentSmsCode() {
        return lastSentSmsCode;
    }
}
