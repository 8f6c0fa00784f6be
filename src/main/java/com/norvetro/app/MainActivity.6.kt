package com.norvetro.app

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.Log
import android.util.Rational
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.norvetro.app.databinding.ActivityMainBinding
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    lateinit var binding: ActivityMainBinding
    private lateinit var TAG: String
    private lateinit var prefs: SharedPreferences
    lateinit var mainHandler: Handler
    private var isSplashDismissed = false
    private lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var medicalEmojis: List<String>
    private var currentMedicalEmojiIndex = 0
    private var splashShuffleRunnable: Runnable? = null
    private var hasPageError = false
    private var hasFallenBackToSecondary = false
    var lastInsets: Insets? = null
    private var appUpdateManager: AppUpdateManager? = null
    private var currentAppUpdateInfo: AppUpdateInfo? = null
    @Volatile
    private var isPlayStoreUpdateAvailable: Boolean = false
    @Volatile
    var playStoreAvailableVersionCode: Int = 0
        private set

    private fun startSplashOverlayAnimations() {
        // The overlay can be dismissed before this runs. In that case no animation or shuffle
        // callback is started.
        if (!::binding.isInitialized) return
        val currentBinding = binding
        if (isSplashDismissed) return

        // 1. Brand Header Fade-In + Slide-Up
        val brandLayout = currentBinding.layoutSplashOverlay.brandHeaderLayout
        brandLayout.alpha = 0f
        brandLayout.translationY = 20f
        brandLayout.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(600L)
            .setStartDelay(100L)
            .setInterpolator(android.view.animation.AccelerateDecelerateInterpolator())
            .start()

        // 2. Shuffle card scale & bounce
        val shuffleCard = currentBinding.layoutSplashOverlay.medicalShuffleCard
        shuffleCard.alpha = 0f
        shuffleCard.scaleX = 0.8f
        shuffleCard.scaleY = 0.8f
        shuffleCard.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(700L)
            .setStartDelay(250L)
            .setInterpolator(android.view.animation.OvershootInterpolator(1.4f))
            .start()

        // 3. Bottom footer fade-in
        val bottomLayout = currentBinding.layoutSplashOverlay.bottomLayout
        bottomLayout.alpha = 0f
        bottomLayout.animate()
            .alpha(1f)
            .setDuration(600L)
            .setStartDelay(400L)
            .start()

        // 4. Populate dynamic version
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // versionName may be null, so the fixed label is used instead, as it is when the
            // package lookup throws.
            val versionName = packageInfo.versionName ?: "0.1.01"
            binding.layoutSplashOverlay.footerVersionText.text = "NorveTro v$versionName"
        } catch (e: Exception) {
            binding.layoutSplashOverlay.footerVersionText.text = "NorveTro v0.1.01"
        }

        // 5. Show the first medical emoji
        binding.layoutSplashOverlay.medicalEmojiText.text = "\u00A0" + medicalEmojis[0] + "\u00A0"

        // Start shuffle cycle
        val cycleRunnable = object : Runnable {
            override fun run() {
                if (isSplashDismissed) return
                
                // The index wraps with modulo: with 5 emojis, index 4 goes back to 0.
                currentMedicalEmojiIndex = (currentMedicalEmojiIndex + 1) % medicalEmojis.size
                val nextEmoji = medicalEmojis[currentMedicalEmojiIndex]
                
                // Crossfade/scale effect on shuffle text
                binding.layoutSplashOverlay.medicalEmojiText.animate()
                    .scaleX(0.7f).scaleY(0.7f).alpha(0.3f).setDuration(120L)
                    .withEndAction {
                        // End actions can fire after dismissal, so each stage checks the flag
                        // again before touching the overlay.
                        if (isSplashDismissed) return@withEndAction
                        binding.layoutSplashOverlay.medicalEmojiText.text = "\u00A0" + nextEmoji + "\u00A0"
                        binding.layoutSplashOverlay.medicalEmojiText.animate()
                            .scaleX(1.15f).scaleY(1.15f).alpha(1f).setDuration(160L)
                            .setInterpolator(android.view.animation.OvershootInterpolator(1.3f))
                            .withEndAction {
                                if (isSplashDismissed) return@withEndAction
                                binding.layoutSplashOverlay.medicalEmojiText.animate()
                                    .scaleX(1f).scaleY(1f)
                                    .setDuration(100L)
                                    .start()
                            }
                            .start()
                    }
                    .start()
                
                // Reposts itself every 1400 ms. The loop ends only through the dismissal check at
                // the top or removal from mainHandler.
                mainHandler.postDelayed(this, 1400L)
            }
        }
        // Holds the exact instance posted to mainHandler so it stays reachable outside this
        // method.
        splashShuffleRunnable = cycleRunnable
        mainHandler.postDelayed(cycleRunnable, 1000L)
    }

    private val smsConsentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK && result.data != null) {
            val message = result.data?.getStringExtra(com.google.android.gms.auth.api.phone.SmsRetriever.EXTRA_SMS_MESSAGE) ?: ""
            // Takes the first run of exactly six digits bounded by word breaks, so "code 123456."
            // yields 123456 while a seven-digit run never matches. With no match, nothing is sent
            // to the page.
            val digitsMatcher = java.util.regex.Pattern.compile("\\b(\\d{6})\\b")
            val matcher = digitsMatcher.matcher(message)
            val otpCode = if (matcher.find()) matcher.group(1) else null
            if (!otpCode.isNullOrEmpty() && ::binding.isInitialized) {
                // quote() returns a double-quoted, escaped JSON string, so the code enters the
                // script as a string literal and cannot change its syntax.
                val safeOtp = org.json.JSONObject.quote(otpCode)
                binding.webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('norvetro_otp_received', { detail: { otp: $safeOtp } }));",
                    null
                )
            }
        }
    }
    private val batteryOptimizationLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    // Completion of the phone credential sign-in: hands the ID token or the error to the web page
    private fun handlePhoneSignInResult(task: Task<AuthResult>) {
        if (task.isSuccessful) {
            val user: FirebaseUser? = task.result?.user
            user?.getIdToken(false)?.addOnCompleteListener { tokenTask ->
                var idToken = ""
                if (tokenTask.isSuccessful) {
                    val tokenResult: GetTokenResult? = tokenTask.result
                    idToken = tokenResult?.token ?: ""
                }
                val safeToken = JSONObject.quote(idToken)
                if (::binding.isInitialized) {
                    binding.webView.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('norvetro_native_phone_verified', { detail: { idToken: $safeToken } }));",
                        null
                    )
                }
            }
        } else {
            val message = task.exception?.message ?: "Invalid verification code"
            val safeError = JSONObject.quote(message)
            if (::binding.isInitialized) {
                binding.webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('norvetro_native_phone_error', { detail: { error: $safeError } }));",
                    null
                )
            }
        }
    }

    // Switches to the fallback domain once, when a URL on the primary host fails
    private fun tryFailoverToSecondaryDomain(failedUrl: String?): Boolean {
        if (hasFallenBackToSecondary) return false
        val primaryHost = Uri.parse(getString(R.string.app_url)).host ?: "app.clinic-portal.example"
        var newUrl = getString(R.string.fallback_app_url).trimEnd('/')
        // A failed URL on another host returns false without using up the single failover. A null
        // URL passes this check and fails over to the fallback root.
        if (failedUrl != null && !failedUrl.contains(primaryHost)) return false
        // Set before any navigation, so at most one failover happens for the life of this
        // activity.
        hasFallenBackToSecondary = true
        if (!failedUrl.isNullOrEmpty() && failedUrl.contains(primaryHost)) {
            newUrl = failedUrl.replace("https://$primaryHost", newUrl).replace("http://$primaryHost", newUrl)
        }
        Log.w(TAG, "Primary domain unreachable ($failedUrl). Auto-failing over to secondary domain: $newUrl")
        val targetUrl = newUrl
        // WebView calls must run on the UI thread. The error flag is cleared before loading so the
        // fallback page starts with a clean state.
        runOnUiThread {
            hasPageError = false
            showOnlineWebView()
            binding.webView.loadUrl(targetUrl)
        }
        return true
    }

    private fun wakeScreenForUrgentTurn() {
        try {
            // API 27 added setShowWhenLocked and setTurnScreenOn. Older releases use the
            // equivalent window flags.
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            } else {
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Could not wake screen: ${e.message}")
        }
    }

    fun checkPlayStoreInAppUpdate() {
        try {
            val manager = appUpdateManager ?: return
            manager.appUpdateInfo
                .addOnSuccessListener { info ->
                    currentAppUpdateInfo = info
                    val availability = info.updateAvailability()
                    // An update that is already in progress counts as available, alongside a newly
                    // offered one.
                    if (availability == com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE ||
                        availability == com.google.android.play.core.install.model.UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                    ) {
                        isPlayStoreUpdateAvailable = true
                        // A code of zero or less keeps the previously stored value.
                        if (info.availableVersionCode() > 0) {
                            playStoreAvailableVersionCode = info.availableVersionCode()
                        }
                        runOnUiThread {
                            try {
                                if (::binding.isInitialized) {
                                    // Sets a global as well as dispatching an event. The event
                                    // reaches only listeners attached at this moment, while the
                                    // global can be read later.
                                    binding.webView.evaluateJavascript(
                                        "(function(){ try { if (typeof window !== 'undefined') { " +
                                        "window.__norvetroPlayStoreUpdateAvailable = true; " +
                                        "window.__norvetroPlayStoreUpdateCode = $playStoreAvailableVersionCode; " +
                                        "window.dispatchEvent(new CustomEvent('norvetro:play-store-update', { detail: { available: true, versionCode: $playStoreAvailableVersionCode } })); } } catch(e){} })()",
                                        null
                                    )
                                }
                            } catch (e: Exception) {}
                        }
                    } else {
                        isPlayStoreUpdateAvailable = false
                    }
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "Play Store update check failed", e)
                }
        } catch (e: Exception) {}
    }
    fun clearWebViewCache() {
        binding.webView.clearCache(true)
        binding.webView.clearHistory()
        binding.webView.clearFormData()
        // Besides the WebView's own cache, history and form data, this also clears the app's asset
        // caches.
        com.norvetro.app.cache.WebAssetCacheManager.clearAllCaches(this)
    }

    fun ensureNotificationPermissionGranted(userInitiated: Boolean) {
        val notificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        // Below API 33 there is no runtime permission, so nothing happens. On 33 and above, the
        // permission is requested only when it is not granted. If it is granted but notifications
        // are disabled in settings, no action is taken.
        if (Build.VERSION.SDK_INT >= 33) {
            val permissionGranted = ContextCompat.checkSelfPermission(
                this, "android.permission.POST_NOTIFICATIONS"
            ) == PackageManager.PERMISSION_GRANTED
            if (notificationsEnabled && permissionGranted) return
            if (!permissionGranted) {
                notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
            }
        }
    }

    fun enterPipModeForQueueTracking(): Boolean {
        if (Build.VERSION.SDK_INT >= 26) {
            return try {
                updatePipQueueDisplay()
                // Uses a square 1:1 window and returns whether the system entered PiP. Below API
                // 26 the result is always false.
                enterPictureInPictureMode(
                    PictureInPictureParams.Builder().setAspectRatio(Rational(1, 1)).build()
                )
            } catch (e: Exception) {
                Log.w(TAG, "Could not enter Picture-in-Picture mode: ${e.message}")
                false
            }
        }
        return false
    }

    fun getActiveBaseAppUrl(): String {
        val customUrl = prefs.getString("custom_app_url", null)
        // A non-empty custom URL saved in preferences overrides both the primary and the fallback
        // URL, even after failover.
        if (!customUrl.isNullOrEmpty()) return customUrl
        return if (hasFallenBackToSecondary) {
            getString(R.string.fallback_app_url)
        } else {
            getString(R.string.app_url)
        }
    }

    fun applyWindowInsetsToWebView(insets: Insets?) {
        // Falls back from the passed insets to the last stored insets, then to the root view's
        // current system-bar and cutout insets.
        val activeInsets = insets ?: lastInsets ?: ViewCompat.getRootWindowInsets(binding.root)?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        
        val density = resources.displayMetrics.density
        val satPx = if (activeInsets != null && density > 0) {
            // Converts the top inset from pixels to dp, with a floor of 24: 96 px at density 3.0
            // gives 32. When no insets are known, the value is 34.
            kotlin.math.max(Math.round(activeInsets.top.toFloat() / density), 24)
        } else {
            34
        }
        
        val sabPx = 0
        val salPx = 0
        val sarPx = 0

        val jsInject = """
            (function() {
                try {
                    var doc = document.documentElement;
                    doc.classList.add('is-native-android');
                    doc.style.setProperty('--sat', '${satPx}px', 'important');
                    doc.style.setProperty('--sab', '${sabPx}px', 'important');
                    doc.style.setProperty('--sal', '${salPx}px', 'important');
                    doc.style.setProperty('--sar', '${sarPx}px', 'important');
                } catch(e) {}
            })();
        """.trimIndent()
        if (::binding.isInitialized) {
            binding.webView.evaluateJavascript(jsInject, null)
        }
    }

    fun handleCustomUrlSchemes(url: String): Boolean {
        // contains() matches these hosts anywhere in the URL, including query strings.
        if (url.startsWith("whatsapp:") || url.contains("wa.me/") || url.contains("api.whatsapp.com")) {
            openWhatsAppDirect(url)
            return true
        }
        if (url.startsWith("upi:")) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                Toast.makeText(this, "No UPI app found on device", Toast.LENGTH_SHORT).show()
            }
            return true
        }
        if (url.startsWith("intent:")) {
            try {
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                if (intent != null) {
                    // BROWSABLE plus a cleared component and selector limit the parsed intent to
                    // activities that accept browsable implicit intents, not a class named in the
                    // URL.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent)
                        return true
                    }
                    // No app can handle the intent: load the page's fallback URL instead
                    val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                    if (!fallbackUrl.isNullOrEmpty()) {
                        binding.webView.loadUrl(fallbackUrl)
                        return true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // intent: URLs are always reported as handled, even when nothing resolves and no
            // fallback exists, so the WebView never loads them itself.
            return true
        }
        if (url.startsWith("tel:") || url.startsWith("mailto:")) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return true
        }
        if (url.startsWith("geo:") || url.contains("maps.google.") ||
            url.contains("google.com/maps") || url.contains("maps.app.goo.gl")
        ) {
            openMapOrLoadInWebView(url)
            return true
        }
        // Returning false leaves the URL for the WebView to load normally.
        return false
    }

    fun hideNativeBanner(targetUid: String? = null) {
        runOnUiThread {

        }
    }

    fun initPlayStoreInAppUpdates() {
        try {
            appUpdateManager = AppUpdateManagerFactory.create(this)
            checkPlayStoreInAppUpdate()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to initialize AppUpdateManager", e)
        }
    }

}
