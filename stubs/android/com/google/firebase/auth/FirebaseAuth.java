// Plain stand-in for Firebase Authentication: com.google.firebase.auth.FirebaseAuth (phone sign-in only).
// Needs no FirebaseApp. It keeps the codes that PhoneAuthProvider.verifyPhoneNumber "sent", by
// verification id. signInWithCredential returns a real Task (play-services-tasks) that succeeds when
// the credential's code is the one sent for its verification id, and otherwise fails with
// FirebaseAuthInvalidCredentialsException (ERROR_INVALID_VERIFICATION_ID / ERROR_INVALID_VERIFICATION_CODE).
// A signed-in user's uid is derived from the phone number, so the same number gives the same user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** verification id -> {phone number, code} */
    private final Map<String, String[]> sentCodes = new HashMap<>();

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String[] sent;
        synchronized (sentCodes) {
            sent = sentCodes.get(credential.verificationId);
        }
        if (sent == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID",
                    "The verification ID used to create the phone auth credential is invalid."));
        }
        if (!sent[1].equals(credential.getSmsCode())) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The sms verification code used to create the phone auth credential is invalid."));
        }
        String uid = UUID.nameUUIDFromBytes(sent[0].getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 28);
        final FirebaseUser user = new FirebaseUser(uid);
        AuthResult result = () -> user;
        return Tasks.forResult(result);
    }

    void codeSent(String verificationId, String phoneNumber, String code) {
        synchronized (sentCodes) {
            sentCodes.put(verificationId, new String[] {phoneNumber, code});
        }
    }
}
