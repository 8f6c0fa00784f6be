// Plain stand-in for Google Identity Services (play-services-auth):
// com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest (the app builds it empty).
package com.google.android.gms.auth.api.identity;

public class GetPhoneNumberHintIntentRequest {

    private GetPhoneNumberHintIntentRequest() {}

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {}

        public GetPhoneNumberHintIntentRequest build() {
            return new GetPhoneNumberHintIntentRequest();
        }
    }
}
