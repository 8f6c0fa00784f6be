// Plain stand-in for the Google Mobile Ads SDK (AdMob): com.google.android.gms.ads.AdListener.
// Only the callbacks the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {}

    public void onAdFailedToLoad(LoadAdError loadAdError) {}
}
