package com.norvetro.app

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.norvetro.app.databinding.ActivityMainBinding
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsShowOptions
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import java.util.concurrent.ConcurrentHashMap

class MainActivity : AppCompatActivity() {

    internal lateinit var binding: ActivityMainBinding

    private var hasPageError = false

    @Volatile
    internal var isCriticalQueueActive = false

    @Volatile
    internal var isExitModalActive = false

    private var isUnityInitialized = false
    private var pendingBannerRunnable: Runnable? = null
    
    // Thread-safe collection of actively requested ad slots
    internal val activeAdSlots = ConcurrentHashMap.newKeySet<String>()

    private val TAG = "MainActivity"

    private val ADMOB_SMALL_BANNER_ID = BuildConfig.ADMOB_BANNER_TOP_BOTTOM
    private val ADMOB_BIG_BANNER_ID = BuildConfig.ADMOB_BANNER_EXIT_MODAL

    private val UNITY_BANNER_PLACEMENT_ID = com.norvetro.app.BuildConfig.UNITY_BANNER_PLACEMENT_ID
    private val UNITY_REWARDED_PLACEMENT_ID = com.norvetro.app.BuildConfig.UNITY_REWARDED_PLACEMENT_ID

    private fun injectGlobalTrackingWatcher(view: WebView?) {
        // Runs once per page. The window flag stops a repeated injection from wrapping
        // history.pushState and replaceState a second time and doubling every sync.
        view?.evaluateJavascript("""
            (function() {
                if (window.__norvetro_spa_watcher_installed) return;
                window.__norvetro_spa_watcher_installed = true;
    
                function getDoctorId() {
                    var m = window.location.href.match(/[?&]id=([^&#]+)/);
                    return m ? decodeURIComponent(m[1]) : "";
                }
    
                function getDoctorName() {
                    var el = document.querySelector("h1, h2, .doctor-name, [data-doctor-name]");
                    if (el && el.innerText) {
                        var t = el.innerText.trim();
                        if (t.length > 0 && t.length < 60) return t;
                    }
                    return "Doctor";
                }
    
                function getOngoingQueueNumber() {
                    var numEl = document.querySelector(".text-4xl, .text-5xl, [data-current-number]");
                    if (numEl && numEl.innerText) {
                        var p = parseInt(numEl.innerText.replace(/[^0-9]/g, ""), 10);
                        if (!isNaN(p)) return p;
                    }
                    return 0;
                }
    
                function isDoctorInClinic() {
                    var text = document.body ? document.body.innerText : "";
                    if (text.indexOf("Doctor is OUT") !== -1 || text.indexOf("Doctor is UNAVAILABLE") !== -1) return false;
                    if (text.indexOf("Doctor is IN") !== -1) return true;
                    return true;
                }
    
                function checkAndSync() {
                    try {
                        var docId = getDoctorId();
                        if (!docId) return;
    
                        var isIn = isDoctorInClinic();
                        if (!isIn) return;
    
                        var saved = localStorage.getItem("patientNumber_" + docId);
                        var myNum = parseInt(saved, 10);
                        if (isNaN(myNum) || myNum < 0) myNum = 0;
    
                        var docName = getDoctorName();
                        var ongoing = getOngoingQueueNumber();
    
                        var trackKey = docId + ":" + myNum;
                        if (myNum > 0 && window.__lastSyncedTrackKey !== trackKey) {
                            window.__lastSyncedTrackKey = trackKey;
                            if (window.AndroidBridge && window.AndroidBridge.startPatientQueueTracking) {
                                window.AndroidBridge.startPatientQueueTracking(docId, docName, String(myNum));
                            }
                        }
                        if (window.AndroidBridge && window.AndroidBridge.updateOngoingQueue) {
                            window.AndroidBridge.updateOngoingQueue(docId, ongoing, isIn);
                        }
                    } catch(e) {}
                }
    
                var origPush = history.pushState;
                history.pushState = function() {
                    origPush.apply(this, arguments);
                    setTimeout(checkAndSync, 200);
                    setTimeout(checkAndSync, 800);
                };
    
                var origReplace = history.replaceState;
                history.replaceState = function() {
                    origReplace.apply(this, arguments);
                    setTimeout(checkAndSync, 200);
                    setTimeout(checkAndSync, 800);
                };
    
                window.addEventListener("popstate", function() {
                    setTimeout(checkAndSync, 200);
                    setTimeout(checkAndSync, 800);
                });
    
                checkAndSync();
            })();
        """.trimIndent(), null)
    }

