// Plain stand-in for the Google Mobile Ads SDK (AdMob): com.google.android.gms.ads.AdRequest.
// The app builds an empty request; the stand-in's ads do not depend on it.
package com.google.android.gms.ads;

public class AdRequest {

    protected AdRequest(Builder builder) {}

    public static class Builder {
        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
