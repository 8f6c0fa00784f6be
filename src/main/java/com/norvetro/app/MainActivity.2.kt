package com.norvetro.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.norvetro.app.cache.WebAssetCacheManager
import com.norvetro.app.databinding.ActivityMainBinding
import com.norvetro.app.utils.FcmManager
import com.norvetro.app.utils.NotificationHelper
import com.norvetro.app.utils.SoundAlertManager
import com.google.android.gms.ads.MobileAds
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import java.util.concurrent.ConcurrentHashMap

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: SharedPreferences

    private val TAG = "MainActivity"

    companion object {
        /**
         * A weak reference lets this static field outlive the activity without keeping it in
         * memory.
         */
        @Volatile
        private var activeInstance: java.lang.ref.WeakReference<MainActivity>? = null
    }

    private var isFirstLoadSuccess = false
    private var hasFallenBackToSecondary = false

    @Volatile
    private var isCriticalQueueActive = false

    private val activeAdSlots = ConcurrentHashMap.newKeySet<String>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val smsVerificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    @Volatile
    private var isExitModalActive = false

    @Volatile
    private var isWebAppReady = false

    private var isSplashDismissed = false

    private val UNITY_GAME_ID = "YOUR_UNITY_GAME_ID"
    private var isUnityInitialized = false
    private var pendingBannerRunnable: Runnable? = null

    private var lastInsets: androidx.core.graphics.Insets? = null

    @Volatile
    private var isMinSplashElapsed = false

    @Volatile
    private var isPageLoaded = false

    private fun initApp(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_NorveTro)
        WindowCompat.setDecorFitsSystemWindows(window, false) // Forces edge-to-edge

        // LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS exists only from API 30.
        if (Build.VERSION.SDK_INT >= 30) { // Build.VERSION_CODES.R
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }

        // React to alarm wakeup extras if applicable
        try {
            val cancelNotifId = intent?.getIntExtra("extra_cancel_notif_id", 0) ?: 0
            val isUrgentAlarm = intent?.getBooleanExtra("IS_URGENT_ALARM", false) ?: false
            
            // A missing extra reads as 0, so only positive notification ids are cancelled. Both
            // extras are removed so that a later pass over the same intent does not wake the
            // screen or stop the alarm again.
            if (isUrgentAlarm || cancelNotifId > 0) {
                intent?.removeExtra("IS_URGENT_ALARM")
                intent?.removeExtra("extra_cancel_notif_id")
                
                wakeScreenForUrgentTurn()
                
                // Stop alarm ringtone
                SoundAlertManager.stopAlarm(this)
                
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                // The fullscreen alarm notification is cancelled on every urgent or notification
                // launch, not only when its own id was passed.
                nm?.cancel(2001) // dismiss fullscreen alarm notification

                if (cancelNotifId > 0 && nm != null) {
                    nm.cancel(cancelNotifId) // dismiss specific clicked notification
                }
            }
        } catch (e: Throwable) {
            Log.w("MainActivity", "Error handling urgent alarm launch extras: ${e.message}")
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Store instance in WeakReference
        activeInstance = java.lang.ref.WeakReference(this)

        try {
            binding.layoutSplashOverlay.footerVersionText.text = "NorveTro v0.1.01"
        } catch (e: Throwable) {
        }

        prefs = getSharedPreferences("norvetro_prefs", Context.MODE_PRIVATE)

        // 1. RESET REDUNDANT/CONFLICTING SESSION-PERMISSION PROMPT FLAG
        prefs.edit().remove("session_permissions_prompted").apply()

        // 2. SELF-HEAL VERSION: Cleanup Cloudflare Worker URLs from custom_app_url if accidentally set
        val savedCustomUrl = prefs.getString("custom_app_url", null)
        // An empty or workers.dev custom URL is removed, so later lookups fall back to the default
        // URL.
        if (savedCustomUrl != null && (savedCustomUrl.contains("workers.dev") || savedCustomUrl.isEmpty())) {
            prefs.edit().remove("custom_app_url").apply()
        }

        // 3. SELF-HEAL VERSION: Migrate and redirect legacy cached CF-worker/old app paths to new production link
        val savedLastUrl = prefs.getString("last_visited_doctor_url", null)
        // && binds tighter than ||, so this matches an old portal host that is not already the app
        // host, or any workers.dev URL. The replacements only rewrite the two https prefixes. Any
        // other URL is written back unchanged.
        if (savedLastUrl != null && (savedLastUrl.contains("queue-portal.example") && !savedLastUrl.contains("app.queue-portal.example") || savedLastUrl.contains("workers.dev"))) {
            val newUrl = savedLastUrl
                .replace("https://queue-portal.example", "https://app.queue-portal.example")
                .replace("https://queue-worker.example", "https://app.queue-portal.example")
            prefs.edit().putString("last_visited_doctor_url", newUrl).apply()
        }

        try {
            NotificationHelper.createNotificationChannels(this)
        } catch (e: Throwable) {
            Log.w(TAG, "createNotificationChannels caught: ${e.message}")
        }

        // Apply the initial theme
        val isSystemDark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val hasManualTheme = prefs.getBoolean("has_manual_theme", false)
        // A manual theme choice overrides the system night mode, and the stored value defaults to
        // light.
        val shouldBeDark = if (hasManualTheme) {
            prefs.getBoolean("manual_theme_is_dark", false)
        } else {
            isSystemDark
        }
        updateThemeMode(shouldBeDark)

        // Adjust SwipeRefreshLayout and TopAdContainer margins to the window insets
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, windowInsets ->
            try {
                val systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
                lastInsets = systemInsets
                
                // Keyboard height, falling back to the bottom system inset
                val imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
                // The IME inset already spans the navigation bar area. Its bottom therefore
                // replaces the system bottom inset instead of being added to it.
                val bottomMarginPx = if (imeInsets.bottom > 0) {
                    imeInsets.bottom
                } else {
                    systemInsets.bottom
                }
                
                val swipeParams = binding.swipeRefreshLayout.layoutParams as? ViewGroup.MarginLayoutParams
                if (swipeParams != null) {
                    swipeParams.topMargin = 0 // TopAdContainer handles the top offset & insets
                    swipeParams.bottomMargin = bottomMarginPx
                    swipeParams.leftMargin = systemInsets.left
                    swipeParams.rightMargin = systemInsets.right
                    binding.swipeRefreshLayout.layoutParams = swipeParams
                }

                val adParams = binding.topAdContainer.layoutParams as? ViewGroup.MarginLayoutParams
                if (adParams != null) {
                    val density = resources.displayMetrics.density
                    val topInsetDp = if (density > 0f) {
                        // The top inset is converted to dp, with a floor of 24 dp, and then 44 dp
                        // is added. For example, 96 px at density 2.75 rounds to 35 dp. The target
                        // is then 79 dp, giving a margin of 217 px.
                        Math.round(systemInsets.top / density).coerceAtLeast(24)
                    } else {
                        34 // Safe fallback
                    }
                    val targetTopDp = 44 + topInsetDp
                    val marginPx = (targetTopDp * density).toInt()
                    
                    adParams.topMargin = marginPx
                    adParams.leftMargin = systemInsets.left
                    adParams.rightMargin = systemInsets.right
                    binding.topAdContainer.layoutParams = adParams
                }

                // Forward soft keyboard visibility to the WebView
                val isKeyboardOpen = windowInsets.isVisible(WindowInsetsCompat.Type.ime())
                if (::binding.isInitialized) {
                    binding.webView.evaluateJavascript(
                        "try { window.dispatchEvent(new CustomEvent('norvetro_keyboard_state', { detail: { open: $isKeyboardOpen } })); } catch(e) {}",
                        null
                    )
                }

                // Pass the system insets on to the WebView
                applyWindowInsetsToWebView(systemInsets)
            } catch (_: Throwable) {}
            // The insets are returned unconsumed, so child views still receive them.
            windowInsets
        }

        try {
            setupWebView()
        } catch (e: Throwable) {
            Log.e(TAG, "setupWebView failed", e)
        }

        try {
            setupSwipeRefresh()
        } catch (e: Throwable) {
            Log.e(TAG, "setupSwipeRefresh failed", e)
        }

        try {
            setupBackNavigation()
        } catch (e: Throwable) {
            Log.e(TAG, "setupBackNavigation failed", e)
        }

        // Setup Network Observer
        try {
            setupNetworkMonitoring()
        } catch (e: Throwable) {
            Log.e(TAG, "setupNetworkMonitoring failed", e)
        }

        // Register FCM Push Alert listeners
        try {
            FcmManager.initialize(this)
        } catch (e: Throwable) {
            Log.e(TAG, "FcmManager init failed", e)
        }

        // Start splash overlay animations
        try {
            startSplashOverlayAnimations()
        } catch (e: Throwable) {
            Log.e(TAG, "startSplashOverlayAnimations failed", e)
        }

        // Initialize AdMob SDK with an initialization listener
        try {
            MobileAds.initialize(this) { }
        } catch (e: Throwable) {
            Log.w(TAG, "AdMob initialization caught: ${e.message}")
        }

        // Initialize Unity Ads SDK
        try {
            UnityAds.initialize(applicationContext, UNITY_GAME_ID, false, object : IUnityAdsInitializationListener {
                override fun onInitializationComplete() {
                    // These callbacks may arrive off the main thread. pendingBannerRunnable is
                    // read and cleared only inside runOnUiThread, so a queued banner runs at most
                    // once. On failure it is dropped.
                    isUnityInitialized = true
                    Log.d(TAG, "Unity Ads initialized successfully (Game ID: $UNITY_GAME_ID)")
                    // Execute any pending banner load
                    runOnUiThread {
                        pendingBannerRunnable?.run()
                        pendingBannerRunnable = null
                    }
                }
                override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?) {
                    isUnityInitialized = false
                    Log.w(TAG, "Unity Ads init failed: $message (code: $error)")
                    runOnUiThread {
                        pendingBannerRunnable = null
                    }
                }
            })
        } catch (e: Throwable) {
            Log.w(TAG, "Unity Ads initialization caught: ${e.message}")
        }

        // Register BroadcastReceiver for the Google SMS Retriever API
        try {
            val filter = IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
            // SMS_RETRIEVED is sent by Google Play services from another process, so the receiver
            // must be exported to receive it.
            ContextCompat.registerReceiver(this, smsVerificationReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
        } catch (e: Throwable) {
            Log.w(TAG, "SMS Retriever registration caught: ${e.message}")
        }

        // Clear the WebView HTTP cache when the app version changes
        var currentVersionCode = 53
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            currentVersionCode = if (Build.VERSION.SDK_INT >= 28) {
                pInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode
            }
        } catch (e: Exception) {}
        try {
            // A default of -1 never equals a real version code, so the first launch always clears
            // both caches once.
            val lastVersionCode = prefs.getInt("last_cached_version_code", -1)
            if (lastVersionCode != currentVersionCode) {
                prefs.edit().putInt("last_cached_version_code", currentVersionCode).apply()
                binding.webView.clearCache(true)
                com.norvetro.app.cache.WebAssetCacheManager.clearAllCaches(this)
            }
        } catch (e: Throwable) {}

        // Background check of manifest and preload web updates
        try {
            // The update callback is not assumed to run on the main thread. WebView methods must
            // be called on the UI thread.
            com.norvetro.app.cache.WebAssetCacheManager.checkWebUpdatesAsync(this, getActiveBaseAppUrl()) {
                // Invalidate stale dynamic/HTML resources by flushing the WebView memory and disk cache
                runOnUiThread {
                    binding.webView.clearCache(true)
                }
            }
        } catch (e: Throwable) {}

        // Initialize Google Play In-App Updates
        try {
            initPlayStoreInAppUpdates()
        } catch (e: Throwable) {}

        // Setup Offline/Retry screen click binding
        binding.btnRetry.setOnClickListener {
            if (isOnline()) {
                // Clearing the fallback flag makes the retry start from the primary URL again.
                hasFallenBackToSecondary = false
                showOnlineWebView()
                loadCurrentAppUrl()
            } else {
                showCleanOfflineView()
                Toast.makeText(this, "Still offline. Please check your connection.", Toast.LENGTH_SHORT).show()
            }
        }

        // restoreState returns null when the bundle holds no WebView state, so this branch runs
        // only when there is history to restore. The page is then treated as loaded and ready, and
        // the splash timers and the initial URL load are skipped.
        if (savedInstanceState != null && binding.webView.restoreState(savedInstanceState) != null) {
            isFirstLoadSuccess = true
            isWebAppReady = true
            isPageLoaded = true
            showOnlineWebView()
            mainHandler.postDelayed({ dismissSplashOverlay() }, 300L)
        } else {
            if (!isOnline()) {
                showCleanOfflineView()
            } else {
                // Dismiss the splash once the minimum time has passed and the page is ready, at the latest after 3.5 seconds
                mainHandler.postDelayed({
                    isMinSplashElapsed = true
                    if (isWebAppReady || isPageLoaded) {
                        if (!isSplashDismissed) {
                            dismissSplashOverlay()
                        }
                    }
                }, 2000L)

                mainHandler.postDelayed({
                    dismissSplashOverlay()
                }, 3500L)

                // The default app URL loads only when the launch intent names no destination to
                // open.
                if (!navigateToIntentDestination(intent)) {
                    loadCurrentAppUrl()
                }
            }
        }
    }

    // Removes native ad banners for a slot (or all slots) and notifies the web app
    fun hideNativeBanner(slotId: String?) {
        // All view changes and pendingBannerRunnable updates run on the UI thread, whatever thread
        // calls this.
        runOnUiThread {
            try {
                // A null slotId hides every slot and also drops any banner still waiting for Unity
                // initialization.
                if (slotId != null) {
                    activeAdSlots.remove(slotId)
                } else {
                    activeAdSlots.clear()
                    pendingBannerRunnable = null
                }
                // Slots ending in "_top" use the top container, except exit_modal_top, which uses
                // the exit container.
                val isTopSlot = slotId != null && slotId.endsWith("_top") && slotId != "exit_modal_top"

                if (slotId == null || slotId == "exit_modal_top") {
                    isExitModalActive = false
                    binding.exitAdContainer.removeAllViews()
                    binding.exitAdContainer.visibility = View.GONE
                    // Show the bottom banner again if a bottom slot is still active
                    if (!isExitModalActive && !isCriticalQueueActive) {
                        if (binding.bottomAdContainer.childCount > 0 && (activeAdSlots.contains("home_bottom")
                                    || activeAdSlots.contains("doctor_bottom")
                                    || activeAdSlots.contains("settings_bottom")
                                    || activeAdSlots.contains("feedback_bottom"))
                        ) {
                            binding.bottomAdContainer.visibility = View.VISIBLE
                        }
                    }
                }

                if (slotId == null || isTopSlot) {
                    binding.topAdContainer.removeAllViews()
                    binding.topAdContainer.visibility = View.GONE
                }

                // This reads as null, or (not the exit slot and not a top slot). Every non-top
                // slot therefore clears the shared bottom container.
                if (slotId == null || slotId != "exit_modal_top" && !isTopSlot) {
                    binding.bottomAdContainer.removeAllViews()
                    binding.bottomAdContainer.visibility = View.GONE
                }

                // A null slotId is interpolated as the text null, so the web app receives the
                // string 'null' rather than a JavaScript null.
                binding.webView.evaluateJavascript(
                    "try { window.dispatchEvent(new CustomEvent('norvetro_native_ad_hidden', { detail: { slotId: '$slotId' } })); } catch(e) {}",
                    null
                )
            } catch (e: Exception) {
                Log.e("NorveTroAds", "Error in hideNativeBanner: ${e.message}")
            }
        }
    }
}
