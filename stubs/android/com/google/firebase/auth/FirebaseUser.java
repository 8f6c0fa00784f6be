// Plain stand-in for Firebase Authentication: com.google.firebase.auth.FirebaseUser.
// getIdToken returns a completed real Task whose token is derived from the uid ("idtoken-" + uid).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult("idtoken-" + uid));
    }
}
