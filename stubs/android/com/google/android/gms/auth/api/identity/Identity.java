// Plain stand-in for Google Identity Services (play-services-auth): com.google.android.gms.auth.api.identity.Identity.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {

    private Identity() {}

    public static SignInClient getSignInClient(Activity activity) {
        return new SignInClient(activity);
    }
}