    private fun injectNotificationPolyfill(view: WebView?) {
        // Page notifications and shares are routed to the native bridge. Permission is always
        // reported as granted, and requireInteraction maps to 'urgent'. Web Share is only replaced
        // when the WebView lacks it.
        view?.evaluateJavascript("""
            (function() {
                window.isNorveTroAndroidApp = true;
                window.__NORVETRO_ANDROID__ = true;
    
                // 1. Permanently hide any APK download buttons inside the native Android app
                try {
                    var styleId = 'norvetro-native-hide-apk';
                    if (!document.getElementById(styleId)) {
                        var style = document.createElement('style');
                        style.id = styleId;
                        style.innerHTML = 'a[href*=".apk"], a[download*=".apk"], a[href*="NorveTro"][href*=".apk"], div:has(> button > a[href*=".apk"]), div:has(> a[href*=".apk"]) { display: none !important; }';
                        (document.head || document.documentElement).appendChild(style);
                    }
                } catch(e) {}
    
                // 2. Notification Polyfill
                try {
                    window.Notification = function(title, options) {
                        if (window.AndroidBridge && window.AndroidBridge.showNotification) {
                            window.AndroidBridge.showNotification(
                                title,
                                (options && options.body) || '',
                                (options && options.requireInteraction) ? 'urgent' : 'normal'
                            );
                        }
                    };
                    window.Notification.permission = 'granted';
                    window.Notification.requestPermission = function(callback) {
                        if (typeof callback === 'function') callback('granted');
                        return Promise.resolve('granted');
                    };
                } catch(e) {}
    
                // 3. Web Share API Polyfill for Android WebView
                try {
                    if (!navigator.share) {
                        navigator.share = function(data) {
                            return new Promise(function(resolve, reject) {
                                try {
                                    var b = window.AndroidBridge || window.Android;
                                    if (b && typeof b.share === 'function') {
                                        var title = (data && data.title) || '';
                                        var text = (data && data.text) || '';
                                        var url = (data && data.url) || '';
                                        b.share(title, text, url);
                                        resolve();
                                    } else {
                                        reject(new Error("Native share unavailable"));
                                    }
                                } catch (err) {
                                    reject(err);
                                }
                            });
                        };
                    }
                    if (!navigator.canShare) {
                        navigator.canShare = function(data) {
                            return true;
                        };
                    }
                } catch(e) {}
            })();
        """.trimIndent(), null)
    }

    /**
     * A null or blank URL counts as root. Trailing slashes are trimmed so "/doctor/" matches
     * "/doctor", and both "" and "/" reduce to the empty path.
     */
    private fun isRootUrl(rawUrl: String?): Boolean {
        if (rawUrl.isNullOrBlank()) return true
        return try {
            val u = Uri.parse(rawUrl)
            val normalizedPath = (u.path ?: "").trimEnd('/')
            normalizedPath == "" ||
                normalizedPath == "/index.html" ||
                normalizedPath == "/patient" ||
                normalizedPath == "/doctor" ||
                normalizedPath == "/doctor/dashboard"
        } catch (e: Exception) {
            // Parsing failed: judge the raw string instead
            val fallback = rawUrl
            fallback.endsWith("/") || fallback.endsWith(".com") || fallback.endsWith(".org") ||
                fallback.contains("/doctor/dashboard")
        }
    }

    /**
     * The Play Store fallback only opens when interactiveFallback is true. Otherwise a failed
     * request stays silent.
     */
    private fun launchInAppReviewRequest(interactiveFallback: Boolean) {
        try {
            val reviewManager = ReviewManagerFactory.create(this)
            val requestTask = reviewManager.requestReviewFlow()
            requestTask.addOnCompleteListener { task ->
                launchInAppReviewFlow(reviewManager, interactiveFallback, task)
            }
        } catch (e: Exception) {
            if (interactiveFallback) openPlayStore()
        }
    }

    private fun launchInAppReviewFlow(
        reviewManager: ReviewManager,
        interactiveFallback: Boolean,
        requestTask: com.google.android.gms.tasks.Task<ReviewInfo>
    ) {
        if (!requestTask.isSuccessful) {
            if (interactiveFallback) openPlayStore()
            return
        }

        val reviewInfo = requestTask.result
        val launchTask = reviewManager.launchReviewFlow(this, reviewInfo)
        // This fires whether or not the user actually left a review, so it only marks that the
        // flow ended.
        launchTask.addOnCompleteListener {
            launchInAppReviewDone()
        }
    }

