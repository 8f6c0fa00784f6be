// Plain stand-in for the Unity Ads SDK: com.unity3d.ads.UnityAds (and its nested enums).
// Only the members the app calls. Rules:
//   - initialize() always completes; onInitializationComplete is called on the main thread, and
//     isInitialized() is true from then on.
//   - load() (and the banner stand-in's load) fails when Unity Ads is not initialized
//     (INITIALIZE_FAILED) or when the device has no active network with NET_CAPABILITY_INTERNET
//     (INTERNAL_ERROR, the same test as the app's isOnline()); otherwise the placement is loaded.
//     Placement ids are not checked.
//   - show() of a loaded placement shows nothing: it reports start, then COMPLETED, on the main
//     thread and uses the load up; a placement that is not loaded fails with NOT_READY.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {

    public enum UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT, AD_BLOCKER_DETECTED }

    public enum UnityAdsLoadError { INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT }

    public enum UnityAdsShowError { NOT_INITIALIZED, NOT_READY, VIDEO_PLAYER_ERROR, INVALID_ARGUMENT, NO_CONNECTION, ALREADY_SHOWING, INTERNAL_ERROR, TIMEOUT }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private static volatile Context appContext;
    private static volatile boolean initialized;
    private static final Set<String> loadedPlacements = new HashSet<>();

    private UnityAds() {}

    public static void initialize(Context context, String gameId, boolean testMode, final IUnityAdsInitializationListener initializationListener) {
        appContext = context.getApplicationContext();
        post(() -> {
            initialized = true;
            if (initializationListener != null) initializationListener.onInitializationComplete();
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        final String failure = loadFailure(appContext);
        final UnityAdsLoadError error = initialized ? UnityAdsLoadError.INTERNAL_ERROR : UnityAdsLoadError.INITIALIZE_FAILED;
        post(() -> {
            if (failure == null) {
                synchronized (loadedPlacements) {
                    loadedPlacements.add(placementId);
                }
                if (listener != null) listener.onUnityAdsAdLoaded(placementId);
            } else if (listener != null) {
                listener.onUnityAdsFailedToLoad(placementId, error, failure);
            }
        });
    }

    public static void show(Activity activity, final String placementId, UnityAdsShowOptions showOptions, final IUnityAdsShowListener showListener) {
        final boolean initializedNow = initialized;
        final boolean ready;
        synchronized (loadedPlacements) {
            ready = loadedPlacements.remove(placementId);
        }
        post(() -> {
            if (showListener == null) return;
            if (!initializedNow) {
                showListener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_INITIALIZED, "Unity Ads is not initialized");
            } else if (!ready) {
                showListener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement " + placementId + " is not ready");
            } else {
                showListener.onUnityAdsShowStart(placementId);
                showListener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Not part of Unity Ads: the load rule above, shared with the banner stand-in
     * (com.unity3d.services.banners.BannerView). Returns the failure message, or null when the load fills.
     */
    public static String loadFailure(Context context) {
        if (!initialized || context == null) return "Unity Ads is not initialized";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return "No network connection";
        }
        return null;
    }
}
