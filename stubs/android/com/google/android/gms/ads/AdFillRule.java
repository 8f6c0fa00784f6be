// Not part of the Google Mobile Ads SDK: the one rule the AdMob stand-in (AdView, RewardedAd) uses to
// decide whether an ad request fills. Ad unit ids are not checked (the app ships placeholder ids).
//   - no active network with NET_CAPABILITY_INTERNET (the same test as the app's isOnline())
//       -> LoadAdError 2 "Network error."
//   - Google Play services (package com.google.android.gms) not installed on the device
//       -> LoadAdError 0 "Google Play services is not available."  (AdMob serves through it)
//   - otherwise the ad loads.
// Under Robolectric no com.google.android.gms package is installed, so AdMob reports error 0 (and the
// app falls back to Unity) until a run installs that package the way a device has it.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class AdFillRule {

    private AdFillRule() {}

    /** Returns the error the request fails with, or null when it fills. */
    public static LoadAdError check(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return new LoadAdError(2, "Network error.");
        }
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new LoadAdError(0, "Google Play services is not available.");
        }
        return null;
    }
}