    private fun launchInAppReviewDone() {
        Log.d(TAG, "In-app review flow completed")
    }

    /**
     * Posts to the UI thread because the AdView is created and added to views there. A null slot
     * always loads, but a named slot is dropped if it left activeAdSlots before this ran.
     */
    internal fun loadAdmobBanner(slot: String?, format: String?, fallbackToUnity: Boolean) {
        runOnUiThread {
            try {
                if (slot != null && !activeAdSlots.contains(slot)) {
                    Log.d("NorveTroAds", "Slot '$slot' is not active. Skipping loadAdmobBanner.")
                    return@runOnUiThread
                }

                val isBigBanner = (format == "mrec") || (slot == "exit_modal_top")
                val isTopBanner = slot != null && slot.endsWith("_top") && slot != "exit_modal_top"
                val isSmallBanner = !isBigBanner

                val metrics = resources.displayMetrics
                val density = metrics.density
                val screenWidthDp = (metrics.widthPixels / density).toInt()
                // Width leaves 16dp of margin and is kept between 320 and 576dp. A 411dp screen
                // gives 395dp, and a 300dp screen gives 284dp, which is raised to 320dp.
                val availableWidthDp = screenWidthDp - 16
                val finalWidthDp = minOf(availableWidthDp, 576).coerceAtLeast(320)

                val unitId = if (isBigBanner) ADMOB_BIG_BANNER_ID else ADMOB_SMALL_BANNER_ID
                val adSize = if (isBigBanner) AdSize.MEDIUM_RECTANGLE else AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, finalWidthDp)

                Log.d("NorveTroAds", "Requesting AdMob banner ($unitId, size=$adSize) for slot: $slot")

                val adView = AdView(this)
                adView.adUnitId = unitId
                adView.setAdSize(adSize)

                adView.adListener = AdmobBannerListener(slot, this, adView, isTopBanner, isSmallBanner, finalWidthDp, density, isBigBanner, adSize, fallbackToUnity, format)

                val adRequest = AdRequest.Builder().build()
                adView.loadAd(adRequest)
            } catch (t: Throwable) {
                Log.e("NorveTroAds", "Error in loadAdmobBanner: ${t.message}")
            }
        }
    }

    /**
     * Each fallback hop passes false, so AdMob to Unity happens at most once and cannot loop. If
     * both fail, the reward is still dispatched so the contact action is never blocked.
     */
    internal fun loadAndShowAdmobRewardedAd(contactId: String?, fallbackToUnity: Boolean) {
        val adUnitId = ADMOB_BIG_BANNER_ID
        val adRequest = AdRequest.Builder().build()

        RewardedAd.load(this, adUnitId, adRequest, object : RewardedAdLoadCallback() {
            override fun onAdLoaded(rewardedAd: RewardedAd) {
                // This callback is the reward grant, not ad dismissal.
                rewardedAd.show(this@MainActivity) {
                    dispatchRewardCompleted(contactId)
                }
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                if (fallbackToUnity) {
                    loadAndShowUnityRewardedAd(contactId, false)
                } else {
                    dispatchRewardCompleted(contactId)
                }
            }
        })
    }

    /**
     * Mirrors the AdMob path. Failure without a fallback still dispatches the reward.
     */
    private fun loadAndShowUnityRewardedAd(contactId: String?, tryAdmobFallback: Boolean = false) {
        val placementId = UNITY_REWARDED_PLACEMENT_ID

        UnityAds.load(placementId, object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(loadedPlacementId: String) {
                UnityAds.show(this@MainActivity, loadedPlacementId, UnityAdsShowOptions(), RewardedShowListener(this@MainActivity, contactId, tryAdmobFallback))
            }

            override fun onUnityAdsFailedToLoad(failedPlacementId: String, error: UnityAds.UnityAdsLoadError, message: String) {
                if (tryAdmobFallback) {
                    loadAndShowAdmobRewardedAd(contactId, false)
                } else {
                    dispatchRewardCompleted(contactId)
                }
            }
        })
    }

    /**
     * The slot is registered as active before any load, because both banner loaders drop slots
     * that are not in activeAdSlots.
     */
    private fun loadNativeBannerOnUiThread(slot: String?, format: String?, network: String?) {
        try {
            Log.d("NorveTroAds", "Requested banner slot: $slot, format: $format, network: $network")
            if (slot != null) {
                activeAdSlots.add(slot)
            }

            val isTopBanner = slot != null && slot.endsWith("_top") && slot != "exit_modal_top"
            // Any slot that is neither a top slot nor the exit modal, including a null slot, is
            // treated as a bottom banner.
            val isBottomBanner = !isTopBanner && slot != "exit_modal_top"
            
            if (isCriticalQueueActive && isBottomBanner) {
                Log.d("NorveTroAds", "Critical queue active. Suppressing bottom banner for slot: $slot")
                binding.bottomAdContainer.removeAllViews()
                binding.bottomAdContainer.visibility = android.view.View.GONE
                return
            }

            // The exit modal clears both edge containers so only the MREC shows. isExitModalActive
            // then blocks standard banners below.
            if (slot == "exit_modal_top") {
                isExitModalActive = true
                binding.bottomAdContainer.removeAllViews()
                binding.bottomAdContainer.visibility = android.view.View.GONE
                binding.topAdContainer.visibility = android.view.View.GONE
                Log.d("NorveTroAds", "Exit modal: Google AdMob MREC Primary with Unity fallback")
                loadAdmobBanner(slot, format, true)
                return
            }

            if (isTopBanner) {
                binding.bottomAdContainer.visibility = android.view.View.GONE
                Log.d("NorveTroAds", "Top banner ($slot): AdMob Primary with Unity fallback")
                loadAdmobBanner(slot, format, true)
            } else {
                binding.topAdContainer.visibility = android.view.View.GONE
                if (!isExitModalActive && !isCriticalQueueActive) {
                    Log.d("NorveTroAds", "Standard banner ($slot): AdMob Primary with Unity fallback")
                    loadAdmobBanner(slot, format, true)
                }
            }
        } catch (e: Exception) {
            Log.e("NorveTroAds", "Error in loadNativeBanner: ${e.message}")
        }
    }

    internal fun loadUnityBanner(slot: String?, format: String?, fallbackToAdmob: Boolean = false) {
        runOnUiThread {
            try {
                if (slot != null && !activeAdSlots.contains(slot)) return@runOnUiThread
                // Defer the request until Unity Ads has finished initializing
                if (!isUnityInitialized && !UnityAds.isInitialized()) {
                    pendingBannerRunnable = Runnable {
                        // The slot is checked again when the deferred request runs, because it may
                        // have been removed while initialization was pending.
                        if (slot == null || activeAdSlots.contains(slot)) {
                            loadUnityBanner(slot, format, fallbackToAdmob)
                        }
                    }
                    return@runOnUiThread
                }
                
                val isBigBanner = (format == "mrec") || (slot == "exit_modal_top")
                val isTopBanner = slot != null && slot.endsWith("_top") && slot != "exit_modal_top"
                val placementId = UNITY_BANNER_PLACEMENT_ID
                // Sizes are in dp: 300x250 for the MREC, 320x50 for the standard strip.
                val bannerSize = if (isBigBanner) UnityBannerSize(300, 250) else UnityBannerSize(320, 50)
                
                Log.d("NorveTroAds", "Requesting Unity banner (placement=$placementId, size=$bannerSize) for slot: $slot")
                val bannerView = BannerView(this, placementId, bannerSize)
                bannerView.listener = UnityBannerListener(slot, this, isTopBanner, isBigBanner, fallbackToAdmob, format)
                bannerView.load()
            } catch (t: Throwable) {
                Log.e("NorveTroAds", "Error loading Unity Ads banner: ${t.message}")
            }
        }
    }

    private fun navigateToIntentDestination(intent: Intent): Boolean {
        val destinationUrl = getDestinationUrl(intent)
        // The isInitialized check avoids touching the lateinit binding before the layout is
        // inflated. Offline or URL-less intents return false so the caller can handle them.
        if (destinationUrl.isNullOrEmpty() || !::binding.isInitialized || !isOnline()) {
            return false
        }

        // The error flag is cleared before loading, so a stale error from the previous page does
        // not keep the online view hidden.
        hasPageError = false
        showOnlineWebView()
        binding.webView.loadUrl(destinationUrl)
        return true
    }
}
