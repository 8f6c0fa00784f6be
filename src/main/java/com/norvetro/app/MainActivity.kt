package com.norvetro.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import com.norvetro.app.databinding.ActivityMainBinding
import com.norvetro.app.utils.NotificationHelper
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.PhoneAuthProvider
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

class MainActivity : AppCompatActivity() {

    private val TAG = "NorveTroMain"

    val activeAdSlots: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    private val ADMOB_SMALL_BANNER_ID = "YOUR_ADMOB_SMALL_BANNER_ID"
    private val ADMOB_BIG_BANNER_ID = "YOUR_ADMOB_BIG_BANNER_ID"
    private val UNITY_GAME_ID = "YOUR_UNITY_GAME_ID"
    private val UNITY_BANNER_PLACEMENT_ID = "BP_Banner_Android"
    private val UNITY_INTERSTITIAL_PLACEMENT_ID = "BP_Interstitial_Android"
    private val UNITY_REWARDED_PLACEMENT_ID = "BP_Rewarded_Android"

    val mainHandler = Handler(Looper.getMainLooper())

    lateinit var binding: ActivityMainBinding

    private var backPressedTime: Long = 0
    private var isFirstLoadSuccess = false

    private var isSplashDismissed = false

    @Volatile
    private var isMinSplashElapsed = false

    private var isUnityInitialized = false
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    private var cameraPhotoPath: String? = null

    private var lastInsets: Insets? = null
    private var hasFallenBackToSecondary = false

    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var hasPageError = false

    @Volatile
    private var isPageLoaded = false

    @Volatile
    var isExitModalActive: Boolean = false

    @Volatile
    var isCriticalQueueActive: Boolean = false

    private var appUpdateManager: com.google.android.play.core.appupdate.AppUpdateManager? = null
    private var currentAppUpdateInfo: com.google.android.play.core.appupdate.AppUpdateInfo? = null

    @Volatile
    private var isPlayStoreUpdateAvailable: Boolean = false

    @Volatile
    private var playStoreAvailableVersionCode: Int = 0

    private var bannerHideRunnable: Runnable? = null
    private var pendingBannerRunnable: Runnable? = null

    private var pendingBatteryOptimizationCallback: (() -> Unit)? = null
    private var pendingCameraPermissionRequest: PermissionRequest? = null

    // ── Web-triggered permission priming ──
    private var isPermissionSequenceActive = false
    private var currentPermissionStep = 0
    private var windowFocusRetryCount = 0

    @Volatile
    private var isWebAppReady = false

    // ── OTP phone extraction ──
    private var storedVerificationId: String? = null
    private var resendToken: PhoneAuthProvider.ForceResendingToken? = null

    // ── 🌟 SHARED PREFERENCES INSTANCE ──
    private var prefs: android.content.SharedPreferences? = null

    private var splashShuffleRunnable: Runnable? = null
    private var currentMedicalEmojiIndex = 0

    @Volatile
    private var appUserAgent: String = ""

