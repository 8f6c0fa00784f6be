package com.norvetro.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.norvetro.app.cache.WebAssetCacheManager
import com.norvetro.app.databinding.ActivityMainBinding
import java.lang.ref.WeakReference

class MainActivity : AppCompatActivity() {

    private val TAG = "MainActivity"

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: SharedPreferences
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var hasPageError = false

    @Volatile
    private var isWebAppReady = false

    @Volatile
    var isPlayStoreUpdateAvailable = false
        private set

    /**
     * Checks if the URL belongs to one of the verified payment gateways.
     */
    fun isVerifiedPaymentUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return runCatching {
            val lower = url.lowercase()
            val uri = Uri.parse(lower)
            val host = uri.host ?: return false
            // Matching is by exact host or a dot-prefixed suffix, so "evilpayu.in" does not match.
            // Any parse failure yields false.
            host == "payu.in" || host.endsWith(".payu.in") ||
            host == "payumoney.com" || host.endsWith(".payumoney.com") ||
            host == "citruspay.com" || host.endsWith(".citruspay.com") ||
            host == "billdesk.com" || host.endsWith(".billdesk.com") ||
            host == "razorpay.com" || host.endsWith(".razorpay.com") ||
            host == "cashfree.com" || host.endsWith(".cashfree.com")
        }.getOrDefault(false)
    }

    /**
     * Checks if a URL belongs to the app's own domains (or is a relative path).
     */
    fun isNorveTroInternalUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val trimmed = url.lowercase().trim()

        // relative paths are always internal
        if (trimmed.startsWith("/") || trimmed.startsWith("./") || trimmed.startsWith("#") || trimmed.startsWith("javascript:")) {
            return true
        }

        return runCatching {
            val uri = Uri.parse(trimmed)
            val host = uri.host ?: return false
            host == "app.medqueue.example" ||
                    host == "medqueue.example" ||
                    host.endsWith(".medqueue.example") ||
                    host == "medqueue-web.example" ||
                    host == "medqueue-worker.example" ||
                    host == "localhost" ||
                    host == "127.0.0.1" ||
                    host == "10.0.2.2"
        }.getOrDefault(false)
    }

    /**
     * Real-time network connectivity verification to power offline views.
     */
    fun isOnline(): Boolean {
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val activeNetwork = connMgr.activeNetwork ?: return false
        val caps = connMgr.getNetworkCapabilities(activeNetwork) ?: return false
        // Only NET_CAPABILITY_INTERNET is checked, not whether the network is validated.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun onWebAppReady() {
        isWebAppReady = true
        // A saved manual theme always overrides the system night mode.
        val hasManual = prefs.getBoolean("has_manual_theme", false)
        val isNight = if (hasManual) {
            prefs.getBoolean("manual_theme_is_dark", false)
        } else {
            resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES
        }
        updateThemeMode(isNight)
        
        // Without a manual choice, push the system theme to the web app.
        if (!hasManual) {
            syncWebViewTheme(isNight)
        }
        // The visibility change goes through runOnUiThread so this method can be called from any
        // thread.
        runOnUiThread {
            if (::binding.isInitialized) {
                binding.webView.visibility = View.VISIBLE
            }
        }
    }

    fun launchInAppReview(showPrompt: Boolean) {

        runOnUiThread {
            launchInAppReviewLambda61(this, showPrompt)
        }
    }

    fun loadNativeBanner(bannerKey: String?, bannerTitle: String?, bannerText: String?) {

        runOnUiThread {
            loadNativeBannerLambda63(bannerKey, bannerTitle, bannerText, this)
        }
    }

    /**
     * Loads the start page: the tracked doctor's queue while tracking, the doctor dashboard
     * for a signed-in doctor, otherwise the active base URL.
     */
    fun loadCurrentAppUrl() {
        if (!isOnline()) {
            showCleanOfflineView()
            return
        }
        var targetUrl = activeBaseAppUrl
        val baseUrl = targetUrl.trimEnd('/')
        val trackingPrefs = getSharedPreferences("norvetro_patient_tracking", Context.MODE_PRIVATE)
        val isTracking = trackingPrefs.getBoolean("is_tracking", false)
        val trackedDoctorId = trackingPrefs.getString("doctor_id", null)
        val patientNum = trackingPrefs.getInt("patient_number", 0)
        val savedRole = prefs.getString("saved_user_role", null)
        val doctorId = prefs.getString("doctor_id", null)
        if (isTracking && !trackedDoctorId.isNullOrEmpty() && patientNum > 0) {
            targetUrl = "$baseUrl/patient/doctor?id=$trackedDoctorId"
        } else if (savedRole == "doctor" && !doctorId.isNullOrEmpty()) {
            targetUrl = "$baseUrl/doctor/dashboard"
        }
        // Cleared before every load so an error from an earlier page does not carry over.
        hasPageError = false
        binding.webView.loadUrl(targetUrl)
    }

    /**
     * Maps a Uri or string (app-scheme deep link, relative path or app-domain URL) onto
     * the active base URL. Foreign URLs are returned unchanged.
     */
    fun normalizeToActiveAppUrl(target: Any?): String? {
        // Returns null for null, blank, unparseable or non-Uri/non-String input.
        if (target == null) return null
        val uri: Uri = when (target) {
            is Uri -> target
            is String -> {
                val trimmed = target.trim()
                if (trimmed.isEmpty()) return null
                try {
                    Uri.parse(trimmed)
                } catch (_: Throwable) {
                    return null
                }
            }
            else -> return null
        }
        val baseUrl = activeBaseAppUrl.trimEnd('/')
        val activeHost = Uri.parse(baseUrl).host?.lowercase() ?: "app.medqueue.example"
        val scheme = uri.scheme?.lowercase()

        if (scheme == "norvetro") {
            val linkHost = uri.host ?: ""
            val path = uri.path ?: ""
            val query = uri.query?.let { "?$it" } ?: ""
            val fragment = uri.fragment?.let { "#$it" } ?: ""
            return if (linkHost == "doctor" || path.contains("doctor")) {
                "$baseUrl/patient/doctor$query$fragment"
            } else if (linkHost.isNotEmpty() && !linkHost.startsWith("/")) {
                "$baseUrl/$linkHost$path$query$fragment"
            } else {
                "$baseUrl$path$query$fragment"
            }
        }

        val host = uri.host?.lowercase()
        // With no host the raw text is treated as a path under the base: "patient/doctor?id=3"
        // becomes <base>/patient/doctor?id=3.
        if (host == null) {
            val raw = target.toString().trim()
            return baseUrl + if (raw.startsWith("/")) raw else "/$raw"
        }
        if (host != activeHost &&
            host != "medqueue.example" &&
            host != "app.medqueue.example" &&
            host != "medqueue-web.example" &&
            host != "medqueue-worker.example" &&
            !host.endsWith(".medqueue.example")
        ) {
            return uri.toString()
        }
        val encodedPath = uri.encodedPath?.let { if (it.startsWith("/")) it else "/$it" } ?: ""
        val encodedQuery = uri.encodedQuery?.let { "?$it" } ?: ""
        val encodedFragment = uri.encodedFragment?.let { "#$it" } ?: ""
        return baseUrl + encodedPath + encodedQuery + encodedFragment
    }

    /**
     * Called when system configuration changes (e.g., dark mode toggled from system settings).
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        // With a manual theme, system changes are ignored here.
        if (!prefs.getBoolean("has_manual_theme", false)) {
            val isDark = (newConfig.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES
            updateThemeMode(isDark)
            syncWebViewTheme(isDark)
        }
    }

    /**
     * Primary bootstrap method initializing the app elements.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            initApp(savedInstanceState)
        } catch (e: Throwable) {
            // Any Throwable from initApp ends here instead of crashing. The trace is saved first
            // so it survives even if CrashActivity cannot start. Each step has its own try, so one
            // failure does not skip the next.
            android.util.Log.e(TAG, "Fatal crash during MainActivity.onCreate", e)
            val sw = java.io.StringWriter()
            e.printStackTrace(java.io.PrintWriter(sw))
            val trace = sw.toString()
            
            try {
                this.getSharedPreferences("norvetro_crash_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("last_crash_trace", trace)
                    .apply()
            } catch (_: Throwable) {}

            try {
                val intent = Intent(this, CrashActivity::class.java)
                intent.putExtra("extra_crash_info", trace)
                // CLEAR_TASK removes this task, so back does not return to the half-built
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            } catch (_: Throwable) {}
            finish()
        }
    }

    fun openInExternalBrowser(url: String): Boolean {
        // Returns false when no app can handle the URL or the URL cannot be used.
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Opens the URL in Google Maps when installed, otherwise loads it in the WebView.
     */
    fun openMapOrLoadInWebView(url: String) {
        // getPackageInfo throws when the package is absent, which is read as not installed.
        val mapsInstalled = try {
            packageManager.getPackageInfo("com.google.android.apps.maps", 0)
            true
        } catch (_: Exception) {
            false
        }
        if (mapsInstalled) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.setPackage("com.google.android.apps.maps")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                return
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Also reached when the Maps launch fails.
        binding.webView.loadUrl(url)
    }

    fun openPlayStore() {

        runOnUiThread {
            openPlayStoreLambda58(this)
        }
    }

    private val smsVerificationReceiver = SmsVerificationReceiver(
        onVerificationCodeDetected = { otpCode ->

            runOnUiThread {
                // Inject code into frontend WebView for login auto-fill
                if (::binding.isInitialized) {
                    binding.webView.evaluateJavascript(
                        "if (window.fillVerificationCode) { window.fillVerificationCode('$otpCode'); }",
                        null
                    )
                }
            }
        },
        onTimeout = {
            // Handled silently for login popup
        }
    )

    override fun onPause() {
        super.onPause()
        // In picture-in-picture the activity is paused but still visible, so the WebView keeps
        // running and the app stays marked as foreground.
        isAppInForeground = isInPictureInPictureMode()
        if (isAppInForeground) return
        if (::binding.isInitialized) {
            binding.webView.onPause()
            binding.webView.pauseTimers()
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: android.content.res.Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (::binding.isInitialized) {
            // Swipe-to-refresh is disabled on every PiP mode change
            binding.swipeRefreshLayout.isEnabled = false
            
            if (isInPictureInPictureMode) {
                // Hide ads and network banner in floating PiP to avoid screen clutter
                binding.layoutNetworkBanner.visibility = View.GONE
                binding.topAdContainer.visibility = View.GONE
                binding.bottomAdContainer.visibility = View.GONE
                binding.exitAdContainer.visibility = View.GONE
                
                // Show presentation overlay immediately with realtime queue details
                updatePipQueueDisplay()
                binding.layoutPipQueue.visibility = View.VISIBLE
            } else {
                // Hide the queue overlay outside PiP
                binding.layoutPipQueue.visibility = View.GONE
            }
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Check if patient is viewing active queue and trigger PiP instantly on user press of Home button
        val prefs = getSharedPreferences("norvetro_patient_tracking", MODE_PRIVATE)
        val isTracking = prefs.getBoolean("is_tracking", false)
        val patientNum = prefs.getInt("patient_number", 0)
        
        val currentUrl = if (::binding.isInitialized) binding.webView.url ?: "" else ""
        
        // PiP starts only while tracking and while the queue page is showing.
        if (isTracking && patientNum > 0 && currentUrl.contains("/patient/doctor")) {
            enterPipModeForQueueTracking()
        }
    }

    override fun onResume() {
        super.onResume()
        isAppInForeground = true
        // Registered on every resume so the companion points at the latest visible instance.
        activeInstance = WeakReference(this)
        if (::binding.isInitialized) {
            binding.webView.onResume()
            binding.webView.resumeTimers()
            try {
                WebAssetCacheManager.checkWebUpdatesAsync(this, activeBaseAppUrl) {
                    runOnUiThread {
                        // Cache clearing runs on the UI thread because the callback may arrive on
                        // another thread.
                        binding.webView.clearCache(true)
                    }
                }
            } catch (_: Throwable) {
                // Fail-soft: never crash Main lifecycle if background sync throws.
            }
            try {
                checkPlayStoreInAppUpdate()
            } catch (_: Throwable) {
            }
        }
        
        try {
            val cancelNotifId = intent?.getIntExtra("extra_cancel_notif_id", 0) ?: 0
            if (intent?.getBooleanExtra("IS_URGENT_ALARM", false) == true || cancelNotifId > 0) {
                // Extras are removed after handling so a later resume with the same intent does
                // not stop the alarm or cancel notifications again. Notification 2001 is always
                // cancelled.
                intent?.removeExtra("IS_URGENT_ALARM")
                intent?.removeExtra("extra_cancel_notif_id")
                com.norvetro.app.utils.SoundAlertManager.stopAlarm(this)
                val notifManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                notifManager?.cancel(2001)
                if (cancelNotifId > 0) {
                    notifManager?.cancel(cancelNotifId)
                }
            }
        } catch (e: Throwable) {
            android.util.Log.w("MainActivity", "Error handling onResume alarm extras: ${e.message}")
        }
        
        // Report an alarm dismissal that happened while the activity was not resumed
        try {
            val prefs = getSharedPreferences("norvetro_patient_tracking", Context.MODE_PRIVATE)
            if (prefs.getBoolean("alarm_dismissed_flag", false)) {
                // The flag is removed before reporting, so each dismissal is reported once.
                prefs.edit().remove("alarm_dismissed_flag").apply()
                Companion.notifyAlarmDismissed()
            }
        } catch (_: Exception) {}
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }


    /**
     * Saves the application user-interface state across lifecycle changes.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The binding may be missing when initApp failed in onCreate.
        if (!::binding.isInitialized) return
        binding.webView.saveState(outState)
    }


    /**
     * Releases the receiver, network callback and WebView.
     */
    override fun onDestroy() {
        super.onDestroy()
        isAppInForeground = false
        // Cleared only if it still points at this instance, so a newer activity's registration is
        // kept.
        if (activeInstance?.get() === this) {
            activeInstance = null
        }
        // unregisterReceiver throws if the receiver was never registered, which is ignored.
        try { unregisterReceiver(smsVerificationReceiver) } catch (_: Exception) {}
        networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
        if (::binding.isInitialized) {
            binding.webView.destroy()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent lets the following onResume see this intent. Its alarm extras are already
        // removed here, so onResume does not repeat the handling.
        setIntent(intent)
        try {
            val cancelNotifId = intent.getIntExtra("extra_cancel_notif_id", 0)
            if (intent.getBooleanExtra("IS_URGENT_ALARM", false) || cancelNotifId > 0) {
                intent.removeExtra("IS_URGENT_ALARM")
                intent.removeExtra("extra_cancel_notif_id")
                com.norvetro.app.utils.SoundAlertManager.stopAlarm(this)
                val notifManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                notifManager?.cancel(2001)
                if (cancelNotifId > 0) {
                    notifManager?.cancel(cancelNotifId)
                }
            }
        } catch (e: Throwable) {
            android.util.Log.w("MainActivity", "Error handling onNewIntent alarm extras: ${e.message}")
        }
        navigateToIntentDestination(intent)
    }

    companion object {
        /**
         * Shared across instances. The WeakReference keeps the companion from holding a destroyed
         * activity in memory.
         */
        @Volatile private var activeInstance: WeakReference<MainActivity>? = null
        @Volatile private var isAppInForeground = false
    }
}
