package com.norvetro.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.norvetro.app.cache.WebAssetCacheManager
import com.norvetro.app.databinding.ActivityMainBinding
import com.norvetro.app.utils.NotificationHelper
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var TAG: String

    // UI Views
    internal lateinit var binding: ActivityMainBinding
    private lateinit var prefs: SharedPreferences
    internal lateinit var activeAdSlots: ConcurrentHashMap.KeySetView<String, Boolean>
    @Volatile internal var isCriticalQueueActive = false

    // Internal UI state variables
    private var hasPageError = false
    private var isFirstLoadSuccess = false

    internal lateinit var mainHandler: Handler
    private var bannerHideRunnable: Runnable? = null

    // System services
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Permission sequence tracking
    private var currentPermissionStep = 0
    private var isPermissionSequenceActive = false

    // Window focus retry counter for the permission sequence
    private var windowFocusRetryCount = 0

    // Splash synchronization flags
    @Volatile private var isMinSplashElapsed = false
    private var isSplashDismissed = false

    // ════════════════════════════════════════════════════════
    //  TRANSITION: PERMISSION FLOW CALLBACKS
    // ════════════════════════════════════════════════════════

    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            val trackPrefs = getSharedPreferences("norvetro_patient_tracking", Context.MODE_PRIVATE)
            val isTracking = trackPrefs.getBoolean("is_tracking", false)
            val savedDate = trackPrefs.getString("tracking_date", null)
            val todayStr = NotificationHelper.getTodayDateString()
            // A missing date counts as the same day, so tracking saved without a date still
            // restores the sticky notification.
            val isSameDay = savedDate == null || savedDate == todayStr

            val savedDocId = trackPrefs.getString("doctor_id", null)
            val savedDocName = trackPrefs.getString("doctor_name", "Doctor") ?: "Doctor"
            val pNum = trackPrefs.getInt("patient_number", 0)

            // The sticky notification is shown only for an active same-day tracking with a doctor
            // id and a positive number. A stale day dismisses it, and any other mismatch on the
            // same day leaves it untouched.
            if (isTracking && isSameDay && !savedDocId.isNullOrEmpty() && pNum > 0) {
                NotificationHelper.showStickyQueueNotification(applicationContext, savedDocId, savedDocName, pNum)
            } else if (!isSameDay) {
                NotificationHelper.dismissStickyQueueNotification(applicationContext)
            }

            val prefsSharedForDoc = getSharedPreferences("norvetro_prefs", Context.MODE_PRIVATE)
            val currentRole = prefsSharedForDoc.getString("saved_user_role", "")?.trim()?.lowercase() ?: ""
            val isOnlineSaved = trackPrefs.getBoolean("doctor_is_online", false)
            if (isOnlineSaved && currentRole == "doctor") {
                val savedOnlineName = trackPrefs.getString("doctor_online_name", "Doctor")
                val savedOnlineAddr = trackPrefs.getString("doctor_online_address", "")
                val savedOnlineNum = trackPrefs.getInt("doctor_online_number", 0)
                NotificationHelper.showDoctorOnlineStickyNotification(
                    applicationContext, savedOnlineName, savedOnlineAddr, savedOnlineNum
                )
            } else if (!isOnlineSaved || (currentRole.isNotBlank() && currentRole != "doctor")) {
                NotificationHelper.dismissDoctorOnlineStickyNotification(applicationContext)
            }
        }

        // Advance the sequence to the next step
        if (isPermissionSequenceActive) {
            // The sequence advances after 400 ms whether or not the permission was granted.
            mainHandler.postDelayed({
                advancePermissionSequence()
            }, 400)
        }
    }

    // ════════════════════════════════════════════════════════
    //  NETWORK & APP UPDATE LOGIC
    // ════════════════════════════════════════════════════════

    private fun setupNetworkMonitoring() {
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Network callbacks are not delivered on the main thread, so view updates are
                // posted to it.
                runOnUiThread { onNetworkStatusChanged(true) }
            }

            override fun onLost(network: Network) {
                runOnUiThread { onNetworkStatusChanged(false) }
            }
        }

        try {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            connectivityManager?.registerNetworkCallback(request, networkCallback!!)
        } catch (e: Throwable) {
            Log.w(TAG, "Network callback registration failed: ${e.message}")
        }

        // This is checked directly because no onLost arrives when there is no network at start, so
        // an offline launch would otherwise show nothing.
        if (!isOnline()) {
            showCleanOfflineView()
        }
    }

    private fun onNetworkStatusChanged(isOnline: Boolean) {
        // Cancels a pending banner hide so it cannot hide a banner shown by this newer status
        // change.
        bannerHideRunnable?.let { mainHandler.removeCallbacks(it) }
        if (isOnline) {
            // 1. Dynamically check for and fetch web updates in the background!
            try {
                WebAssetCacheManager.checkWebUpdatesAsync(this, getActiveBaseAppUrl()) {
                    // Clear WebView cache so newly downloaded web files are loaded immediately!
                    runOnUiThread {
                        binding.webView.clearCache(true)
                    }
                }
            } catch (e: Throwable) {
            }

            // 2. Dynamically request/verify Play Store App Updates on network recovery!
            try {
                checkPlayStoreInAppUpdate()
            } catch (e: Throwable) {
            }

            // Only runs when an offline banner or view is showing. Going online with neither
            // visible just triggers the update checks.
            if (binding.layoutNetworkBanner.visibility == View.VISIBLE || binding.layoutOffline.visibility == View.VISIBLE) {
                binding.layoutNetworkBanner.setBackgroundColor(ContextCompat.getColor(this, R.color.banner_online))
                binding.tvNetworkBanner.text = getString(R.string.online_banner_text)
                binding.ivNetworkStatus.setImageResource(android.R.drawable.stat_sys_upload_done)
                showOnlineWebView()

                // Reloads only if the first load never succeeded or the page reported an error.
                // Otherwise the loaded page is kept.
                if (!isFirstLoadSuccess || hasPageError) {
                    loadCurrentAppUrl()
                }

                bannerHideRunnable = Runnable {
                    binding.layoutNetworkBanner.visibility = View.GONE
                }
                // The runnable is kept so the next status change can cancel it before the 2500 ms
                // hide runs.
                mainHandler.postDelayed(bannerHideRunnable!!, 2500)
            }
        } else {
            showOfflineBanner()
            // Once a page has loaded, going offline shows only the banner and keeps the page
            // visible.
            if (!isFirstLoadSuccess) {
                showCleanOfflineView()
            }
        }
    }

    private fun onWebAppReady() {
        runOnUiThread {
            // Nothing happens until the minimum splash time has elapsed, and a second call after
            // dismissal does nothing.
            if (isMinSplashElapsed && !isSplashDismissed) {
                dismissSplashOverlay()
            }
        }
    }

    private fun openPlayStore() {
        runOnUiThread {
            try {
                val packageName = packageName
                try {
                    // Tries the market URI in the Play Store app first, then the https page in the
                    // Play Store app, then any handler for the https link. A toast is shown if all
                    // three fail.
                    val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                    marketIntent.setPackage("com.android.vending")
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    startActivity(marketIntent)
                } catch (e: Exception) {
                    val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                    webIntent.setPackage("com.android.vending")
                    webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        startActivity(webIntent)
                    } catch (e2: Exception) {
                        webIntent.setPackage(null)
                        startActivity(webIntent)
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(this, "Unable to open Google Play Store", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ════════════════════════════════════════════════════════
    //  GOOGLE PHONE NUMBER HINT CALLBACKS
    // ════════════════════════════════════════════════════════

    private val phoneNumberHintLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            try {
                val phoneNumberFromApi = Identity.getSignInClient(this)
                    .getPhoneNumberFromIntent(result.data!!)

                // Clean and format phone number (keep last 10 digits)
                val onlyDigits = phoneNumberFromApi.replace(Regex("[^0-9]"), "")
                // Keeps the last 10 digits, so "+91 98765 43210" becomes "919876543210" and then
                // "9876543210". Shorter numbers stay short and are dropped below.
                val cleanPhone = if (onlyDigits.length >= 10) onlyDigits.takeLast(10) else onlyDigits

                if (cleanPhone.length == 10) {
                    // The hint can return before the layout is bound, and in that case the number
                    // is discarded.
                    if (::binding.isInitialized) {
                        // quote() produces a quoted, escaped JS string literal, so the digits
                        // cannot break out of the script.
                        val safePhoneJson = JSONObject.quote(cleanPhone)
                        val js = "window.dispatchEvent(new CustomEvent('norvetro_phone_hint', { detail: { phone: $safePhoneJson } }));"
                        binding.webView.evaluateJavascript(js, null)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Phone Number Hint cancelled or failed: ${e.message}")
            }
        }
    }

    internal fun requestPhoneNumberHint() {
        try {
            val request = GetPhoneNumberHintIntentRequest.builder().build()
            Identity.getSignInClient(this)
                .getPhoneNumberHintIntent(request)
                .addOnSuccessListener { pendingIntent ->
                    val senderRequest = IntentSenderRequest.Builder(pendingIntent).build()
                    phoneNumberHintLauncher.launch(senderRequest)
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "Phone Number Hint unavailable on device: ${e.message}")
                }
        } catch (e: Exception) {
            if (BuildConfig.DEBUG) Log.e(TAG, "Could not trigger Phone Number Hint: ${e.message}")
        }
    }

    // ════════════════════════════════════════════════════════
    //  UNIFIED PERMISSION PROMPTING SEQUENCE
    // ════════════════════════════════════════════════════════

    fun promptAllPermissions(force: Boolean = false) {
        runOnUiThread {
            // 1. Don't restart a running sequence unless forced
            if (isPermissionSequenceActive && !force) return@runOnUiThread

            // 2. Fast-fail: If all permissions ALREADY granted, skip everything instantly!
            val needsNotification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
            // If the power service is unavailable, the battery step counts as not needed.
            val needsBattery = powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)

            // If both have already been granted, don't trigger prompts at all
            if (!needsNotification && !needsBattery) {
                return@runOnUiThread
            }

            // 3. Session check: prompt at most once per session.
            // A forced prompt bypasses this check.
            if (!force) {
                // Once the flag is set, only a forced call prompts again.
                if (prefs.getBoolean("session_permissions_prompted", false)) {
                    return@runOnUiThread
                }
            }

            // Mark session as prompted immediately
            prefs.edit().putBoolean("session_permissions_prompted", true).apply()

            isPermissionSequenceActive = true
            // Each new sequence starts from the first step, with the focus retry budget reset.
            currentPermissionStep = 0
            windowFocusRetryCount = 0

            advancePermissionSequence()
        }
    }

    private fun reloadWebView() {
        runOnUiThread {
            if (::binding.isInitialized) {
                binding.webView.reload()
            }
        }
    }

    fun setActiveQueueAdSuppressed(suppressed: Boolean) {
        runOnUiThread {
            // Kept volatile because it is written here on the UI thread and may be read from other
            // threads.
            isCriticalQueueActive = suppressed
            Log.d("NorveTroAds", "setActiveQueueAdSuppressed updated to: $suppressed")
            if (suppressed) {
                // Hide the bottom ad and release its slots while a queue is active
                binding.bottomAdContainer.removeAllViews()
                binding.bottomAdContainer.visibility = View.GONE
                // These slot keys are cleared so the bottom slots no longer count as active while
                // ads are suppressed.
                activeAdSlots.remove("home_bottom")
                activeAdSlots.remove("doctor_bottom")
                activeAdSlots.remove("settings_bottom")
                activeAdSlots.remove("feedback_bottom")
            }
        }
    }

    // ════════════════════════════════════════════════════════
    //  WEBVIEW INTERCEPTS & SETUP
    // ════════════════════════════════════════════════════════

    private fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val trackingPrefs = getSharedPreferences("norvetro_patient_tracking", Context.MODE_PRIVATE)
                val activeTrackings = trackingPrefs.getBoolean("is_tracking", false)
                val currentTrackingPatinetNumber = trackingPrefs.getInt("patient_number", 0)

                // Get URL before evaluating JS
                val preJsUrl = binding.webView.url ?: ""

                // Let the web page handle the back press first
                val handledJs = "(function() { if (typeof window !== 'undefined' && typeof window.__norvetroHandleBackPressed === 'function') { return String(window.__norvetroHandleBackPressed()); } return 'UNHANDLED'; })()"
                binding.webView.evaluateJavascript(handledJs) { result ->
                    val cleanResult = result?.replace("\"", "")?.trim() ?: "UNHANDLED"
                    
                    if (cleanResult == "HANDLED" || cleanResult == "true") {
                        // Handled by the page. Do nothing.
                        return@evaluateJavascript
                    } else if (cleanResult == "NAVIGATE_BACK") {
                        // Navigation handled by the page. Do nothing.
                        return@evaluateJavascript
                    } else if (cleanResult == "ROOT_EXIT") {
                        // At the root: minimize while tracking, otherwise prompt to close
                        if (activeTrackings && currentTrackingPatinetNumber > 0) {
                            try {
                                Toast.makeText(applicationContext, "NorveTro is monitoring your turn in the background", Toast.LENGTH_SHORT).show()
                            } catch (e: Exception) {}
                            moveTaskToBack(true)
                        } else {
                            handleExitPromptOrFinish()
                        }
                        return@evaluateJavascript
                    }

                    // ── Fallback to URL-based routing ──
                    val currentUrl = preJsUrl
                    var path = ""
                    try {
                        // If parsing fails, path stays empty and falls through to the history or
                        // exit branch.
                        path = Uri.parse(currentUrl).path ?: ""
                        // The trailing slash is trimmed so "/doctor/login/" matches
                        // "/doctor/login".
                        path = path.trimEnd('/')
                    } catch (e: Exception) {}

                    // Every patient sub-page goes straight to "/patient" rather than back through
                    // history, and the saved doctor URL is forgotten.
                    if (path.startsWith("/patient/") || path == "/patient/doctor" || currentUrl.contains("/patient/doctor")) {
                        // On patient sub-pages: Always route back to Patient Home ("/patient")!
                        val base = getActiveBaseAppUrl().trimEnd('/')
                        binding.webView.loadUrl("$base/patient")
                        prefs.edit().remove("last_visited_doctor_url").apply()
                        return@evaluateJavascript
                    } else if (path == "/doctor/login" || path == "/doctor/register") {
                        // On doctor login or register pages: route back to "/doctor"
                        val base = getActiveBaseAppUrl().trimEnd('/')
                        binding.webView.loadUrl("$base/doctor")
                        return@evaluateJavascript
                    } else if (path.startsWith("/doctor/") && path != "/doctor/dashboard") {
                        // On other doctor pages: route to the dashboard, or to "/doctor" without a saved doctor id
                        val base = getActiveBaseAppUrl().trimEnd('/')
                        val docId = prefs.getString("doctor_id", null)
                        // A missing or empty saved doctor id sends the user to "/doctor" instead
                        // of the dashboard.
                        if (!docId.isNullOrEmpty()) {
                            binding.webView.loadUrl("$base/doctor/dashboard")
                        } else {
                            binding.webView.loadUrl("$base/doctor")
                        }
                        return@evaluateJavascript
                    } else {
                        // On root paths: minimize or prompt to exit; elsewhere go back in history
                        if (isRootUrl(currentUrl)) {
                            if (activeTrackings && currentTrackingPatinetNumber > 0) {
                                try {
                                    Toast.makeText(applicationContext, "NorveTro is monitoring your turn in the background", Toast.LENGTH_SHORT).show()
                                } catch (e: Exception) {}
                                moveTaskToBack(true)
                            } else {
                                handleExitPromptOrFinish()
                            }
                        } else {
                            // When there is no history left, this falls back to the same
                            // minimize-or-exit rule as the root.
                            if (binding.webView.canGoBack()) {
                                binding.webView.goBack()
                            } else {
                                if (activeTrackings && currentTrackingPatinetNumber > 0) {
                                    try {
                                        Toast.makeText(applicationContext, "NorveTro is monitoring your turn in the background", Toast.LENGTH_SHORT).show()
                                    } catch (e: Exception) {}
                                    moveTaskToBack(true)
                                } else {
                                    handleExitPromptOrFinish()
                                }
                            }
                        }
                        return@evaluateJavascript
                    }
                }
            }
        })
    }
}
