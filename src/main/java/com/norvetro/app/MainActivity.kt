/*
 * Wraps the web app in one WebView and connects it to native Android features: ads, runtime
 * permissions, phone sign-in, sticky notifications, Picture-in-Picture and Play Store updates.
 * onCreate hands off to initApp, which inflates the layout, tidies stored preferences, applies the
 * theme and insets, configures the WebView, starts network monitoring and the SDKs, and then opens
 * one of four things: restored state, the offline screen, an intent destination or the start page.
 * Native code talks to the page by evaluating JavaScript that dispatches custom window events. The
 * page calls back through the object registered as AndroidBridge and Android. State is shared
 * through activity flags, the norvetro_prefs and norvetro_patient_tracking preference files and
 * the companion's activeInstance, so UI work is moved onto the main thread with runOnUiThread or
 * mainHandler.
 */
package com.norvetro.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationManager
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.util.Rational
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.norvetro.app.bridge.WebAppInterface
import com.norvetro.app.cache.WebAssetCacheManager
import com.norvetro.app.databinding.ActivityMainBinding
import com.norvetro.app.utils.FcmManager
import com.norvetro.app.utils.NotificationHelper
import com.norvetro.app.utils.SoundAlertManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsShowOptions
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * The single activity. Many public and internal methods wrap their work in runOnUiThread so they
 * can be called from any thread, including by the bridge object that receives this instance.
 */
class MainActivity : AppCompatActivity() {

    /**
     * General log tag. Ad code logs under its own NorveTroAds tag instead.
     */
    private val TAG = "NorveTroMain"

    /**
     * Slot ids the page currently wants filled. loadAdmobBanner and loadUnityBanner return early
     * for a slot not in the set, and a deferred Unity load checks it again when it finally runs.
     * newKeySet returns a concurrent set, so membership can be read and changed from any thread.
     */
    val activeAdSlots: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * Ad unit and placement ids. Four of the six come from BuildConfig, so they vary per build
     * flavour; the Unity game id and the interstitial placement are fixed strings.
     */
    private val ADMOB_SMALL_BANNER_ID = BuildConfig.ADMOB_BANNER_TOP_BOTTOM
    private val ADMOB_BIG_BANNER_ID = BuildConfig.ADMOB_BANNER_EXIT_MODAL
    private val UNITY_GAME_ID = "YOUR_UNITY_GAME_ID"
    private val UNITY_BANNER_PLACEMENT_ID = BuildConfig.UNITY_BANNER_PLACEMENT_ID
    private val UNITY_INTERSTITIAL_PLACEMENT_ID = "BP_Interstitial_Android"
    private val UNITY_REWARDED_PLACEMENT_ID = BuildConfig.UNITY_REWARDED_PLACEMENT_ID

    /**
     * Main-looper handler that carries every delayed step in this class: splash timers, permission
     * retries and the online-banner hide. It is public, so code outside the class can post to the
     * same queue.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Assigned in initApp. Many methods test ::binding.isInitialized first, because result
     * callbacks, bridge calls and the companion can reach the activity before inflation or after
     * initApp threw.
     */
    lateinit var binding: ActivityMainBinding

    /**
     * Time of the last back press that showed the exit toast. A second qualifying press within
     * 2000 ms finishes the activity.
     */
    private var backPressedTime: Long = 0
    /**
     * Becomes true after the first main page finishes without error while online, or after a state
     * restore. Until then, losing the network shows the full offline screen rather than just the
     * banner, and regaining it reloads the start page.
     */
    private var isFirstLoadSuccess = false

    /**
     * Makes dismissSplashOverlay run once. The emoji shuffle and updateThemeMode also read it so
     * they stop touching the splash views after dismissal.
     */
    private var isSplashDismissed = false

    /**
     * Set by the 2000 ms timer in initApp. The page-ready paths dismiss the splash only once this
     * is true, so the splash stays up for at least that long.
     */
    @Volatile
    private var isMinSplashElapsed = false

    /**
     * Set by the Unity init listener. loadUnityBanner defers its work while both this flag and
     * UnityAds.isInitialized() are false.
     */
    private var isUnityInitialized = false
    /**
     * The WebView's pending file-chooser callback. onShowFileChooser answers any unanswered one
     * with null before storing a new one, and onFileChooserResult clears it after delivering a
     * value.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Absolute path of the temp JPEG given to the camera app. It is used as the result when the
     * chooser returns neither a data Uri nor clip data.
     */
    private var cameraPhotoPath: String? = null

    /**
     * Latest system-bar plus display-cutout insets from the insets listener.
     * applyWindowInsetsToWebView falls back to these when called without an argument.
     */
    var lastInsets: Insets? = null
    /**
     * Once true, getActiveBaseAppUrl returns the fallback URL and tryFailoverToSecondaryDomain
     * refuses to run again. The retry button and reloadAppFromBridge reset it so the primary
     * domain is tried again.
     */
    private var hasFallenBackToSecondary = false

    /**
     * Both the manager and the callback object are kept so onDestroy can unregister the same
     * callback it registered.
     */
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set when a main-frame load error shows the offline view, and cleared at the start of every
     * load. While it is set, onPageFinished shows the offline view, and regaining the network
     * triggers a reload.
     */
    private var hasPageError = false

    /**
     * Set on any onPageFinished. The 2000 ms splash timer treats it the same as web-app readiness.
     */
    @Volatile
    private var isPageLoaded = false

    /**
     * True while the exit-modal slot is shown. Bottom banners are neither loaded nor re-shown
     * while it holds, and hideNativeBanner clears it.
     */
    @Volatile
    var isExitModalActive: Boolean = false

    /**
     * Set through setActiveQueueAdSuppressed. While true, bottom-slot banners are removed and new
     * bottom requests are suppressed.
     */
    @Volatile
    var isCriticalQueueActive: Boolean = false

    /**
     * Created by initPlayStoreInAppUpdates; checkPlayStoreInAppUpdate returns immediately while it
     * is null. currentAppUpdateInfo keeps the latest successful check result.
     */
    private var appUpdateManager: AppUpdateManager? = null
    private var currentAppUpdateInfo: AppUpdateInfo? = null

    /**
     * Written only by checkPlayStoreInAppUpdate, through the private setter. It is volatile so
     * readers on other threads see the latest result.
     */
    @Volatile
    var isPlayStoreUpdateAvailable: Boolean = false
        private set

    /**
     * Keeps the last positive version code. A check that reports 0 leaves the previous value in
     * place.
     */
    @Volatile
    var playStoreAvailableVersionCode: Int = 0
        private set

    /**
     * Pending hide of the green online banner. Every network change cancels it first, so an old
     * hide cannot remove a newer offline banner.
     */
    private var bannerHideRunnable: Runnable? = null
    /**
     * Holds at most one Unity banner load that is waiting for SDK init. A newer deferred request
     * replaces it. Init success runs and clears it, while init failure or hiding every slot drops
     * it.
     */
    private var pendingBannerRunnable: Runnable? = null

    /**
     * Continuation for the battery-optimization screen. onBatteryOptimizationResult invokes it
     * once and clears it.
     */
    private var pendingBatteryOptimizationCallback: (() -> Unit)? = null
    /**
     * Web camera request parked while the runtime CAMERA prompt is open. onCameraPermissionResult
     * answers it and clears it.
     */
    private var pendingCameraPermissionRequest: PermissionRequest? = null

    // ── Web-triggered permission priming ──
    private var isPermissionSequenceActive = false
    /**
     * Next prompt to show, used together with isPermissionSequenceActive: 0 is notifications, 1 is
     * battery optimization, and 2 or more ends the sequence and clears the active flag.
     */
    private var currentPermissionStep = 0
    /**
     * Counts 500 ms waits for window focus; after 4 the step runs without focus. It is reset
     * before each step and whenever a sequence starts.
     */
    private var windowFocusRetryCount = 0

    /**
     * Set by onWebAppReady or by a state restore. It is one of the conditions the splash timers
     * and onPageFinished check before dismissing.
     */
    @Volatile
    private var isWebAppReady = false

    // ── OTP phone extraction ──
    private var storedVerificationId: String? = null
    /**
     * storedVerificationId and this token are both set in onCodeSent. verifyNativeFirebasePhoneOtp
     * needs the id, and the token is passed into the next verification request so Firebase forces
     * a resend.
     */
    private var resendToken: PhoneAuthProvider.ForceResendingToken? = null

    // ── 🌟 SHARED PREFERENCES INSTANCE ──
    private lateinit var prefs: SharedPreferences

    /**
     * Kept so dismissSplashOverlay can remove the repeating emoji cycle from mainHandler.
     */
    private var splashShuffleRunnable: Runnable? = null
    /**
     * Position in medicalEmojis. The cycle advances it before showing, so the first tick shows
     * element 1.
     */
    private var currentMedicalEmojiIndex = 0

    /**
     * Built once in setupWebView. It is passed to the asset interceptor with each request, which
     * runs on a WebView worker thread, hence volatile.
     */
    @Volatile
    private var appUserAgent: String = ""

