// Plain stand-in for Google Identity Services (play-services-auth): com.google.android.gms.auth.api.identity.SignInClient
// (the phone-number hint calls only).
// getPhoneNumberHintIntent returns a completed real Task (play-services-tasks) holding a PendingIntent for
// an activity Intent with action "com.google.android.gms.auth.api.identity.PHONE_NUMBER_HINT", limited to
// the app's own package: the picker that Google Play services would show. Whoever plays the picker
// answers with an Intent carrying the chosen number as the String extra "phone_number_hint_result".
// getPhoneNumberFromIntent reads that extra; with no Intent or no such extra it throws ApiException
// (Status.RESULT_INTERNAL_ERROR), as the real client does for a result without a number.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SignInClient {

    private static final String ACTION_PHONE_NUMBER_HINT = "com.google.android.gms.auth.api.identity.PHONE_NUMBER_HINT";
    private static final String EXTRA_PHONE_NUMBER = "phone_number_hint_result";

    private final Activity activity;

    SignInClient(Activity activity) {
        this.activity = activity;
    }

    public Task<PendingIntent> getPhoneNumberHintIntent(GetPhoneNumberHintIntentRequest request) {
        Intent picker = new Intent(ACTION_PHONE_NUMBER_HINT).setPackage(activity.getPackageName());
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, picker, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public String getPhoneNumberFromIntent(Intent data) throws ApiException {
        String phoneNumber = data == null ? null : data.getStringExtra(EXTRA_PHONE_NUMBER);
        if (phoneNumber == null) {
            throw new ApiException(Status.RESULT_INTERNAL_ERROR);
        }
        return phoneNumber;
    }
}
