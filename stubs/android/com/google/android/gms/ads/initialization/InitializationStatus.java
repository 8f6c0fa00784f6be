// Plain stand-in for the Google Mobile Ads SDK (AdMob): com.google.android.gms.ads.initialization.InitializationStatus.
// The app reads nothing from it, so it has no members here.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