    /**
     * Cycled in order by the splash shuffle, wrapping from the last back to the first.
     */
    private val medicalEmojis = listOf("🩺", "💊", "🏥", "💉", "⚕️", "👨‍⚕️", "💓")
    /**
     * Launchers are registered as property initializers because the Activity Result API requires
     * registration before the activity reaches STARTED. The phone-hint result goes to
     * onPhoneNumberHintResult.
     */
    private val phoneNumberHintLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { onPhoneNumberHintResult(it) }
    /**
     * Opens the consent dialog intent delivered by smsVerificationReceiver; the approved result
     * carries the message text.
     */
    private val smsConsentLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onSmsConsentResult(it) }

    /**
     * Listens for SMS Retriever broadcasts. On a SUCCESS status it launches the consent intent
     * carried in the extras. initApp registers it and onDestroy unregisters it.
     */
    private val smsVerificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Ignores any other action that reaches this receiver.
            if (SmsRetriever.SMS_RETRIEVED_ACTION != intent.action) return

            val extras = intent.extras ?: return
            // API 33 added the typed getParcelable overload; older levels use the deprecated
            // untyped lookups.
            val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extras.getParcelable(SmsRetriever.EXTRA_STATUS, Status::class.java)
            } else {
                @Suppress("DEPRECATION")
                extras.get(SmsRetriever.EXTRA_STATUS) as? Status
            }

            // A timeout or any other non-success status ends here with no UI.
            if (status == null || status.statusCode != CommonStatusCodes.SUCCESS) return

            val consentIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
            }

            // A broadcast without a consent intent is dropped.
            if (consentIntent != null) {
                try {
                    // A launch failure is only logged; the page keeps waiting for manual entry.
                    smsConsentLauncher.launch(consentIntent)
                } catch (e: Exception) {
                    Log.w(TAG, "Unable to launch SMS consent dialog: ${e.message}")
                }
            }
        }
    }

    /**
     * Each launcher routes its result to the matching on...Result method in this class.
     */
    private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onFileChooserResult(it) }
    /**
     * The result goes to onCameraPermissionResult, which answers the parked WebView request.
     */
    private val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { onCameraPermissionResult(it) }
    /**
     * Used both by the permission sequence and by ensureNotificationPermissionGranted. Its handler
     * advances the sequence only while one is active.
     */
    private val notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { onNotificationPermissionResult(it) }
    /**
     * The result code is not used; the handler only resumes the stored continuation.
     */
    private val batteryOptimizationLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onBatteryOptimizationResult(it) }

    // Walks through the permission prompts one step at a time: notifications first, then battery optimization.
    fun advancePermissionSequence() {
        // The method is re-entered from postDelayed and from result callbacks; runOnUiThread keeps
        // every step on the main thread.
        runOnUiThread {
            // Clearing the flag here lets a later promptAllPermissions start a fresh sequence.
            if (isFinishing || isDestroyed) {
                isPermissionSequenceActive = false
                return@runOnUiThread
            }
            // Dialogs need window focus; retry a few times before going ahead anyway.
            if (!hasWindowFocus() && windowFocusRetryCount < 4) {
                // Up to 4 retries of 500 ms each, so a step waits at most about 2 seconds for
                // focus.
                windowFocusRetryCount++
                mainHandler.postDelayed({ advancePermissionSequence() }, 500L)
                return@runOnUiThread
            }
            // Reset so the next step gets its own four retries.
            windowFocusRetryCount = 0
            // Each branch increments the step before acting, so when a result callback re-enters
            // this method it moves on instead of repeating the same prompt.
            when (currentPermissionStep) {
                0 -> {
                    currentPermissionStep++
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // Returns without posting, because onNotificationPermissionResult
                        // continues the sequence when the dialog closes.
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        return@runOnUiThread
                    }
                    // Nothing to ask at this step: move on after 200 ms.
                    mainHandler.postDelayed({ advancePermissionSequence() }, 200L)
                }
                1 -> {
                    currentPermissionStep++
                    val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
                    // isIgnoringBatteryOptimizations returns true when the app is already exempt,
                    // in which case the step is skipped.
                    if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
                        // The settings screen's return invokes this lambda, which re-enters the
                        // sequence at the next step.
                        requestBatteryOptimizationDirectly { advancePermissionSequence() }
                        return@runOnUiThread
                    }
                    mainHandler.postDelayed({ advancePermissionSequence() }, 200L)
                }
                else -> isPermissionSequenceActive = false
            }
        }
    }

    /**
     * Tells the page a rewarded flow has ended by dispatching norvetro_reward_completed with the
     * id as detail.contactId. It is also called when loading fails and no fallback remains, and a
     * null id is written into the script as the text null.
     */
    fun dispatchRewardCompleted(placementId: String?) {
        runOnUiThread {
            binding.webView.evaluateJavascript(
                "try { window.dispatchEvent(new CustomEvent('norvetro_reward_completed', { detail: { contactId: '$placementId' } })); } catch(e) {}",
                null
            )
        }
    }

    /**
     * Chooses where an incoming intent should open. An explicit target URL comes first, then a
     * doctor id turned into the doctor page on the active base, then the intent's data Uri; with
     * none of these it returns null. Example: extra_doctor_id 42 gives base plus
     * /patient/doctor?id=42.
     */
    private fun getDestinationUrl(intent: Intent?): String? {
        val targetUrl = intent?.getStringExtra(EXTRA_TARGET_URL)
        val doctorId = intent?.getStringExtra(EXTRA_DOCTOR_ID)
        // Trailing slashes are removed so appended paths do not produce a double slash.
        val baseUrl = getActiveBaseAppUrl().trimEnd('/')

        return when {
            !targetUrl.isNullOrEmpty() -> normalizeToActiveAppUrl(targetUrl)
            !doctorId.isNullOrEmpty() -> "$baseUrl/patient/doctor?id=$doctorId"
            intent?.data != null -> normalizeToActiveAppUrl(intent.data)
            else -> null
        }
    }

    /**
     * Fades the splash out once. 500 ms after it is gone, it starts the permission prompts if the
     * activity is still alive.
     */
    private fun dismissSplashOverlay() {
        if (isSplashDismissed) return
        // The flag is set before any work, so repeated callers (timers, page finish, errors,
        // offline view) return at the top.
        isSplashDismissed = true

        // Stops the emoji cycle so no further frames are scheduled on the hidden overlay.
        splashShuffleRunnable?.let { mainHandler.removeCallbacks(it) }

        // Callers include WebView callbacks and timers, so the view work is posted to the UI
        // thread.
        runOnUiThread {
            try {
                // If the overlay is already hidden, nothing else happens, and this path does not
                // start the permission prompts.
                if (::binding.isInitialized && binding.layoutSplashOverlay.root.visibility == View.VISIBLE) {
                    val fadeOut = binding.layoutSplashOverlay.root.animate()
                        .alpha(0f).setDuration(280)
                    fadeOut.withEndAction {
                        binding.layoutSplashOverlay.root.visibility = View.GONE

                        // The delay gives the revealed page a moment before a system dialog covers
                        // it.
                        mainHandler.postDelayed({
                            if (!isFinishing && !isDestroyed) {

                                promptAllPermissions()
                            }
                        }, 500L)
                    }
                    fadeOut.start()
                }
            } catch (e: Throwable) {
                // If animating throws, the overlay is hidden directly, without the fade or the
                // permission prompt.
                if (::binding.isInitialized) {
                    binding.layoutSplashOverlay.root.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Asks the page to show its exit-rating modal. If the page answers HANDLED or true it keeps
     * control; otherwise the double-press rule applies. Example: presses at 0 and 1500 ms dismiss
     * the sticky queue notification and finish, while presses at 0 and 2500 ms only show the toast
     * again.
     */
    private fun handleExitPromptOrFinish() {
        runOnUiThread {
            try {
                binding.webView.evaluateJavascript(
                    "(function() { if (typeof window !== 'undefined' && typeof window.__norvetroShowExitRatingModal === 'function') { return String(window.__norvetroShowExitRatingModal()); } return 'UNHANDLED'; })()",
                    { result ->
                        val resultValue = result?.replace("\"", "")?.trim() ?: "UNHANDLED"

                        // evaluateJavascript returns a JSON value, so the quotes are stripped
                        // first: a JSON string HANDLED becomes plain HANDLED, and a missing result
                        // becomes UNHANDLED.
                        when {
                            resultValue == "HANDLED" || resultValue == "true" -> Unit
                            else -> {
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
                )
            } catch (e: Exception) {
                // If evaluateJavascript itself throws, the same double-press rule runs without
                // asking the page.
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
    private fun onFileChooserResult(result: ActivityResult) {
        // With no pending callback there is nobody to answer. Otherwise the result is, in order: a
        // single data Uri, every clip item, or the camera file. A cancelled chooser delivers null.
        if (fileUploadCallback == null) return
        var results: Array<Uri>? = null
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            when {
                data?.data != null -> results = arrayOf(data.data!!)
                // Multi-select from ACTION_GET_CONTENT arrives as clip data; three picked files
                // give a 3-element array.
                data?.clipData != null -> results = Array(data.clipData!!.itemCount) { data.clipData!!.getItemAt(it).uri }
                // A camera capture that writes to EXTRA_OUTPUT may return no data Uri, so the
                // saved path is checked instead.
                cameraPhotoPath != null -> {
                    val file = java.io.File(cameraPhotoPath!!)
                    // createTempFile already made the file, so a length of zero means the camera
                    // wrote nothing, and null is delivered.
                    if (file.exists() && file.length() > 0) results = arrayOf(Uri.fromFile(file))
                }
            }
        }
        // Clearing after delivery means the same callback is never answered twice.
        fileUploadCallback?.onReceiveValue(results)
        fileUploadCallback = null
    }

    private fun onCameraPermissionResult(isGranted: Boolean) {
        // The web request is granted exactly the resources it asked for once the OS permission is
        // held; otherwise it is denied.
        if (isGranted) pendingCameraPermissionRequest?.grant(pendingCameraPermissionRequest?.resources)
        else pendingCameraPermissionRequest?.deny()
        // Cleared after answering so a later result cannot answer the same request again.
        pendingCameraPermissionRequest = null
    }

    private fun onBatteryOptimizationResult(result: ActivityResult) {
        // Cleared before invoking, so a continuation that starts another request can store its own
        // callback.
        val callback = pendingBatteryOptimizationCallback
        pendingBatteryOptimizationCallback = null
        callback?.invoke()
    }

    /**
     * Throws IOException on failure; onShowFileChooser then leaves out the camera option.
     */
    @Throws(IOException::class)
    private fun createImageFile(): java.io.File {
        // The name is a yyyyMMdd_HHmmss timestamp in the device locale, followed by the random
        // suffix that createTempFile adds.
        val timeStamp = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault()).format(java.util.Date())
        return java.io.File.createTempFile("JPEG_${timeStamp}_", ".jpg", cacheDir)
    }

    /**
     * Full startup, run inside the catch-all in onCreate: anything thrown here leads to the crash
     * screen, while the many inner try blocks keep optional parts from doing so.
     */
    private fun initApp(savedInstanceState: Bundle?) {
        // The theme is set before the layout is inflated, so the inflated views take its
        // attributes.
        setTheme(R.style.Theme_NorveTro)
        WindowCompat.setDecorFitsSystemWindows(window, false) // Forces edge-to-edge

        // On API 30 and above, content may extend into the display cutout on any edge; the insets
        // listener then pads around it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }

        // React to alarm wakeup extras if applicable
        try {
            // Both extras are removed after handling, so the onResume that follows onCreate does
            // not stop the alarm a second time.
            val cancelNotifId = intent?.getIntExtra("extra_cancel_notif_id", 0) ?: 0
            val isUrgentAlarm = intent?.getBooleanExtra("IS_URGENT_ALARM", false) ?: false
            
            if (isUrgentAlarm || cancelNotifId > 0) {
                intent?.removeExtra("IS_URGENT_ALARM")
                intent?.removeExtra("extra_cancel_notif_id")
                
                // Lets the activity appear over the lock screen and turn the screen on when
                // launched for an urgent turn.
                wakeScreenForUrgentTurn()
                
                // Stop alarm ringtone
                SoundAlertManager.stopAlarm(this)
                
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                nm?.cancel(NotificationHelper.URGENT_ALARM_NOTIFICATION_ID) // dismiss fullscreen alarm notification

                // A positive id names the notification the user tapped; 0 means no specific
                // notification.
                if (cancelNotifId > 0 && nm != null) {
                    nm.cancel(cancelNotifId) // dismiss specific clicked notification
                }
            }
        } catch (e: Throwable) {
            Log.w("MainActivity", "Error handling urgent alarm launch extras: ${e.message}")
        }

        // Everything below may use binding; the failures above cannot touch views.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Store instance in WeakReference
        activeInstance = WeakReference(this)

        try {
            // Fixed text first; startSplashOverlayAnimations replaces it with the installed
            // versionName.
            binding.layoutSplashOverlay.footerVersionText.text = "NorveTro v0.1.01"
        } catch (e: Throwable) {
        }

        // The next line removes session_permissions_prompted at every activity creation, so the
        // once-per-session check in promptAllPermissions effectively means once per creation.
        prefs = getSharedPreferences("norvetro_prefs", Context.MODE_PRIVATE)

        // 1. RESET REDUNDANT/CONFLICTING SESSION-PERMISSION PROMPT FLAG
        prefs.edit().remove("session_permissions_prompted").apply()

        // 2. SELF-HEAL VERSION: Cleanup Cloudflare Worker URLs from custom_app_url if accidentally set
        val savedCustomUrl = prefs.getString("custom_app_url", null)
        // A custom URL on the worker host suffix, or an empty one, is removed, so
        // getActiveBaseAppUrl falls back to the bundled URLs.
        if (savedCustomUrl != null && (savedCustomUrl.contains("workers.dev") || savedCustomUrl.isEmpty())) {
            prefs.edit().remove("custom_app_url").apply()
        }

        // 3. SELF-HEAL VERSION: Migrate and redirect legacy cached CF-worker/old app paths to new production link
        val savedLastUrl = prefs.getString("last_visited_doctor_url", null)
        // && binds tighter than ||, so the test reads: (old portal host and not the app host) or
        // worker host. Only the two listed prefixes are rewritten; anything else is stored
        // unchanged.
        if (savedLastUrl != null && (savedLastUrl.contains("queue-portal.example") && !savedLastUrl.contains("app.queue-portal.example") || savedLastUrl.contains("workers.dev"))) {
            val newUrl = savedLastUrl
                .replace("https://queue-portal.example", "https://app.queue-portal.example")
                .replace("https://queue-worker.example", "https://app.queue-portal.example")
            prefs.edit().putString("last_visited_doctor_url", newUrl).apply()
        }

        try {
            // Channels are created before any notification in this class is posted; a failure is
            // only logged.
            NotificationHelper.createNotificationChannels(this)
        } catch (e: Throwable) {
            Log.w(TAG, "createNotificationChannels caught: ${e.message}")
        }

        // Apply the initial theme
        val isSystemDark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // A saved manual choice wins over the system night mode. For example, has_manual_theme
        // true with manual_theme_is_dark false gives light even while the system is dark.
        val hasManualTheme = prefs.getBoolean("has_manual_theme", false)
        val shouldBeDark = if (hasManualTheme) {
            prefs.getBoolean("manual_theme_is_dark", false)
        } else {
            isSystemDark
        }
        updateThemeMode(shouldBeDark)

        // Adjust SwipeRefreshLayout and TopAdContainer margins to the window insets
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, windowInsets ->
            try {
                // Status bars, navigation bars and the display cutout are combined into one inset
                // set; this is also the value stored in lastInsets.
                val systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
                lastInsets = systemInsets
                
                // Keyboard height, falling back to the bottom system inset
                val imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
                // While the keyboard is open its height replaces the navigation-bar inset, so the
                // WebView's bottom edge sits above the keyboard.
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
                    // Reassigning layoutParams triggers a new layout pass with the changed
                    // margins.
                    binding.swipeRefreshLayout.layoutParams = swipeParams
                }

                val adParams = binding.topAdContainer.layoutParams as? ViewGroup.MarginLayoutParams
                if (adParams != null) {
                    val density = resources.displayMetrics.density
                    // Status bar height converted to dp, with a minimum of 24. If density is not
                    // positive, 34 dp is used.
                    val topInsetDp = if (density > 0f) {
                        Math.round(systemInsets.top / density).coerceAtLeast(24)
                    } else {
                        34 // Safe fallback
                    }
                    // Example: density 2.75 and a 66 px top inset give 24 dp, so targetTopDp is 68
                    // and the top margin is 187 px.
                    val targetTopDp = 44 + topInsetDp
                    val marginPx = (targetTopDp * density).toInt()
                    
                    adParams.topMargin = marginPx
                    adParams.leftMargin = systemInsets.left
                    adParams.rightMargin = systemInsets.right
                    binding.topAdContainer.layoutParams = adParams
                }

                // Forward soft keyboard visibility to the WebView
                val isKeyboardOpen = windowInsets.isVisible(WindowInsetsCompat.Type.ime())
                // The page receives norvetro_keyboard_state with detail.open on every insets pass,
                // not only when the keyboard state changes.
                if (::binding.isInitialized) {
                    binding.webView.evaluateJavascript(
                        "try { window.dispatchEvent(new CustomEvent('norvetro_keyboard_state', { detail: { open: $isKeyboardOpen } })); } catch(e) {}",
                        null
                    )
                }

                // Pass the system insets on to the WebView
                applyWindowInsetsToWebView(systemInsets)
            } catch (_: Throwable) {}
            // Returned unchanged. Errors above are swallowed so a failure here does not break the
            // layout pass.
            windowInsets
        }

        // Each setup step has its own try, so one failure does not stop the rest of startup.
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
            // Registers for connectivity changes and shows the offline screen immediately when
            // there is no network.
            setupNetworkMonitoring()
        } catch (e: Throwable) {
            Log.e(TAG, "setupNetworkMonitoring failed", e)
        }

        // Register FCM Push Alert listeners
        try {
            // FcmManager.initialize receives this activity.
            FcmManager.initialize(this)
        } catch (e: Throwable) {
            Log.e(TAG, "FcmManager init failed", e)
        }

        // Start splash overlay animations
        try {
            // Animations start before the page is loaded, so the splash moves while the WebView
            // works.
            startSplashOverlayAnimations()
        } catch (e: Throwable) {
            Log.e(TAG, "startSplashOverlayAnimations failed", e)
        }

        // Initialize AdMob SDK with an initialization listener
        try {
            // The completion listener is empty; banner requests do not wait for it.
            MobileAds.initialize(this) { }
        } catch (e: Throwable) {
            Log.w(TAG, "AdMob initialization caught: ${e.message}")
        }

        // Initialize Unity Ads SDK
        try {
            // The listener only updates state and posts the deferred banner to the UI thread, the
            // same thread loadUnityBanner uses when it sets pendingBannerRunnable.
            UnityAds.initialize(applicationContext, UNITY_GAME_ID, false, object : IUnityAdsInitializationListener {
                override fun onInitializationComplete() {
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
                        // After a failed init the deferred banner is dropped, not run.
                        pendingBannerRunnable = null
                    }
                }
            })
        } catch (e: Throwable) {
            Log.w(TAG, "Unity Ads initialization caught: ${e.message}")
        }

        // Register BroadcastReceiver for the Google SMS Retriever API
        try {
            val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
            // Exported, because the retriever broadcast is sent by Play services from outside this
            // app's process.
            ContextCompat.registerReceiver(this, smsVerificationReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
        } catch (e: Throwable) {
            Log.w(TAG, "SMS Retriever registration caught: ${e.message}")
        }

        // Clear the WebView HTTP cache when the app version changes
        var currentVersionCode = 53
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            // On API 28 and above, longVersionCode is truncated to Int. If the lookup throws, the
            // literal assigned above remains.
            currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode
            }
        } catch (e: Exception) {}
        try {
            val lastVersionCode = prefs.getInt("last_cached_version_code", -1)
            // A fresh install stores -1, which never matches, so the first launch clears too.
            // After that, only a changed version code clears the WebView HTTP cache and the asset
            // cache.
            if (lastVersionCode != currentVersionCode) {
                prefs.edit().putInt("last_cached_version_code", currentVersionCode).apply()
                binding.webView.clearCache(true)
                WebAssetCacheManager.clearAllCaches(this)
            }
        } catch (e: Throwable) {}

        // Background check of manifest and preload web updates
        try {
            // When the cache manager calls back, the WebView HTTP cache is cleared so the next
            // load fetches fresh resources.
            WebAssetCacheManager.checkWebUpdatesAsync(this, getActiveBaseAppUrl()) {
                // Invalidate stale dynamic/HTML resources by flushing the WebView memory and disk cache
                runOnUiThread {
                    binding.webView.clearCache(true)
                }
            }
        } catch (e: Throwable) {}

        // Initialize Google Play In-App Updates
        try {
            // Creates the update manager and runs the first update check.
            initPlayStoreInAppUpdates()
        } catch (e: Throwable) {}

        // Setup Offline/Retry screen click binding
        binding.btnRetry.setOnClickListener {
            if (isOnline()) {
                // A manual retry resets failover, so the primary URL is tried again.
                hasFallenBackToSecondary = false
                showOnlineWebView()
                loadCurrentAppUrl()
            } else {
                showCleanOfflineView()
                Toast.makeText(this, "Still offline. Please check your connection.", Toast.LENGTH_SHORT).show()
            }
        }

        // restoreState returns null when the bundle holds no WebView state, in which case the
        // normal startup path runs. A successful restore counts as loaded and ready, so the splash
        // goes after 300 ms without waiting for the timers.
        if (savedInstanceState != null && binding.webView.restoreState(savedInstanceState) != null) {
            isFirstLoadSuccess = true
            isWebAppReady = true
            isPageLoaded = true
            showOnlineWebView()
            mainHandler.postDelayed({ dismissSplashOverlay() }, 300L)
        } else {
            if (!isOnline()) {
                // The offline view also dismisses the splash, so the offline screen is visible
                // immediately.
                showCleanOfflineView()
            } else {
                // Dismiss the splash once the minimum time has passed and the page is ready, at the latest after 3.5 seconds
                mainHandler.postDelayed({
                    // The minimum time has passed: dismiss now if the page is ready, otherwise
                    // leave it to onPageFinished or onWebAppReady.
                    isMinSplashElapsed = true
                    if (isWebAppReady || isPageLoaded) {
                        if (!isSplashDismissed) {
                            dismissSplashOverlay()
                        }
                    }
                }, 2000L)

                mainHandler.postDelayed({
                    // Hard cap: at 3500 ms the splash is dismissed whatever the page state.
                    dismissSplashOverlay()
                }, 3500L)

                // An intent destination takes priority over the computed start page.
                if (!navigateToIntentDestination(intent)) {
                    loadCurrentAppUrl()
                }
            }
        }
    }

    // Removes native ad banners for a slot (or all slots) and notifies the web app
    fun hideNativeBanner(slotId: String?) {
        // Every container change happens on the UI thread.
        runOnUiThread {
            try {
                if (slotId != null) {
                    // A single slot is released; a null id clears every slot and drops any
                    // deferred Unity load.
                    activeAdSlots.remove(slotId)
                } else {
                    activeAdSlots.clear()
                    pendingBannerRunnable = null
                }
                // Top slots are ids ending in _top, except exit_modal_top, which has its own
                // container. Example: home_top is a top slot; home_bottom and exit_modal_top are
                // not.
                val isTopSlot = slotId != null && slotId.endsWith("_top") && slotId != "exit_modal_top"

                // Closing the exit modal shows the bottom container again only if it still holds a
                // view and one of the four listed bottom slots is still active.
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

                // Top-slot and clear-all requests empty the top container.
                if (slotId == null || isTopSlot) {
                    binding.topAdContainer.removeAllViews()
                    binding.topAdContainer.visibility = View.GONE
                }

                // Reads as: null, or (not the exit modal and not a top slot). Any other slot id
                // therefore empties the bottom container.
                if (slotId == null || slotId != "exit_modal_top" && !isTopSlot) {
                    binding.bottomAdContainer.removeAllViews()
                    binding.bottomAdContainer.visibility = View.GONE
                }

                // The page receives norvetro_native_ad_hidden; a null id appears in the detail as
                // the text null.
                binding.webView.evaluateJavascript(
                    "try { window.dispatchEvent(new CustomEvent('norvetro_native_ad_hidden', { detail: { slotId: '$slotId' } })); } catch(e) {}",
                    null
                )
            } catch (e: Exception) {
                Log.e("NorveTroAds", "Error in hideNativeBanner: ${e.message}")
            }
        }
    }

    /**
     * Installs a page script that finds the doctor id in the URL's id parameter and the saved
     * patient number in localStorage under patientNumber_<id>. It calls
     * AndroidBridge.startPatientQueueTracking when the id and number pair changes, and
     * updateOngoingQueue on every check. Checks run 200 and 800 ms after each pushState,
     * replaceState and popstate, because single-page navigation loads no new document. Pages
     * saying the doctor is OUT or UNAVAILABLE are skipped; all other pages count as in.
     */
    private fun injectGlobalTrackingWatcher(view: WebView?) {
        // The window flag means the repeated injections from onPageStarted and onPageFinished
        // install the history hooks only once per document.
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

    /**
     * Makes the page behave as if it were in a native environment. It sets the Android marker
     * flags and hides APK download links with an injected style. window.Notification is replaced
     * by a shim that forwards to AndroidBridge.showNotification and always reports permission as
     * granted. navigator.share and canShare are added, backed by the bridge share method, when the
     * WebView lacks them.
     */
    private fun injectNotificationPolyfill(view: WebView?) {
        // requireInteraction maps to the urgent level and everything else to normal. The style
        // element id prevents a second copy on re-injection.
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
     * Decides whether a back press at this URL should leave the app. Null or blank counts as root,
     * and so does a path that, after trailing slashes are trimmed, is empty, /index.html,
     * /patient, /doctor or /doctor/dashboard. Example: /patient/ trims to /patient and is root;
     * /patient/doctor is not.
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
            rawUrl.endsWith("/") || rawUrl.endsWith(".com") || rawUrl.endsWith(".org") ||
                rawUrl.contains("/doctor/dashboard")
        }
    }

    /**
     * Requests review info and then launches the flow. With interactiveFallback, an exception or a
     * failed request opens the Play Store listing instead.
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

    /**
     * Second step of the review flow; it runs in the request task's completion listener.
     */
    private fun launchInAppReviewFlow(
        reviewManager: ReviewManager,
        interactiveFallback: Boolean,
        requestTask: Task<ReviewInfo>
    ) {
        // A failed request only falls back to the store listing when the caller asked for it.
        if (!requestTask.isSuccessful) {
            if (interactiveFallback) openPlayStore()
            return
        }

        val reviewInfo = requestTask.result
        val launchTask = reviewManager.launchReviewFlow(this, reviewInfo)
        // The completion listener only logs; no value is passed back to the page.
        launchTask.addOnCompleteListener {
            launchInAppReviewDone()
        }
    }

    private fun launchInAppReviewDone() {
        Log.d(TAG, "In-app review flow completed")
    }

    /**
     * Builds and loads an AdMob banner for an active slot: an MREC for format mrec or the exit
     * modal, otherwise an anchored adaptive banner. Placing the view into a container and any
     * Unity fallback are handled by LoadAdmobBannerListener, which receives all the sizing values.
     */
    internal fun loadAdmobBanner(slot: String?, format: String?, fallbackToUnity: Boolean) {
        runOnUiThread {
            try {
                // The slot was hidden before this ran, so no ad is requested.
                if (slot != null && !activeAdSlots.contains(slot)) {
                    Log.d("NorveTroAds", "Slot '$slot' is not active. Skipping loadAdmobBanner.")
                    return@runOnUiThread
                }

                val isBigBanner = (format == "mrec") || (slot == "exit_modal_top")
                val isTopBanner = slot != null && slot.endsWith("_top") && slot != "exit_modal_top"
                val isSmallBanner = !isBigBanner

                val metrics = resources.displayMetrics
                val density = metrics.density
                // Width in dp is the screen width minus 16, capped at 576 and at least 320.
                // Example: 1080 px at density 2.625 is 411 dp, so 395 dp is requested.
                val screenWidthDp = (metrics.widthPixels / density).toInt()
                val availableWidthDp = screenWidthDp - 16
                val finalWidthDp = minOf(availableWidthDp, 576).coerceAtLeast(320)

                // The big unit serves both MREC formats and the exit modal; every other banner
                // uses the small unit.
                val unitId = if (isBigBanner) ADMOB_BIG_BANNER_ID else ADMOB_SMALL_BANNER_ID
                val adSize = if (isBigBanner) AdSize.MEDIUM_RECTANGLE else AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, finalWidthDp)

                Log.d("NorveTroAds", "Requesting AdMob banner ($unitId, size=$adSize) for slot: $slot")

                val adView = AdView(this)
                adView.adUnitId = unitId
                adView.setAdSize(adSize)

                adView.adListener = LoadAdmobBannerListener(slot, this, adView, isTopBanner, isSmallBanner, finalWidthDp, density, isBigBanner, adSize, fallbackToUnity, format)

                val adRequest = AdRequest.Builder().build()
                // loadAd is asynchronous; success or failure arrives in the listener set above.
                adView.loadAd(adRequest)
            } catch (t: Throwable) {
                Log.e("NorveTroAds", "Error in loadAdmobBanner: ${t.message}")
            }
        }
    }

    /**
     * Loads a rewarded ad and shows it as soon as it loads. The unit id is the ADMOB_BIG_BANNER_ID
     * value. A load failure tries Unity once when fallbackToUnity is set; otherwise completion is
     * reported so the page can continue.
     */
    internal fun loadAndShowAdmobRewardedAd(contactId: String?, fallbackToUnity: Boolean) {
        val adUnitId = ADMOB_BIG_BANNER_ID
        val adRequest = AdRequest.Builder().build()

        RewardedAd.load(this, adUnitId, adRequest, object : RewardedAdLoadCallback() {
            override fun onAdLoaded(rewardedAd: RewardedAd) {
                // This lambda runs when the user earns the reward; closing the ad before that
                // dispatches nothing.
                rewardedAd.show(this@MainActivity) {
                    dispatchRewardCompleted(contactId)
                }
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                if (fallbackToUnity) {
                    // false here means Unity will not hand back to AdMob, so at most one switch
                    // between networks happens.
                    loadAndShowUnityRewardedAd(contactId, false)
                } else {
                    dispatchRewardCompleted(contactId)
                }
            }
        })
    }

    /**
     * Unity counterpart of loadAndShowAdmobRewardedAd. A load failure tries AdMob once when
     * tryAdmobFallback is set, otherwise it reports completion.
     */
    private fun loadAndShowUnityRewardedAd(contactId: String?, tryAdmobFallback: Boolean = false) {
        val placementId = UNITY_REWARDED_PLACEMENT_ID

        UnityAds.load(placementId, object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(loadedPlacementId: String) {
                // The outcome of showing goes to UnityRewardShowListener, which receives the id
                // and the fallback flag.
                UnityAds.show(this@MainActivity, loadedPlacementId, UnityAdsShowOptions(), UnityRewardShowListener(this@MainActivity, contactId, tryAdmobFallback))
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
     * Routes a page banner request. It registers the slot, then applies container rules by slot
     * name before handing off to loadAdmobBanner with Unity fallback. Bottom slots are suppressed
     * during a critical queue, the exit modal hides both other containers, and a top slot hides
     * the bottom container. Any other slot hides the top container and loads only when neither the
     * modal nor queue suppression is active.
     */
    private fun loadNativeBannerOnUiThread(slot: String?, format: String?, network: String?) {
        try {
            Log.d("NorveTroAds", "Requested banner slot: $slot, format: $format, network: $network")
            if (slot != null) {
                // The slot is added before the checks, so a suppressed bottom slot still counts as
                // active afterwards.
                activeAdSlots.add(slot)
            }

            val isTopBanner = slot != null && slot.endsWith("_top") && slot != "exit_modal_top"
            // Every slot that is neither a top slot nor exit_modal_top is treated as a bottom
            // slot.
            val isBottomBanner = !isTopBanner && slot != "exit_modal_top"
            
            if (isCriticalQueueActive && isBottomBanner) {
                Log.d("NorveTroAds", "Critical queue active. Suppressing bottom banner for slot: $slot")
                binding.bottomAdContainer.removeAllViews()
                binding.bottomAdContainer.visibility = View.GONE
                return
            }

            if (slot == "exit_modal_top") {
                // While this flag is set, standard bottom requests below are skipped until
                // hideNativeBanner clears it.
                isExitModalActive = true
                binding.bottomAdContainer.removeAllViews()
                binding.bottomAdContainer.visibility = View.GONE
                binding.topAdContainer.visibility = View.GONE
                Log.d("NorveTroAds", "Exit modal: Google AdMob MREC Primary with Unity fallback")
                loadAdmobBanner(slot, format, true)
                return
            }

            if (isTopBanner) {
                // Only one of the top and bottom containers is visible at a time.
                binding.bottomAdContainer.visibility = View.GONE
                Log.d("NorveTroAds", "Top banner ($slot): AdMob Primary with Unity fallback")
                loadAdmobBanner(slot, format, true)
            } else {
                binding.topAdContainer.visibility = View.GONE
                if (!isExitModalActive && !isCriticalQueueActive) {
                    Log.d("NorveTroAds", "Standard banner ($slot): AdMob Primary with Unity fallback")
                    loadAdmobBanner(slot, format, true)
                }
            }
        } catch (e: Exception) {
            Log.e("NorveTroAds", "Error in loadNativeBanner: ${e.message}")
        }
    }

    /**
     * Loads a Unity banner for an active slot, deferring until the SDK is ready. The size is
     * 300x250 for MREC-type requests and 320x50 otherwise. Placement into a container and any
     * AdMob fallback happen in UnityBannerListener.
     */
    internal fun loadUnityBanner(slot: String?, format: String?, fallbackToAdmob: Boolean = false) {
        runOnUiThread {
            try {
                if (slot != null && !activeAdSlots.contains(slot)) return@runOnUiThread
                // Defer the request until Unity Ads has finished initializing
                if (!isUnityInitialized && !UnityAds.isInitialized()) {
                    // Only the latest deferred request is kept. It checks the slot again when it
                    // finally runs, so a slot hidden while waiting gets no banner.
                    pendingBannerRunnable = Runnable {
                        if (slot == null || activeAdSlots.contains(slot)) {
                            loadUnityBanner(slot, format, fallbackToAdmob)
                        }
                    }
                    return@runOnUiThread
                }
                
                val isBigBanner = (format == "mrec") || (slot == "exit_modal_top")
                val isTopBanner = slot != null && slot.endsWith("_top") && slot != "exit_modal_top"
                val placementId = UNITY_BANNER_PLACEMENT_ID
                val bannerSize = if (isBigBanner) UnityBannerSize(300, 250) else UnityBannerSize(320, 50)
                
                Log.d("NorveTroAds", "Requesting Unity banner (placement=$placementId, size=$bannerSize) for slot: $slot")
                val bannerView = BannerView(this, placementId, bannerSize)
                bannerView.listener = UnityBannerListener(slot, this, isTopBanner, isBigBanner, fallbackToAdmob, format)
                // load is asynchronous; its outcome arrives in the listener.
                bannerView.load()
            } catch (t: Throwable) {
                Log.e("NorveTroAds", "Error loading Unity Ads banner: ${t.message}")
            }
        }
    }

    /**
     * Loads the intent's destination when there is one, the binding exists and the device is
     * online. It returns false otherwise, so initApp can fall back to the start page; onNewIntent
     * ignores the result.
     */
    private fun navigateToIntentDestination(intent: Intent): Boolean {
        val destinationUrl = getDestinationUrl(intent)
        if (destinationUrl.isNullOrEmpty() || !::binding.isInitialized || !isOnline()) {
            return false
        }

        hasPageError = false
        showOnlineWebView()
        binding.webView.loadUrl(destinationUrl)
        return true
    }

    // ════════════════════════════════════════════════════════
    //  PERMISSION FLOW CALLBACKS
    // ════════════════════════════════════════════════════════

    private fun onNotificationPermissionResult(isGranted: Boolean) {
        // When granted, the sticky notifications are rebuilt from stored state in
        // norvetro_patient_tracking and norvetro_prefs.
        if (isGranted) {
            val trackPrefs = getSharedPreferences("norvetro_patient_tracking", Context.MODE_PRIVATE)
            val isTracking = trackPrefs.getBoolean("is_tracking", false)
            val savedDate = trackPrefs.getString("tracking_date", null)
            val todayStr = NotificationHelper.getTodayDateString()
            // A missing tracking date counts as today. Example: tracking with today's date, a
            // doctor id and number 12 reposts the queue notification; a date from another day
            // dismisses it instead.
            val isSameDay = savedDate == null || savedDate == todayStr

            val savedDocId = trackPrefs.getString("doctor_id", null)
            val savedDocName = trackPrefs.getString("doctor_name", "Doctor") ?: "Doctor"
            val patientNumber = trackPrefs.getInt("patient_number", 0)

            if (isTracking && isSameDay && !savedDocId.isNullOrEmpty() && patientNumber > 0) {
                NotificationHelper.showStickyQueueNotification(applicationContext, savedDocId, savedDocName, patientNumber)
            } else if (!isSameDay) {
                NotificationHelper.dismissStickyQueueNotification(applicationContext)
            }

            val appPrefs = getSharedPreferences("norvetro_prefs", Context.MODE_PRIVATE)
            // The role is trimmed and lowercased, so Doctor and doctor with surrounding spaces
            // both match.
            val currentRole = appPrefs.getString("saved_user_role", "")?.trim()?.lowercase() ?: ""
            val isOnlineSaved = trackPrefs.getBoolean("doctor_is_online", false)
            if (isOnlineSaved && currentRole == "doctor") {
                val savedOnlineName = trackPrefs.getString("doctor_online_name", "Doctor")
                val savedOnlineAddr = trackPrefs.getString("doctor_online_address", "")
                val savedOnlineNum = trackPrefs.getInt("doctor_online_number", 0)
                NotificationHelper.showDoctorOnlineStickyNotification(
                    applicationContext, savedOnlineName, savedOnlineAddr, savedOnlineNum
                )
            } else if (!isOnlineSaved || (currentRole.isNotBlank() && currentRole != "doctor")) {
                // Dismissed when not marked online, or when a non-empty role other than doctor is
                // saved. An online flag with an empty role leaves the notification as it is.
                NotificationHelper.dismissDoctorOnlineStickyNotification(applicationContext)
            }
        }

        // Advance the sequence to the next step
        if (isPermissionSequenceActive) {
            // The denied case also reaches this line, so a refusal does not stall the sequence.
            AdvancePermissionSequenceDelay(this).invoke()
        }
    }

    // ════════════════════════════════════════════════════════
    //  NETWORK & APP UPDATE LOGIC
    // ════════════════════════════════════════════════════════

    private fun setupNetworkMonitoring() {
        // The manager is stored for unregistering in onDestroy.
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        // Network callbacks are delivered off the main thread, so each one moves to the UI thread
        // before touching views.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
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
            // Only networks that declare INTERNET capability are reported. A registration failure
            // is logged, and the offline check below still runs.
            connectivityManager?.registerNetworkCallback(request, networkCallback!!)
        } catch (e: Throwable) {
            Log.w(TAG, "Network callback registration failed: ${e.message}")
        }

        // An initial check, because the callback reports changes only after registration.
        if (!isOnline()) {
            showCleanOfflineView()
        }
    }

    /**
     * On recovery, web assets and the Play update status are refreshed. If the offline banner or
     * offline screen is showing, the banner turns green, the WebView shows, the page reloads when
     * nothing has loaded yet or it had failed, and the banner hides after 2500 ms. On loss, the
     * red banner shows, plus the full offline screen if no page has loaded successfully yet.
     */
    private fun onNetworkStatusChanged(isOnline: Boolean) {
        // Cancels a pending hide from an earlier recovery before changing the banner.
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

            // With neither the banner nor the offline screen visible there is nothing to restore,
            // so a routine network switch leaves the page alone.
            if (binding.layoutNetworkBanner.visibility == View.VISIBLE || binding.layoutOffline.visibility == View.VISIBLE) {
                binding.layoutNetworkBanner.setBackgroundColor(ContextCompat.getColor(this, R.color.banner_online))
                binding.tvNetworkBanner.text = getString(R.string.online_banner_text)
                binding.ivNetworkStatus.setImageResource(android.R.drawable.stat_sys_upload_done)
                showOnlineWebView()

                // A page that has already loaded cleanly is kept as it is instead of being
                // reloaded.
                if (!isFirstLoadSuccess || hasPageError) {
                    loadCurrentAppUrl()
                }

                bannerHideRunnable = Runnable {
                    binding.layoutNetworkBanner.visibility = View.GONE
                }
                // Stored in bannerHideRunnable so the next status change can cancel it.
                mainHandler.postDelayed(bannerHideRunnable!!, 2500)
            }
        } else {
            showOfflineBanner()
            if (!isFirstLoadSuccess) {
                showCleanOfflineView()
            }
        }
    }

    /**
     * Tries three ways: the market URI in the Play Store app, then the https listing in the Play
     * Store app, then the https listing in any handler. A toast is shown only if every attempt
     * throws.
     */
    fun openPlayStore() {
        runOnUiThread {
            try {
                try {
                    val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                    marketIntent.setPackage("com.android.vending")
                    // The flags open the store in its own task and reset it if it was already
                    // showing something.
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    startActivity(marketIntent)
                } catch (e: Exception) {
                    val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                    webIntent.setPackage("com.android.vending")
                    webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        startActivity(webIntent)
                    } catch (e2: Exception) {
                        // Without a package, any browser can open the https listing.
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

    private fun onPhoneNumberHintResult(result: ActivityResult) {
        // Sends the chosen number to the page as norvetro_phone_hint, reduced to its last ten
        // digits. Example: a 12-digit number with country code keeps only its last 10 digits; a
        // number with fewer than ten digits sends nothing.
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            try {
                val phoneNumberFromApi = Identity.getSignInClient(this)
                    .getPhoneNumberFromIntent(result.data!!)

                // Clean and format phone number (keep last 10 digits)
                val onlyDigits = phoneNumberFromApi.replace(Regex("[^0-9]"), "")
                val cleanPhone = if (onlyDigits.length >= 10) onlyDigits.takeLast(10) else onlyDigits

                if (cleanPhone.length == 10) {
                    if (::binding.isInitialized) {
                        // JSONObject.quote produces a quoted, escaped JavaScript string literal
                        // for insertion into the script.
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
            // Battery optimization only needs asking when the app is not yet exempt; without a
            // PowerManager this counts as not needed.
            val needsBattery = powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)

            // If both have already been granted, don't trigger prompts at all
            if (!needsNotification && !needsBattery) {
                return@runOnUiThread
            }

            // 3. Session check: prompt at most once per session.
            // A forced prompt bypasses this check.
            if (!force) {
                if (prefs.getBoolean("session_permissions_prompted", false)) {
                    return@runOnUiThread
                }
            }

            // Mark session as prompted immediately
            prefs.edit().putBoolean("session_permissions_prompted", true).apply()

            // A forced restart begins again at the notification step with a fresh focus-retry
            // budget.
            isPermissionSequenceActive = true
            currentPermissionStep = 0
            windowFocusRetryCount = 0

            advancePermissionSequence()
        }
    }

    /**
     * Turning suppression on removes the bottom banner and releases its four slot ids. Turning it
     * off only clears the flag, so bottom banners return when the page next requests a slot.
     */
    fun setActiveQueueAdSuppressed(suppressed: Boolean) {
        runOnUiThread {
            isCriticalQueueActive = suppressed
            Log.d("NorveTroAds", "setActiveQueueAdSuppressed updated to: $suppressed")
            if (suppressed) {
                // Hide the bottom ad and release its slots while a queue is active
                binding.bottomAdContainer.removeAllViews()
                binding.bottomAdContainer.visibility = View.GONE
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
        // An always-enabled callback: every back press comes here, and the page decides first,
        // then the URL rules below.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Tracking state is read at press time; a tracked patient number above 0 means
                // leaving the app minimizes it instead of exiting.
                val trackingPrefs = getSharedPreferences("norvetro_patient_tracking", Context.MODE_PRIVATE)
                val isTracking = trackingPrefs.getBoolean("is_tracking", false)
                val trackedPatientNumber = trackingPrefs.getInt("patient_number", 0)

                // Get URL before evaluating JS
                val preJsUrl = binding.webView.url ?: ""

                // Let the web page handle the back press first
                val handledJs = "(function() { if (typeof window !== 'undefined' && typeof window.__norvetroHandleBackPressed === 'function') { return String(window.__norvetroHandleBackPressed()); } return 'UNHANDLED'; })()"
                // The page answer is a JSON string. HANDLED or true and NAVIGATE_BACK leave
                // everything to the page, and ROOT_EXIT means the page is at its root. Any other
                // value, including UNHANDLED or null, falls through to the URL rules.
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
                        if (isTracking && trackedPatientNumber > 0) {
                            try {
                                Toast.makeText(applicationContext, "NorveTro is monitoring your turn in the background", Toast.LENGTH_SHORT).show()
                            } catch (e: Exception) {}
                            // moveTaskToBack keeps the activity alive, so queue tracking continues
                            // in the background.
                            moveTaskToBack(true)
                        } else {
                            handleExitPromptOrFinish()
                        }
                        return@evaluateJavascript
                    }

                    // ── Fallback to URL-based routing ──
                    var path = ""
                    try {
                        // A parse failure leaves the path empty, which sends the press on to the
                        // root check.
                        path = Uri.parse(preJsUrl).path ?: ""
                        path = path.trimEnd('/')
                    } catch (e: Exception) {}

                    // Example: a URL with path /patient/doctor and query id=7 goes to /patient,
                    // and the saved last doctor URL is cleared.
                    if (path.startsWith("/patient/") || path == "/patient/doctor" || preJsUrl.contains("/patient/doctor")) {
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
                        // Reads doctor_id from norvetro_prefs, not from the tracking file used
                        // above.
                        val docId = prefs.getString("doctor_id", null)
                        if (!docId.isNullOrEmpty()) {
                            binding.webView.loadUrl("$base/doctor/dashboard")
                        } else {
                            binding.webView.loadUrl("$base/doctor")
                        }
                        return@evaluateJavascript
                    } else {
                        // On root paths: minimize or prompt to exit; elsewhere go back in history
                        if (isRootUrl(preJsUrl)) {
                            if (isTracking && trackedPatientNumber > 0) {
                                try {
                                    Toast.makeText(applicationContext, "NorveTro is monitoring your turn in the background", Toast.LENGTH_SHORT).show()
                                } catch (e: Exception) {}
                                moveTaskToBack(true)
                            } else {
                                handleExitPromptOrFinish()
                            }
                        } else {
                            // Otherwise the WebView goes back in its history. An empty history on
                            // a non-root page also ends in minimizing or the exit prompt.
                            if (binding.webView.canGoBack()) {
                                binding.webView.goBack()
                            } else {
                                if (isTracking && trackedPatientNumber > 0) {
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

    /**
     * Pull-to-refresh is disabled. If it were enabled, the listener would only stop the spinner
     * without reloading.
     */
    private fun setupSwipeRefresh() {
        binding.swipeRefreshLayout.isEnabled = false
        binding.swipeRefreshLayout.setColorSchemeResources(R.color.primary)
        binding.swipeRefreshLayout.setOnRefreshListener {
            binding.swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * Configures the WebView settings, cookies and JavaScript bridges. It then installs a client
     * that serves cached assets, routes URLs, injects scripts and handles failover, and a chrome
     * client for popups, camera requests and file uploads.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // Hardware-accelerated rendering
        binding.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // If reading the instance's user agent throws, the platform default is used. The app
        // marker is appended so requests identify the app.
        val systemUA = runCatching { binding.webView.settings.userAgentString }.getOrElse { WebSettings.getDefaultUserAgent(this) }
        appUserAgent = "$systemUA NorveTroAndroidApp/0.1.01"

        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            // Pages loaded over https may not load http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT

            // Text zoom slightly above 100%
            textZoom = 105

            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false) // Disable pinch-to-zoom
            // Multiple windows are enabled so window.open reaches onCreateWindow below instead of
            // replacing the current page.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            // Must come after systemUA is read above, or the marker would be appended to an
            // already modified string on later reads.
            userAgentString = appUserAgent
        }
        
        // Disable default scroll bars and overscroll
        binding.webView.overScrollMode = View.OVER_SCROLL_NEVER
        binding.webView.isVerticalScrollBarEnabled = false
        binding.webView.isHorizontalScrollBarEnabled = false

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are accepted so cross-site frames inside the page keep their
        // sessions.
        cookieManager.setAcceptThirdPartyCookies(binding.webView, true)

        val webAppInterface = WebAppInterface(this)
        // One bridge object is exposed under two names. The injected scripts call AndroidBridge,
        // and the share shim also tries Android.
        binding.webView.addJavascriptInterface(webAppInterface, "AndroidBridge")
        binding.webView.addJavascriptInterface(webAppInterface, "Android")


        binding.webView.webViewClient = object : WebViewClient() {
            // Runs on a WebView worker thread for each request. A non-null response from the asset
            // cache is served; null or any error lets the normal network load proceed.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                if (request != null) {
                    try {
                        val response = WebAssetCacheManager.interceptAssetRequest(
                            this@MainActivity,
                            request,
                            appUserAgent
                        )
                        if (response != null) return response
                    } catch (_: Throwable) {}
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // With no URL, returning false leaves the load to the WebView.
                val urlStr = request?.url?.toString() ?: return false

                // Handle custom schemes first
                if (handleCustomUrlSchemes(urlStr)) return true

                // Keep app and verified payment URLs inside the WebView;
                // other web URLs open in the external browser.
                if (!isNorveTroInternalUrl(urlStr) && !isVerifiedPaymentUrl(urlStr)) {
                    // true tells the WebView not to load the URL itself.
                    openInExternalBrowser(urlStr)
                    return true
                }

                // Normalize source-domain OAuth callbacks to the active app domain so
                // Google/Firebase returns to the web app instead of the naked source host.
                val host = runCatching { Uri.parse(urlStr).host?.lowercase() }.getOrNull()
                // If the active base URL has no host, the fixed app host is used for the
                // comparison.
                val activeHost = Uri.parse(getActiveBaseAppUrl()).host?.lowercase()
                    ?: "app.medqueue.example"
                // Example: a callback on a subdomain of the source domain, while the active host
                // differs, is rewritten by normalizeToActiveAppUrl to the same path and query on
                // the active base.
                val isSourceOauthDomain = host != null && host != activeHost && (
                    host == "medqueue.example" ||
                    host.endsWith(".medqueue.example") ||
                    host == "medqueue-web.example"
                )
                if (isSourceOauthDomain) {
                    val normalized = normalizeToActiveAppUrl(urlStr)
                    // The load is redirected only when normalization changed the string, so an
                    // unchanged URL is not reloaded over and over.
                    if (!normalized.isNullOrEmpty() && normalized != urlStr) {
                        view?.loadUrl(normalized)
                        return true
                    }
                }

                // Returning false lets WebView handle the URL loading natively,
                // preserving the browser history for back navigation.
                return false
            }

            // Clears the error flag for the new load and injects scripts early; onPageFinished
            // injects them again once the document has finished loading.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                hasPageError = false
                applyWindowInsetsToWebView()
                // Inject polyfill + tracker as early as possible
                injectNotificationPolyfill(view)
                injectGlobalTrackingWatcher(view)
                // Inject the installed app version
                try {
                    // These are fixed literals, not values read from the package like the splash
                    // footer.
                    view?.evaluateJavascript("window.__NORVETRO_INSTALLED_APP_VERSION__ = '0.1.01'; window.__NORVETRO_INSTALLED_APP_VERSION_CODE__ = 68;", null)
                } catch (_: Throwable) {}
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Set even for error pages; the 2000 ms splash timer reads it.
                isPageLoaded = true
                binding.swipeRefreshLayout.isRefreshing = false
                applyWindowInsetsToWebView()

                // Inject the installed app version
                try {
                    view?.evaluateJavascript("window.__NORVETRO_INSTALLED_APP_VERSION__ = '0.1.01'; window.__NORVETRO_INSTALLED_APP_VERSION_CODE__ = 68;", null)
                } catch (_: Throwable) {}

                // Only a clean finish while online counts as a first success; otherwise the
                // offline view is shown.
                if (!hasPageError && isOnline()) {
                    isFirstLoadSuccess = true
                    showOnlineWebView()
                    // Re-inject notification polyfill + tracking watcher
                    injectNotificationPolyfill(view)
                    injectGlobalTrackingWatcher(view)

                    // Dismiss the splash once its minimum display time has elapsed
                    if (isMinSplashElapsed && (isWebAppReady || isFirstLoadSuccess) && !isSplashDismissed) {
                        // If the minimum time has not passed yet, the 2000 ms timer in initApp
                        // does the dismissal instead.
                        dismissSplashOverlay()
                    }

                    // Prompt for permissions shortly after the page has loaded
                    mainHandler.postDelayed({
                        // Skipped while a sequence is running. The session flag inside
                        // promptAllPermissions stops later pages from prompting again.
                        if (!isFinishing && !isDestroyed && !isPermissionSequenceActive) {
                            promptAllPermissions()
                        }
                    }, 800)

                    // Tracker rehydration
                    val trackingPrefs = getSharedPreferences("norvetro_patient_tracking", Context.MODE_PRIVATE)
                    val isTrackingFlag = trackingPrefs.getBoolean("is_tracking", false)
                    val trackingDate = trackingPrefs.getString("tracking_date", null)
                    // A missing date counts as today. Stale tracking dismisses the sticky
                    // notification. Current tracking writes the number back into localStorage
                    // under patientNumber_<doctor id>, the key the watcher script reads, and
                    // announces it with norvetro:patientNumberRestored.
                    val isTrackingToday = (trackingDate == null || trackingDate == NotificationHelper.getTodayDateString())
                    val docId = trackingPrefs.getString("doctor_id", null)
                    val patNum = trackingPrefs.getInt("patient_number", 0)

                    if (!isTrackingToday && isTrackingFlag) {
                        NotificationHelper.dismissStickyQueueNotification(applicationContext)
                    } else {
                        if (isTrackingFlag && !docId.isNullOrEmpty() && patNum > 0) {
                            // The doctor id is inserted with JSONObject.quote; the number is an
                            // Int, so plain interpolation is enough.
                            val restoreJs = """
                            (function() {
                                try {
                                    var docId = ${JSONObject.quote(docId)};
                                    var num = "$patNum";
                                    localStorage.setItem("patientNumber_" + docId, num);
                                    window.dispatchEvent(new CustomEvent("norvetro:patientNumberRestored", {
                                        detail: { doctorId: docId, patientNumber: num }
                                    }));
                                } catch (e) {}
                            })();
                        """.trimIndent()
                            view?.evaluateJavascript(restoreJs, null)
                        }
                    }
                } else {
                    showCleanOfflineView()
                }
            }

            // Only a 5xx on the main frame triggers failover; 4xx and subresource errors are
            // ignored. A missing response counts as 200.
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                val statusCode = errorResponse?.statusCode ?: 200
                val isMainFrame = request?.isForMainFrame == true
                // 5xx on the main frame: the primary domain may be down, try the secondary one
                if (isMainFrame && statusCode in 500..599) {
                    dismissSplashOverlay()
                    // If failover is refused, the error page the server returned stays visible.
                    tryFailoverToSecondaryDomain(request?.url?.toString())
                }
            }

            // Errors in subresources are ignored. A main-frame error closes the splash and tries
            // failover before falling back to the offline screen.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only HTTP/network errors on the main frame should affect the displayed page
                val isMainFrame = request?.isForMainFrame == true
                if (isMainFrame) {
                    dismissSplashOverlay() // Close the startup logo while we let failover run.
                    val urlStr = request?.url?.toString()
                    // If primary domain fails and secondary domain is available, failover without
                    // flashing the offline screen.
                    if (isOnline()) {
                        // Failover is attempted only while online; offline, the offline view is
                        // shown directly.
                        if (tryFailoverToSecondaryDomain(urlStr)) return
                    }
                    // Makes onPageFinished show the offline view for this load and makes network
                    // recovery reload.
                    hasPageError = true
                    showCleanOfflineView()
                }
            }
        }

        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
            }

            // The popup URL comes from the hit test on the tapped element and can be empty, for
            // example for script-opened windows. Those, along with internal and payment URLs, get
            // a new WebView with PopupWebViewClient, returned through the transport message.
            // Custom schemes and other external URLs are handled outside the app, and no window is
            // created.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                val hitTestResult = view?.hitTestResult
                val popupUrl = hitTestResult?.extra

                if (!popupUrl.isNullOrBlank()) {
                    // Keep app/payment popups in-app, but route other web popups externally
                    // to avoid the blank Sign in about:blank window.
                    if (handleCustomUrlSchemes(popupUrl)) {
                        return false
                    }

                    if (!isNorveTroInternalUrl(popupUrl) && !isVerifiedPaymentUrl(popupUrl)) {
                        openInExternalBrowser(popupUrl)
                        return false
                    }
                }

                val popupWebView = WebView(this@MainActivity).apply {
                    webViewClient = PopupWebViewClient(this@MainActivity)
                }

                // The WebView waits for its transport to be filled and the message sent; returning
                // true without doing so would leave the popup unattached.
                val transport = resultMsg?.obj as? WebView.WebViewTransport
                if (transport != null) {
                    transport.webView = popupWebView
                    resultMsg?.sendToTarget()
                    return true
                }

                return false
            }

            // A request that includes video capture is granted in full once the CAMERA permission
            // is held; otherwise the runtime prompt runs first. A request without video capture is
            // denied.
            override fun onPermissionRequest(request: PermissionRequest) {
                val requestedResources = request.resources

                // Check if VIDEO_CAPTURE (camera) is requested
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in requestedResources) {
                    if (ContextCompat.checkSelfPermission(
                            this@MainActivity,
                            Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        request.grant(requestedResources)
                    } else {
                        pendingCameraPermissionRequest = request
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                } else {
                    // Deny any other requests
                    request.deny()
                }
            }

            // Opens a chooser for any file type with multi-select, plus the camera when a temp
            // file could be created. Returning true takes ownership of the callback until
            // onFileChooserResult answers it.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // An earlier unanswered callback is answered with null before a new one is stored.
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = filePathCallback

                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                // Only offered when the photo file could be created
                var cameraIntent: Intent? = null
                try {
                    val photoFile = createImageFile()
                    cameraPhotoPath = photoFile.absolutePath
                    // The content Uri lets the camera app write into the activity's private cache
                    // file.
                    val photoUri = FileProvider.getUriForFile(
                        this@MainActivity,
                        "${applicationContext.packageName}.fileprovider",
                        photoFile
                    )
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                    cameraIntent = takePictureIntent
                } catch (ex: IOException) {
                }

                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }

                val intentArray: Array<Intent> = if (cameraIntent != null) {
                    arrayOf(cameraIntent)
                } else {
                    emptyArray()
                }

                val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
                    putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                    putExtra(Intent.EXTRA_TITLE, "Upload File or Take Photo")
                    // The camera intent is offered beside the picker; it is an empty array when
                    // the temp file failed.
                    putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                }

                fileChooserLauncher.launch(chooserIntent)
                return true
            }

        }
    }

    /**
     * Hides the WebView and shows the offline layout in front with the red banner. It also
     * dismisses the splash so the offline screen is actually visible.
     */
    private fun showCleanOfflineView() {
        dismissSplashOverlay()
        runOnUiThread {
            binding.progressBar.visibility = View.GONE
            binding.swipeRefreshLayout.isRefreshing = false
            binding.swipeRefreshLayout.visibility = View.GONE
            binding.webView.visibility = View.GONE
            binding.layoutOffline.visibility = View.VISIBLE
            binding.layoutOffline.bringToFront()
            showOfflineBanner()
        }
    }

    /**
     * Touches views directly, so callers must be on the UI thread; showCleanOfflineView calls it
     * inside runOnUiThread.
     */
    private fun showOfflineBanner() {
        binding.layoutNetworkBanner.visibility = View.VISIBLE
        binding.layoutNetworkBanner.setBackgroundColor(ContextCompat.getColor(this, R.color.banner_offline))
        binding.tvNetworkBanner.text = getString(R.string.offline_banner_text)
        binding.ivNetworkStatus.setImageResource(android.R.drawable.stat_notify_error)
    }

    /**
     * Undoes the visibility changes made by showCleanOfflineView. The banner is left as it is,
     * because onNetworkStatusChanged manages it.
     */
    private fun showOnlineWebView() {
        runOnUiThread {
            binding.layoutOffline.visibility = View.GONE
            binding.swipeRefreshLayout.visibility = View.VISIBLE
            binding.webView.visibility = View.VISIBLE
        }
    }

    // Shows a rewarded ad; if that throws, the reward completion is dispatched directly.
    fun showRewardedAdCallback(contactId: String?) {
        try {
            loadAndShowAdmobRewardedAd(contactId, fallbackToUnity = true)
        } catch (_: Exception) {
            dispatchRewardCompleted(contactId)
        }
    }

    /**
     * The listener is bound to the activity, so it is removed if the activity stops before sign-in
     * finishes.
     */
    private fun signInWithPhoneCredential(credential: PhoneAuthCredential) {
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(this) { task ->
            handlePhoneSignInResult(task)
        }
    }

    /**
     * Staggered entrance: header at 100 ms, card at 250 ms, footer at 400 ms. The emoji shuffle
     * starts at 1000 ms and repeats every 1400 ms until dismissal.
     */
    private fun startSplashOverlayAnimations() {
        if (!::binding.isInitialized) return
        if (isSplashDismissed) return

        // 1. Brand Header Fade-In + Slide-Up
        val brandLayout = binding.layoutSplashOverlay.brandHeaderLayout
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
        val shuffleCard = binding.layoutSplashOverlay.medicalShuffleCard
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
        val bottomLayout = binding.layoutSplashOverlay.bottomLayout
        bottomLayout.alpha = 0f
        bottomLayout.animate()
            .alpha(1f)
            .setDuration(600L)
            .setStartDelay(400L)
            .start()

        // 4. Populate dynamic version
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // versionName can be null, in which case the fixed label is kept.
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
                // Stops a run that was already dequeued when dismissal happened.
                if (isSplashDismissed) return
                
                // The index wraps with modulo: with 7 emojis, index 6 goes back to 0.
                currentMedicalEmojiIndex = (currentMedicalEmojiIndex + 1) % medicalEmojis.size
                val nextEmoji = medicalEmojis[currentMedicalEmojiIndex]
                
                // Crossfade/scale effect on shuffle text
                binding.layoutSplashOverlay.medicalEmojiText.animate()
                    .scaleX(0.7f).scaleY(0.7f).alpha(0.3f).setDuration(120L)
                    .withEndAction {
                        // Checked again at each animation end, because dismissal can happen in the
                        // middle of a frame sequence.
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
                
                // The runnable reposts itself; dismissSplashOverlay removes it through
                // splashShuffleRunnable.
                mainHandler.postDelayed(this, 1400L)
            }
        }
        splashShuffleRunnable = cycleRunnable
        mainHandler.postDelayed(cycleRunnable, 1000L)
    }

    /**
     * Takes the first standalone six-digit group from the approved message. Example: a message
     * containing code 123456 gives 123456, while a seven-digit run has no word boundary after six
     * digits and gives nothing.
     */
    private fun onSmsConsentResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            val message = result.data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE) ?: ""
            val otpPattern = java.util.regex.Pattern.compile("\\b(\\d{6})\\b")
            val matcher = otpPattern.matcher(message)
            val otpCode = if (matcher.find()) matcher.group(1) else null
            if (!otpCode.isNullOrEmpty() && ::binding.isInitialized) {
                val safeOtp = JSONObject.quote(otpCode)
                binding.webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('norvetro_otp_received', { detail: { otp: $safeOtp } }));",
                    null
                )
            }
        }
    }

    // Completion of the phone credential sign-in: hands the ID token or the error to the web page
    private fun handlePhoneSignInResult(task: Task<AuthResult>) {
        // On success, fetches the ID token with forceRefresh false and sends it, or an empty
        // string if the fetch failed. On failure, sends the exception message.
        if (task.isSuccessful) {
            val user: FirebaseUser? = task.result?.user
            // Without a user, nothing is dispatched.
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
        // Rewrites the failed URL's primary-host prefix to the fallback base and loads it, keeping
        // path and query; a null URL loads the fallback root. It returns false if failover already
        // happened or the URL is on another host, so callers show the offline view. Afterwards
        // getActiveBaseAppUrl returns the fallback URL.
        if (hasFallenBackToSecondary) return false
        val primaryHost = Uri.parse(getString(R.string.app_url)).host ?: "app.clinic-portal.example"
        var newUrl = getString(R.string.fallback_app_url).trimEnd('/')
        // This is a substring test, so the primary host appearing anywhere in the URL counts.
        if (failedUrl != null && !failedUrl.contains(primaryHost)) return false
        hasFallenBackToSecondary = true
        if (!failedUrl.isNullOrEmpty() && failedUrl.contains(primaryHost)) {
            newUrl = failedUrl.replace("https://$primaryHost", newUrl).replace("http://$primaryHost", newUrl)
        }
        Log.w(TAG, "Primary domain unreachable ($failedUrl). Auto-failing over to secondary domain: $newUrl")
        val targetUrl = newUrl
        runOnUiThread {
            hasPageError = false
            showOnlineWebView()
            binding.webView.loadUrl(targetUrl)
        }
        return true
    }

    /**
     * API 27 and above use the activity methods; older levels use the equivalent window flags.
     */
    private fun wakeScreenForUrgentTurn() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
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

    /**
     * Runs asynchronously. On UPDATE_AVAILABLE, or an update already in progress, it stores the
     * flag and version, then tells the page through window globals and the
     * norvetro:play-store-update event. Any other state clears the flag.
     */
    fun checkPlayStoreInAppUpdate() {
        try {
            val manager = appUpdateManager ?: return
            manager.appUpdateInfo
                .addOnSuccessListener { info ->
                    currentAppUpdateInfo = info
                    val availability = info.updateAvailability()
                    if (availability == com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE ||
                        availability == com.google.android.play.core.install.model.UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                    ) {
                        isPlayStoreUpdateAvailable = true
                        if (info.availableVersionCode() > 0) {
                            playStoreAvailableVersionCode = info.availableVersionCode()
                        }
                        runOnUiThread {
                            try {
                                if (::binding.isInitialized) {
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
    /**
     * Calls WebView methods directly, so it must run on the main thread. It also clears history
     * and form data, not only the caches.
     */
    fun clearWebViewCache() {
        binding.webView.clearCache(true)
        binding.webView.clearHistory()
        binding.webView.clearFormData()
        WebAssetCacheManager.clearAllCaches(this)
    }

    /**
     * Asks only on API 33 and above, and only when POST_NOTIFICATIONS is not held. If the
     * permission is held but notifications are switched off, nothing happens.
     */
    fun ensureNotificationPermissionGranted(userInitiated: Boolean) {
        val notificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permissionGranted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (notificationsEnabled && permissionGranted) return
            if (!permissionGranted) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Refreshes the overlay first, then asks for a square PiP window. It returns whether the
     * system accepted, and false below API 26 or on an exception.
     */
    fun enterPipModeForQueueTracking(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return try {
                updatePipQueueDisplay()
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

    /**
     * Priority: custom_app_url, then the fallback URL after failover, then the primary app_url
     * resource. The result may end in a slash, and callers trim it.
     */
    fun getActiveBaseAppUrl(): String {
        val customUrl = prefs.getString("custom_app_url", null)
        if (!customUrl.isNullOrEmpty()) return customUrl
        return if (hasFallenBackToSecondary) {
            getString(R.string.fallback_app_url)
        } else {
            getString(R.string.app_url)
        }
    }

    /**
     * Sets CSS variables on the root element. --sat is the top inset in dp, at least 24, or 34
     * when unknown; the other three are always 0px because the insets listener applies those edges
     * as native margins. Example: a 96 px top inset at density 3 gives --sat 32px.
     */
    fun applyWindowInsetsToWebView(insets: Insets? = null) {
        // Falls back from the argument to lastInsets, then to the root view's current insets.
        val activeInsets = insets ?: lastInsets ?: ViewCompat.getRootWindowInsets(binding.root)?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        
        val density = resources.displayMetrics.density
        val satPx = if (activeInsets != null && density > 0) {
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
        // Without a binding there is no WebView to update, so the call is dropped.
        if (::binding.isInitialized) {
            binding.webView.evaluateJavascript(jsInject, null)
        }
    }

    /**
     * Returns true when the URL was handled outside the WebView: WhatsApp links, upi:, intent:,
     * tel: and mailto:, and map links. An intent: URL is always consumed, even when no app matches
     * and no fallback URL exists.
     */
    fun handleCustomUrlSchemes(url: String): Boolean {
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
                    // BROWSABLE is added and the component and selector are cleared, so only
                    // activities that accept browsable intents can be reached, not a named
                    // component.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    // MATCH_DEFAULT_ONLY limits resolution to activities that accept implicit
                    // intents.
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
            return true
        }
        // These schemes always return true, even if no app could open them, so the WebView never
        // tries to load them.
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
        // geo: URIs and common Maps links go to openMapOrLoadInWebView.
        if (url.startsWith("geo:") || url.contains("maps.google.") ||
            url.contains("google.com/maps") || url.contains("maps.app.goo.gl")
        ) {
            openMapOrLoadInWebView(url)
            return true
        }
        return false
    }

    /**
     * Creates the manager first, because checkPlayStoreInAppUpdate does nothing without it.
     */
    fun initPlayStoreInAppUpdates() {
        try {
            appUpdateManager = AppUpdateManagerFactory.create(this)
            checkPlayStoreInAppUpdate()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to initialize AppUpdateManager", e)
        }
    }

    /**
     * Checks if the URL belongs to one of the verified payment gateways.
     */
    fun isVerifiedPaymentUrl(url: String?): Boolean {
        // Null or blank input is rejected before parsing.
        if (url.isNullOrBlank()) return false
        return runCatching {
            val lower = url.lowercase()
            val uri = Uri.parse(lower)
            val host = uri.host ?: return false
            // Hosts are lowercased and must match exactly or as a subdomain. A host that merely
            // contains one of these names elsewhere does not match. The return inside runCatching
            // exits with false when there is no host.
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
            // Relative, fragment-only and javascript: URLs count as internal without checking a
            // host.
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
        // Only checks that the active network declares INTERNET capability, not that it is
        // validated, so it can return true on a network without working access.
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val activeNetwork = connMgr.activeNetwork ?: return false
        val caps = connMgr.getNetworkCapabilities(activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Called when the page reports it is ready. It reapplies the theme, pushes it to the page when
     * following the system, reveals the WebView and dismisses the splash if the minimum time has
     * passed; otherwise the 2000 ms timer does.
     */
    fun onWebAppReady() {
        isWebAppReady = true
        val hasManual = prefs.getBoolean("has_manual_theme", false)
        val isNight = if (hasManual) {
            prefs.getBoolean("manual_theme_is_dark", false)
        } else {
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        }
        updateThemeMode(isNight)
        
        // Without a manual choice, push the system theme to the web app.
        if (!hasManual) {
            // A manual choice is not pushed to the page here, because it came from the page.
            syncWebViewTheme(isNight)
        }
        runOnUiThread {
            if (::binding.isInitialized) {
                binding.webView.visibility = View.VISIBLE
            }
        }
        runOnUiThread {
            if (isMinSplashElapsed && !isSplashDismissed) {
                dismissSplashOverlay()
            }
        }
    }

    /**
     * Always posts to the UI thread before starting the review request.
     */
    fun launchInAppReview(showPrompt: Boolean = true) {

        runOnUiThread {
            launchInAppReviewRequest(showPrompt)
        }
    }

    /**
     * The three arguments are passed on by position and become slot, format and network in
     * loadNativeBannerOnUiThread.
     */
    fun loadNativeBanner(bannerKey: String?, bannerTitle: String?, bannerText: String?) {

        runOnUiThread {
            loadNativeBannerOnUiThread(bannerKey, bannerTitle, bannerText)
        }
    }

    /**
     * Loads the start page: the tracked doctor's queue while tracking, the doctor dashboard
     * for a signed-in doctor, otherwise the active base URL.
     */
    fun loadCurrentAppUrl() {
        // Offline, the page is not loaded at all; the offline view is shown instead.
        if (!isOnline()) {
            showCleanOfflineView()
            return
        }
        var targetUrl = getActiveBaseAppUrl()
        val baseUrl = targetUrl.trimEnd('/')
        val trackingPrefs = getSharedPreferences("norvetro_patient_tracking", Context.MODE_PRIVATE)
        val isTracking = trackingPrefs.getBoolean("is_tracking", false)
        val trackedDoctorId = trackingPrefs.getString("doctor_id", null)
        val patientNum = trackingPrefs.getInt("patient_number", 0)
        val savedRole = prefs.getString("saved_user_role", null)
        val doctorId = prefs.getString("doctor_id", null)
        // Tracking wins over the doctor role. Example: tracking doctor 7 with number 3 loads
        // base/patient/doctor?id=7 even when a doctor role is saved. Without either, the base URL
        // is loaded as it is.
        if (isTracking && !trackedDoctorId.isNullOrEmpty() && patientNum > 0) {
            targetUrl = "$baseUrl/patient/doctor?id=$trackedDoctorId"
        } else if (savedRole == "doctor" && !doctorId.isNullOrEmpty()) {
            targetUrl = "$baseUrl/doctor/dashboard"
        }
        hasPageError = false
        binding.webView.loadUrl(targetUrl)
    }

    /**
     * Maps a Uri or string (app-scheme deep link, relative path or app-domain URL) onto
     * the active base URL. Foreign URLs are returned unchanged.
     */
    fun normalizeToActiveAppUrl(target: Any?): String? {
        if (target == null) return null
        // Only Uri and String are accepted; any other type, a blank string or an unparsable string
        // gives null.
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
        val baseUrl = getActiveBaseAppUrl().trimEnd('/')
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
        // No host means a relative path; for example, patient becomes base/patient.
        if (host == null) {
            val raw = target.toString().trim()
            return baseUrl + if (raw.startsWith("/")) raw else "/$raw"
        }
        // Hosts outside the app family are returned unchanged.
        if (host != activeHost &&
            host != "medqueue.example" &&
            host != "app.medqueue.example" &&
            host != "medqueue-web.example" &&
            host != "medqueue-worker.example" &&
            !host.endsWith(".medqueue.example")
        ) {
            return uri.toString()
        }
        // The encoded parts are reused so percent-escapes survive the rebuild.
        val encodedPath = uri.encodedPath?.let { if (it.startsWith("/")) it else "/$it" } ?: ""
        val encodedQuery = uri.encodedQuery?.let { "?$it" } ?: ""
        val encodedFragment = uri.encodedFragment?.let { "#$it" } ?: ""
        return baseUrl + encodedPath + encodedQuery + encodedFragment
    }

    /**
     * Called when system configuration changes (e.g., dark mode toggled from system settings).
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // With a manual theme set, system night-mode changes are ignored.
        if (!prefs.getBoolean("has_manual_theme", false)) {
            val isDark = (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
            updateThemeMode(isDark)
            syncWebViewTheme(isDark)
        }
    }

    /**
     * Primary bootstrap method initializing the app elements.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any throwable from startup is saved to norvetro_crash_prefs and passed to CrashActivity,
        // which opens in a fresh task. This activity then finishes.
        try {
            initApp(savedInstanceState)
        } catch (e: Throwable) {
            Log.e(TAG, "Fatal crash during MainActivity.onCreate", e)
            val sw = java.io.StringWriter()
            e.printStackTrace(java.io.PrintWriter(sw))
            val trace = sw.toString()
            
            try {
                getSharedPreferences("norvetro_crash_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("last_crash_trace", trace)
                    .apply()
            } catch (_: Throwable) {}

            try {
                val intent = Intent(this, CrashActivity::class.java)
                intent.putExtra("extra_crash_info", trace)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            } catch (_: Throwable) {}
            finish()
        }
    }

    /**
     * Returns false when starting the activity throws, for example when no app handles the URL.
     */
    fun openInExternalBrowser(url: String): Boolean {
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
        val mapsInstalled = try {
            // getPackageInfo throws when the package is absent, which marks Maps as not installed.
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
        // Reached when Maps is absent or refused the intent.
        binding.webView.loadUrl(url)
    }

    /**
     * In PiP the activity is paused but still visible, so the WebView keeps running and the app
     * still counts as foreground.
     */
    override fun onPause() {
        super.onPause()
        isAppInForeground = isInPictureInPictureMode()
        if (isAppInForeground) return
        if (::binding.isInitialized) {
            binding.webView.onPause()
            // pauseTimers pauses JavaScript timers for every WebView in the process; onResume
            // resumes them.
            binding.webView.pauseTimers()
        }
    }

    /**
     * Entering PiP hides the ads and network banner and shows the queue overlay; leaving hides the
     * overlay.
     */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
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

    /**
     * Pressing Home while a tracked doctor page is open enters PiP. The local prefs here shadows
     * the field and reads the tracking file.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Check if patient is viewing active queue and trigger PiP instantly on user press of Home button
        val prefs = getSharedPreferences("norvetro_patient_tracking", MODE_PRIVATE)
        val isTracking = prefs.getBoolean("is_tracking", false)
        val patientNum = prefs.getInt("patient_number", 0)
        
        val currentUrl = if (::binding.isInitialized) binding.webView.url ?: "" else ""
        
        if (isTracking && patientNum > 0 && currentUrl.contains("/patient/doctor")) {
            enterPipModeForQueueTracking()
        }
    }

    /**
     * Marks the app as in the foreground, registers this instance, resumes the WebView, refreshes
     * web assets and update status, handles alarm extras, then reports any alarm dismissal
     * recorded while the activity was not resumed.
     */
    override fun onResume() {
        super.onResume()
        isAppInForeground = true
        // Re-set on each resume so the companion targets the instance the user sees.
        activeInstance = WeakReference(this)
        if (::binding.isInitialized) {
            binding.webView.onResume()
            binding.webView.resumeTimers()
            try {
                WebAssetCacheManager.checkWebUpdatesAsync(this, getActiveBaseAppUrl()) {
                    runOnUiThread {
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
            // Extras already removed by initApp or onNewIntent are not handled twice.
            if (intent?.getBooleanExtra("IS_URGENT_ALARM", false) == true || cancelNotifId > 0) {
                intent?.removeExtra("IS_URGENT_ALARM")
                intent?.removeExtra("extra_cancel_notif_id")
                SoundAlertManager.stopAlarm(this)
                val notifManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                notifManager?.cancel(NotificationHelper.URGENT_ALARM_NOTIFICATION_ID)
                if (cancelNotifId > 0) {
                    notifManager?.cancel(cancelNotifId)
                }
            }
        } catch (e: Throwable) {
            Log.w("MainActivity", "Error handling onResume alarm extras: ${e.message}")
        }
        
        // Report an alarm dismissal that happened while the activity was not resumed
        try {
            val prefs = getSharedPreferences("norvetro_patient_tracking", Context.MODE_PRIVATE)
            // The flag is removed before notifying, so each dismissal is reported once.
            if (prefs.getBoolean("alarm_dismissed_flag", false)) {
                prefs.edit().remove("alarm_dismissed_flag").apply()
                notifyAlarmDismissed()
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
        // The WebView's back-forward list is saved; initApp passes this bundle to restoreState.
        super.onSaveInstanceState(outState)
        if (!::binding.isInitialized) return
        binding.webView.saveState(outState)
    }


    /**
     * Releases the receiver, network callback and WebView.
     */
    override fun onDestroy() {
        // Clears process-wide state, releases the receiver and network callback, and destroys the
        // WebView.
        super.onDestroy()
        isAppInForeground = false
        // The static reference is cleared only if it still points here; a newer instance may
        // already have replaced it in onResume.
        if (activeInstance?.get() === this) {
            activeInstance = null
        }
        // unregisterReceiver throws if registration failed in initApp; that is ignored.
        try { unregisterReceiver(smsVerificationReceiver) } catch (_: Exception) {}
        networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
        if (::binding.isInitialized) {
            binding.webView.destroy()
        }
    }

    /**
     * setIntent makes later reads of intent, such as the alarm check in onResume, see the new
     * extras. Alarm extras are handled and removed here, then the destination is loaded.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        try {
            val cancelNotifId = intent.getIntExtra("extra_cancel_notif_id", 0)
            if (intent.getBooleanExtra("IS_URGENT_ALARM", false) || cancelNotifId > 0) {
                intent.removeExtra("IS_URGENT_ALARM")
                intent.removeExtra("extra_cancel_notif_id")
                SoundAlertManager.stopAlarm(this)
                val notifManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                notifManager?.cancel(NotificationHelper.URGENT_ALARM_NOTIFICATION_ID)
                if (cancelNotifId > 0) {
                    notifManager?.cancel(cancelNotifId)
                }
            }
        } catch (e: Throwable) {
            Log.w("MainActivity", "Error handling onNewIntent alarm extras: ${e.message}")
        }
        navigateToIntentDestination(intent)
    }

    /**
     * Calls window[callbackFn]() in the page. The name is quoted, so it is read as a property key,
     * and a missing function throws inside the page without being reported back.
     */
    fun showRewardedAd(callbackFn: String?) {
        runOnUiThread {
            if (callbackFn != null && ::binding.isInitialized) {
                val quotedCallback = JSONObject.quote(callbackFn)
                binding.webView.evaluateJavascript("window[$quotedCallback]();", null)
            }
        }
    }

    fun openWhatsAppDirect(url: String) {
        var phoneNumber = ""
        var message = ""
        try {
            val uri = Uri.parse(url)
            if (url.startsWith("whatsapp:")) {
                phoneNumber = uri.getQueryParameter("phone") ?: ""
                message = uri.getQueryParameter("text") ?: ""
            } else {
                // Non-digits are stripped, so a segment such as +12-34 becomes 1234.
                phoneNumber = uri.lastPathSegment?.replace(
                    "[^0-9]".toRegex(), ""
                ) ?: ""
                if (phoneNumber.isEmpty()) {
                    phoneNumber = uri.getQueryParameter("phone") ?: ""
                }
                message = uri.getQueryParameter("text") ?: ""
            }
        } catch (e: Exception) {}

        val waSchemeUri = if (phoneNumber.isNotEmpty()) {
            Uri.parse("whatsapp://send?phone=$phoneNumber&text=${Uri.encode(message)}")
        } else {
            Uri.parse(url)
        }

        try {
            val intent = Intent(Intent.ACTION_VIEW, waSchemeUri)
            intent.setPackage("com.whatsapp")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A null resolve means this package cannot take the intent, so the next option is
            // tried without throwing.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
                return
            }
        } catch (e: Exception) {}

        try {
            val intent = Intent(Intent.ACTION_VIEW, waSchemeUri)
            intent.setPackage("com.whatsapp.w4b")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
                return
            }
        } catch (e: Exception) {}

        try {
            val intent = Intent(Intent.ACTION_VIEW, waSchemeUri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            return
        } catch (e: Exception) {
            try {
                // Web links are reused as they are; other inputs are rebuilt as a wa.me link from
                // the extracted parts.
                val fallbackUrl = if (url.startsWith("http")) {
                    url
                } else {
                    "https://wa.me/$phoneNumber?text=${Uri.encode(message)}"
                }
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (_: Exception) {
                Toast.makeText(this, "WhatsApp is not installed on this device", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reloads in place for internal URLs. Otherwise, for an external page or no URL yet, it loads
     * the computed start page.
     */
    fun reloadWebView() = runOnUiThread {
        if (!isOnline()) {
            showCleanOfflineView()
            return@runOnUiThread
        }

        val currentUrl = if (::binding.isInitialized) binding.webView.url else null
        if (currentUrl != null && isNorveTroInternalUrl(currentUrl)) {
            binding.webView.reload()
        } else {
            loadCurrentAppUrl()
        }
    }

    /**
     * Like the retry button: it resets failover and loads the start page, or shows the offline
     * screen with a toast.
     */
    fun reloadAppFromBridge() {
        if (!isOnline()) {
            showCleanOfflineView()
            Toast.makeText(this, "Still offline. Please check your connection.", Toast.LENGTH_SHORT).show()
            return
        }

        hasFallenBackToSecondary = false
        showOnlineWebView()
        loadCurrentAppUrl()
    }

    /**
     * Another name for requestBatteryOptimizationDirectly, with its own default continuation.
     */
    fun requestBatteryOptimizationExemption(onDismiss: () -> Unit = RequestBatteryOptimizationExemptionAction) = requestBatteryOptimizationDirectly(onDismiss)

    /**
     * If the app is already exempt, it runs onDismiss at once. Otherwise it stores onDismiss for
     * onBatteryOptimizationResult and opens the per-app exemption dialog, then the general
     * settings list if that throws. If both launches throw, it runs onDismiss directly, so the
     * caller's continuation still runs.
     */
    fun requestBatteryOptimizationDirectly(onDismiss: () -> Unit = RequestBatteryOptimizationDirectlyAction) {
        val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (powerManager != null && powerManager.isIgnoringBatteryOptimizations(packageName)) {
            onDismiss()
            return
        }
        pendingBatteryOptimizationCallback = onDismiss
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            }
            batteryOptimizationLauncher.launch(intent)
        } catch (e: Exception) {
            Log.w(TAG, "ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS failed: ${e.message}")
            try {
                val fallbackIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                batteryOptimizationLauncher.launch(fallbackIntent)
            } catch (fallbackErr: Exception) {
                onDismiss()
            }
        }
    }

    /**
     * Reapplies insets, then calls window.applySystemTheme with true or false if the page defines
     * that function.
     */
    fun syncWebViewTheme(isDark: Boolean) {
        if (!::binding.isInitialized) return
        applyWindowInsetsToWebView()
        val js = """
            (function() {
                try {
                    if (typeof window.applySystemTheme === 'function') {
                        window.applySystemTheme($isDark);
                    }
                } catch(e) {}
            })();
        """.trimIndent()
        binding.webView.evaluateJavascript(js, null)
    }

    /**
     * Sets a transparent status bar, the navigation bar color below API 35, the WebView
     * background, the splash colors while the splash is still shown, and light or dark bar icons.
     */
    fun updateThemeMode(isDark: Boolean) {
        try {
            val bootBg = if (isDark) "#0f172a" else "#dbe5f1"
            val navBg = if (isDark) "#0f172a" else "#ffffff"
            val sloganColor = if (isDark) "#94a3b8" else "#475569"

            window.statusBarColor = Color.TRANSPARENT
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                window.navigationBarColor = Color.parseColor(navBg)
            }

            if (::binding.isInitialized) {
                binding.webView.setBackgroundColor(Color.parseColor(bootBg))
                
                if (!isSplashDismissed) {
                    val splashBg = Color.parseColor(if (isDark) "#020b1e" else "#dbe5f1")
                    val splash = binding.layoutSplashOverlay

                    splash.root.setBackgroundColor(splashBg)
                    splash.appSlogan.setTextColor(Color.parseColor(sloganColor))
                }
            }

            val insetsController = WindowInsetsControllerCompat(window, window.decorView)
            insetsController.isAppearanceLightStatusBars = !isDark
            insetsController.isAppearanceLightNavigationBars = !isDark
        } catch (e: Exception) {
            Log.w(TAG, "Error updating theme mode: ${e.message}")
        }
    }

    /**
     * A null sender lets a message from any sender qualify; the outcome arrives through
     * smsVerificationReceiver.
     */
    fun startSmsUserConsent() {
        try {
            SmsRetriever.getClient(this).startSmsUserConsent(null)
        } catch (e: Exception) {
            Log.w(TAG, "Failed starting SMS User Consent: ${e.message}")
        }
    }

    /**
     * Asks Play services for a phone-number picker and launches it; the choice arrives in
     * onPhoneNumberHintResult.
     */
    fun requestPhoneNumberHint() {
        try {
            val request = GetPhoneNumberHintIntentRequest.builder().build()
            Identity.getSignInClient(this).getPhoneNumberHintIntent(request)
                .addOnSuccessListener { pendingIntent ->
                    try {
                        phoneNumberHintLauncher.launch(
                            IntentSenderRequest.Builder(pendingIntent.intentSender).build()
                        )
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed launching Phone Hint IntentSender: ${e.message}")
                    }
                }
                .addOnFailureListener {
                    Log.e(TAG, "Phone Hint launch failure: ${it.message}")
                }
        } catch (e: Exception) {
            Log.w(TAG, "Error requesting phone number hint: ${e.message}")
        }
    }

    /**
     * Starts SMS consent listening, normalizes the number and starts Firebase verification with a
     * 60 second timeout. Each step reports to the page through norvetro events.
     */
    fun startNativeFirebasePhoneAuth(rawPhone: String) {
        try {
            startSmsUserConsent()
            // Numbers already starting with + are used as they are. Others keep their last 10
            // digits behind the +91 prefix, so a leading 0 before ten digits is dropped.
            val cleanPhone = if (rawPhone.startsWith("+")) rawPhone else "+91${rawPhone.replace("[^0-9]".toRegex(), "").takeLast(10)}"
            val auth = FirebaseAuth.getInstance()

            val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                // When verification completes without typing, the code, if there is one, is shown
                // to the page, and sign-in proceeds directly.
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                    val code = credential.smsCode
                    if (!code.isNullOrEmpty() && ::binding.isInitialized) {
                        val escapedCode = JSONObject.quote(code)
                        binding.webView.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('norvetro_otp_received', { detail: { otp: $escapedCode } }));", null
                        )
                    }
                    signInWithPhoneCredential(credential)
                }
                override fun onVerificationFailed(e: com.google.firebase.FirebaseException) {
                    Log.w(TAG, "Native Firebase Phone Auth failed: ${e.message}")
                    if (::binding.isInitialized) {
                        val errorStr = JSONObject.quote(e.message ?: "Native verification failed")
                        binding.webView.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('norvetro_native_phone_error', { detail: { error: $errorStr } }));", null
                        )
                    }
                }
                override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                    storedVerificationId = verificationId
                    resendToken = token
                    if (::binding.isInitialized) {
                        binding.webView.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('norvetro_native_phone_code_sent', { detail: { success: true } }));", null
                        )
                    }
                }
            }

            val options = com.google.firebase.auth.PhoneAuthOptions.newBuilder(auth)
                .setPhoneNumber(cleanPhone)
                .setTimeout(60L, java.util.concurrent.TimeUnit.SECONDS)
                .setActivity(this)
                .setCallbacks(callbacks)
                
            // A token from an earlier onCodeSent turns this request into a forced resend.
            resendToken?.let { options.setForceResendingToken(it) }
            PhoneAuthProvider.verifyPhoneNumber(options.build())
        } catch (e: Exception) {
            if (::binding.isInitialized) {
                val errorStr = JSONObject.quote(e.message ?: "Failed starting native phone auth")
                binding.webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('norvetro_native_phone_error', { detail: { error: $errorStr } }));", null
                )
            }
        }
    }

    /**
     * Builds a credential from the stored verification id and the trimmed code. Without an id it
     * reports No active verification session to the page.
     */
    fun verifyNativeFirebasePhoneOtp(code: String) {
        val verId = storedVerificationId
        if (!verId.isNullOrEmpty()) {
            try {
                val credential = PhoneAuthProvider.getCredential(verId, code.trim())
                signInWithPhoneCredential(credential)
            } catch (e: Exception) {
                if (::binding.isInitialized) {
                    val errorStr = JSONObject.quote(e.message ?: "Invalid OTP code")
                    binding.webView.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('norvetro_native_phone_error', { detail: { error: $errorStr } }));", null
                    )
                }
            }
        } else {
            if (::binding.isInitialized) {
                binding.webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('norvetro_native_phone_error', { detail: { error: 'No active verification session' } }));", null
                )
            }
        }
    }

    /**
     * Fills the PiP overlay from the tracking prefs. The token minus the number being served picks
     * the status: above 1 shows how many are ahead, 1 shows NEXT, 0 shows YOUR TURN, and a
     * negative value shows Passed. Example: token 15 with 12 being served shows 3 ahead.
     */
    fun updatePipQueueDisplay() {
        if (!::binding.isInitialized) return
        val prefs = getSharedPreferences("norvetro_patient_tracking", Context.MODE_PRIVATE)
        val myToken = prefs.getInt("patient_number", 0)
        val ongoing = prefs.getInt("last_ongoing_number", 0)
        val docName = prefs.getString("doctor_name", "Doctor") ?: "Doctor"
        val isIn = prefs.getBoolean("last_is_in", true)

        // Strip any existing 'Dr.' prefix case-insensitively to prevent duplication
        val cleanName = docName.replace("^(?i)dr\\.?\\s*".toRegex(), "").trim()
        // The prefix is added only while the doctor is in; otherwise the name line reads Doctor is
        // OUT.
        val prefix = if (isIn) "Dr. " else ""
        binding.tvPipDoctorName.text = if (isIn) "$prefix$cleanName" else "Doctor is OUT"
        binding.tvPipDoctorName.setTextColor(if (isIn) Color.parseColor("#34d399") else Color.parseColor("#f87171"))

        // A value of 0 means unknown and is shown as dashes.
        binding.tvPipCurrentNumber.text = if (ongoing > 0) ongoing.toString() else "--"
        binding.tvPipMyToken.text = if (myToken > 0) "Token #$myToken" else "Token #--"

        if (myToken > 0 && ongoing > 0) {
            val diff = myToken - ongoing
            if (diff > 1) {
                binding.tvPipDiff.visibility = View.VISIBLE
                binding.tvPipDiff.text = "• $diff ahead"
                binding.tvPipDiff.setTextColor(Color.parseColor("#cbd5e1"))
            } else if (diff == 1) {
                binding.tvPipDiff.visibility = View.VISIBLE
                binding.tvPipDiff.text = "• NEXT!"
                binding.tvPipDiff.setTextColor(Color.parseColor("#facc15"))
            } else if (diff == 0) {
                binding.tvPipDiff.visibility = View.VISIBLE
                binding.tvPipDiff.text = "• YOUR TURN!"
                binding.tvPipDiff.setTextColor(Color.parseColor("#4ade80"))
            } else {
                binding.tvPipDiff.visibility = View.VISIBLE
                binding.tvPipDiff.text = "• Passed"
                binding.tvPipDiff.setTextColor(Color.parseColor("#f87171"))
            }
        } else {
            binding.tvPipDiff.visibility = View.GONE
        }
    }

    /**
     * Process-wide state shared with other components: the foreground flag, a weak reference to
     * the current instance, and the alarm-dismiss throttle.
     */
    companion object {
        const val EXTRA_DOCTOR_ID = "extra_doctor_id"
        const val EXTRA_TARGET_URL = "extra_target_url"

        @Volatile var isAppInForeground: Boolean = false
        /**
         * A weak reference, so a finished activity can still be garbage collected.
         */
        @Volatile var activeInstance: WeakReference<MainActivity>? = null
        @Volatile private var lastAlarmDismissNotifiedAtMs: Long = 0L

        /**
         * Can be called from any thread. It posts the page event norvetro_alarm_stopped, and the
         * NorveTroBridge.onAlarmStopped hook when the page defines it, to the current instance's
         * UI thread.
         */
        fun notifyAlarmDismissed() {
            val now = System.currentTimeMillis()
            // Ignore repeated notifications within two seconds
            if (now - lastAlarmDismissNotifiedAtMs < 2000L) return
            // The timestamp moves only on accepted calls, so the two-second window counts from the
            // last delivered event. With calls at 0, 1500 and 2100 ms, the second is dropped and
            // the third goes through. With no activity nothing is delivered: the next resume reports it.
            if (activeInstance?.get() == null) return
            lastAlarmDismissNotifiedAtMs = now
            try {
                activeInstance?.get()?.let { activity ->
                    activity.runOnUiThread {
                        try {
                            // The instance may have finished between posting and running, so it is
                            // checked again here.
                            if (!activity.isFinishing && !activity.isDestroyed && activity::binding.isInitialized) {
                                activity.binding.webView.evaluateJavascript(
                                    """(function() { try { window.dispatchEvent(new CustomEvent('norvetro_alarm_stopped')); if (window.NorveTroBridge && window.NorveTroBridge.onAlarmStopped) { window.NorveTroBridge.onAlarmStopped(); } } catch(e) {} })();""",
                                    null
                                )
                            }
                        } catch (e: Throwable) {
                            Log.e("MainActivity", "Error evaluating alarm stopped JS: ${e.message}")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Error notifying alarm dismissed: ${e.message}")
            }
        }
    }
}