    private val medicalEmojis = listOf("🩺", "💊", "🏥", "💉", "⚕️", "👨‍⚕️", "💓")
    /**
     * Launchers are registered as field initializers because AndroidX requires registration before
     * the activity is started.
     */
    private val phoneNumberHintLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { onPhoneNumberHintResult(this, it) }
    private val smsConsentLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onSmsConsentResult(this, it) }

    private val smsVerificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Other broadcast actions are ignored.
            if (SmsRetriever.SMS_RETRIEVED_ACTION != intent.action) return

            val extras = intent.extras ?: return
            val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extras.getParcelable(SmsRetriever.EXTRA_STATUS, Status::class.java)
            } else {
                @Suppress("DEPRECATION")
                extras.get(SmsRetriever.EXTRA_STATUS) as? Status
            }

            // Only a successful retrieval carries a consent intent; timeouts and failures are
            // dropped.
            if (status == null || status.statusCode != CommonStatusCodes.SUCCESS) return

            val consentIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
            }

            if (consentIntent != null) {
                try {
                    // A failed launch is only logged, so the receiver never throws.
                    smsConsentLauncher.launch(consentIntent)
                } catch (e: Exception) {
                    Log.w(TAG, "Unable to launch SMS consent dialog: ${e.message}")
                }
            }
        }
    }

    private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onFileChooserResult(this, it) }
    private val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { onCameraPermissionResult(this, it) }
    private val notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { onNotificationPermissionResult(this, it) }
    private val batteryOptimizationLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onBatteryOptimizationResult(this, it) }

    // Walks through the permission prompts one step at a time: notifications first, then battery optimization.
    fun advancePermissionSequence() {
        runOnUiThread {
            // Clearing the flag lets a later sequence start over instead of being treated as still
            // running.
            if (isFinishing || isDestroyed) {
                isPermissionSequenceActive = false
                return@runOnUiThread
            }
            // Dialogs need window focus; retry a few times before going ahead anyway.
            if (!hasWindowFocus() && windowFocusRetryCount < 4) {
                windowFocusRetryCount++
                mainHandler.postDelayed({ advancePermissionSequence() }, 500L)
                return@runOnUiThread
            }
            windowFocusRetryCount = 0
            when (currentPermissionStep) {
                0 -> {
                    // The step advances before anything launches, so a later call moves to the
                    // next prompt instead of repeating this one.
                    currentPermissionStep++
                    if (Build.VERSION.SDK_INT >= 33 &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                    ) {
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        return@runOnUiThread
                    }
                    // Nothing to ask at this step, so the next step follows after a 200 ms pause.
                    mainHandler.postDelayed({ advancePermissionSequence() }, 200L)
                }
                1 -> {
                    currentPermissionStep++
                    val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
                    if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
                        // The sequence resumes only through this callback; returning here keeps
                        // the next step from also being scheduled by the delay below.
                        requestBatteryOptimizationDirectly { advancePermissionSequence() }
                        return@runOnUiThread
                    }
                    mainHandler.postDelayed({ advancePermissionSequence() }, 200L)
                }
                else -> isPermissionSequenceActive = false
            }
        }
    }

    fun dispatchRewardCompleted(placementId: String?) {
        runOnUiThread {
            // A null placementId is interpolated as the text 'null'.
            binding.webView.evaluateJavascript(
                "try { window.dispatchEvent(new CustomEvent('norvetro_reward_completed', { detail: { contactId: '$placementId' } })); } catch(e) {}",
                null
            )
        }
    }

    private fun getDestinationUrl(intent: Intent?): String? {
        val targetUrl = intent?.getStringExtra(EXTRA_TARGET_URL)
        val doctorId = intent?.getStringExtra(EXTRA_DOCTOR_ID)
        // Trailing slashes are trimmed so the path join below never yields a double slash.
        val baseUrl = getActiveBaseAppUrl().trimEnd('/')

        return when {
            // Priority is explicit target URL, then doctor ID, then the intent's data URI; null
            // when none is present.
            !targetUrl.isNullOrEmpty() -> normalizeToActiveAppUrl(targetUrl)
            !doctorId.isNullOrEmpty() -> "$baseUrl/patient/doctor?id=$doctorId"
            intent?.data != null -> normalizeToActiveAppUrl(intent.data)
            else -> null
        }
    }

    private fun dismissSplashOverlay() {
        // The flag is set before any UI work, so repeated calls never start a second fade or a
        // second permission prompt.
        if (isSplashDismissed) return
        isSplashDismissed = true

        splashShuffleRunnable?.let { mainHandler.removeCallbacks(it) }

        runOnUiThread {
            try {
                // When the overlay is already hidden, there is no fade and the permission prompt
                // is not started from here.
                if (::binding.isInitialized && binding.layoutSplashOverlay.root.visibility == View.VISIBLE) {
                    val fadeOut = binding.layoutSplashOverlay.root.animate()
                        .alpha(0f).setDuration(280)
                    fadeOut.withEndAction {
                        binding.layoutSplashOverlay.root.visibility = View.GONE

                        // Permissions are prompted 500 ms after the fade ends, and only while the
                        // activity is still alive.
                        mainHandler.postDelayed({
                            if (!isFinishing && !isDestroyed) {

                                promptAllPermissions()
                            }
                        }, 500L)
                    }
                    fadeOut.start()
                }
            } catch (e: Throwable) {
                // If the fade fails, the overlay is hidden at once and the permission prompt is
                // skipped.
                if (::binding.isInitialized) {
                    binding.layoutSplashOverlay.root.visibility = View.GONE
                }
            }
        }
    }

    private fun handleExitPromptOrFinish() {
        runOnUiThread {
            try {
                binding.webView.evaluateJavascript(
                    "(function() { if (typeof window !== 'undefined' && typeof window.__norvetroShowExitRatingModal === 'function') { return String(window.__norvetroShowExitRatingModal()); } return 'UNHANDLED'; })()",
                    { result ->
                        val resultValue = result?.replace("\"", "")?.trim() ?: "UNHANDLED"

                        when {
                            // The page showed its own exit modal, so this back press is consumed.
                            resultValue == "HANDLED" || resultValue == "true" -> Unit
                            else -> {
                                // Two presses within 2000 ms exit. For example, presses at 0 and
                                // 1500 ms finish the activity, while a second press at 2500 ms
                                // only shows the toast again.
                                if (System.currentTimeMillis() - backPressedTime < 2000L) {
                                    // The sticky queue notification is removed before finishing,
                                    // so it does not outlive the screen.
                                    NotificationHelper.dismissStickyQueueNotification(applicationContext)
                                    finish()
                                } else {
                                    backPressedTime = System.currentTimeMillis()
                                    Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                )
            } catch (e: Exception) {
                // If the script cannot run, the same double-press rule applies without asking the
                // page.
                if (System.currentTimeMillis() - backPressedTime < 2000L) {
                    NotificationHelper.dismissStickyQueueNotification(applicationContext)
                    finish()
                } else {
                    backPressedTime = System.currentTimeMillis()
                    Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // File Upload
    // ─────────────────────────────────────────────────────────────────
    private fun onFileChooserResult(activity: MainActivity, result: ActivityResult) {
        // With no pending chooser request, the result is ignored.
        if (activity.fileUploadCallback == null) return
        var results: Array<Uri>? = null
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            // A single picked URI wins over a multi-select clip, and either wins over a camera
            // capture.
            when {
                data?.data != null -> results = arrayOf(data.data!!)
                data?.clipData != null -> results = Array(data.clipData!!.itemCount) { data.clipData!!.getItemAt(it).uri }
                activity.cameraPhotoPath != null -> {
                    val file = java.io.File(activity.cameraPhotoPath!!)
                    // An empty or missing photo file, as left by a cancelled capture, yields null
                    // rather than a blank upload.
                    if (file.exists() && file.length() > 0) results = arrayOf(Uri.fromFile(file))
                }
            }
        }
        // The callback is always answered, with null on cancel or failure, then cleared so it is
        // answered only once.
        activity.fileUploadCallback?.onReceiveValue(results)
        activity.fileUploadCallback = null
    }

    private fun onCameraPermissionResult(activity: MainActivity, isGranted: Boolean) {
        // The page is granted exactly the resources it asked for.
        if (isGranted) activity.pendingCameraPermissionRequest?.grant(activity.pendingCameraPermissionRequest?.resources)
        else activity.pendingCameraPermissionRequest?.deny()
        activity.pendingCameraPermissionRequest = null
    }

    private fun onBatteryOptimizationResult(activity: MainActivity, it: ActivityResult) {
        // The callback is cleared before it runs, so a callback that sets a new pending action is
        // not wiped afterwards.
        val callback = activity.pendingBatteryOptimizationCallback
        activity.pendingBatteryOptimizationCallback = null
        callback?.invoke()
    }

    @Throws(IOException::class)
    private fun createImageFile(): java.io.File {
        val timeStamp = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault()).format(java.util.Date())
        // createTempFile adds its own unique part, so two captures in the same second still get
        // distinct files.
        return java.io.File.createTempFile("JPEG_${timeStamp}_", ".jpg", cacheDir)
    }

    companion object {
        const val EXTRA_DOCTOR_ID = "extra_doctor_id"
        const val EXTRA_TARGET_URL = "extra_target_url"

        @Volatile private var isAppInForeground = false
        /**
         * A weak reference, so a destroyed activity can still be collected.
         */
        @Volatile private var activeInstance: WeakReference<MainActivity>? = null
        @Volatile private var lastAlarmDismissNotifiedAtMs: Long = 0L

    }
}
