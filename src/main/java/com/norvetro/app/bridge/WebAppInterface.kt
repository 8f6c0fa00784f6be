/*
 * Exposes native Android features to the page loaded in the app's WebView, with each annotated
 * method callable from JavaScript. WebView runs these calls on a background thread rather than the
 * main thread. Methods that touch views, intents, notifications or the activity therefore post
 * their work through runOnUiThread and return at once. The simple getters answer directly on the
 * calling thread. State is shared through two SharedPreferences files, "norvetro_prefs" for theme,
 * role and last visited doctor, and "norvetro_patient_tracking" for queue tracking, plus one toast
 * held in the companion object. The queue-tracking calls follow a cycle: start writes the tracking
 * keys, registers with the backend through FcmManager and shows the sticky notification;
 * updateOngoingQueue refreshes the live number; stop unregisters and dismisses it; the tracking
 * getters read the same keys back.
 */
package com.norvetro.app.bridge

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.norvetro.app.BuildConfig
import com.norvetro.app.MainActivity
import com.norvetro.app.cache.WebAssetCacheManager
import com.norvetro.app.utils.FcmManager
import com.norvetro.app.utils.NotificationHelper
import com.norvetro.app.utils.OemPowerManager
import com.norvetro.app.utils.SoundAlertManager
import java.util.concurrent.FutureTask

/**
 * JavaScript bridge that allows the embedded WebView to call native Android features.
 */
class WebAppInterface(private val activity: MainActivity) {

    /**
     * Log tag used by every Log call in this class.
     */
    private val TAG = "NorveTro"

    /**
     * The toast lives in the companion, so it is shared by every bridge instance; it is only read
     * and written inside runOnUiThread blocks, which keeps access on one thread.
     */
    companion object {
        // Last toast shown, cancelled before a new one is shown
        private var currentToast: Toast? = null
    }

    /**
     * Lets the page tell that it is running inside the native app rather than a plain browser,
     * since the method only exists when this bridge is attached.
     */
    @JavascriptInterface
    fun isNativeApp(): Boolean = true

    @JavascriptInterface
    fun exitApp() {
        // finish() must run on the main thread, so it is posted rather than called from the bridge
        // thread.
        activity.runOnUiThread { activity.finish() }
    }

    /**
     * Returns an empty string instead of null when no token is stored, so JavaScript always
     * receives a string.
     */
    @JavascriptInterface
    fun getFcmToken(): String = FcmManager.getStoredToken(activity) ?: ""

    @JavascriptInterface
    fun getAppVersion(): String = try {
        // versionName can be null in PackageInfo, so it falls back to the build-time name, which
        // is also used when the lookup throws.
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: BuildConfig.VERSION_NAME
    } catch (e: Exception) { BuildConfig.VERSION_NAME }

    @JavascriptInterface
    fun getAppVersionCode(): Int = try {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // From API 28 the version code is a long; toInt keeps its low 32 bits, which hold the
        // ordinary versionCode. Older releases use the deprecated int field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt()
        else @Suppress("DEPRECATION") info.versionCode
    } catch (e: Exception) { BuildConfig.VERSION_CODE }

    @JavascriptInterface
    fun getPlayStoreAvailableVersionCode(): Int = activity.playStoreAvailableVersionCode

    @JavascriptInterface
    fun isPlayStoreUpdateAvailable(): Boolean = activity.isPlayStoreUpdateAvailable

    @JavascriptInterface
    fun isSpecialOemDevice(): Boolean = OemPowerManager.isSpecialOemDevice()

    @JavascriptInterface
    fun getOemBrandDisplayName(): String = OemPowerManager.getOemBrandDisplayName()

    @JavascriptInterface
    fun openOemAutostartSettings(): Boolean = OemPowerManager.openOemAutostartSettings(activity)

    @JavascriptInterface
    fun getStatusBarHeightDp(): Int {
        val insets = activity.lastInsets
        val density = activity.resources.displayMetrics.density
        return if (insets != null && density > 0f) {
            // Converts pixels to dp with rounding, e.g. a top inset of 63 px at density 2.625
            // gives 24 dp, while an inset of 0 gives 0 and is raised to 24 below.
            val dp = Math.round(insets.top / density)
            // Fallback to at least 24dp for standard status bars if inset is 0 (e.g. on hidden bar)
            dp.coerceAtLeast(24)
        } else {
            34 // Default when no insets are known yet
        }
    }

    @JavascriptInterface
    fun setDarkMode(isDark: Boolean) {
        activity.runOnUiThread { activity.updateThemeMode(isDark) }
    }

    @JavascriptInterface
    fun setManualTheme(isDark: Boolean) {
        // Both keys are written in one editor, so the flag and the chosen mode are stored
        // together; apply() writes asynchronously while the theme change is posted right after.
        activity.getSharedPreferences("norvetro_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("has_manual_theme", true)
            .putBoolean("manual_theme_is_dark", isDark)
            .apply()
        activity.runOnUiThread { activity.updateThemeMode(isDark) }
    }

    @JavascriptInterface
    fun clearManualTheme() {
        activity.getSharedPreferences("norvetro_prefs", Context.MODE_PRIVATE)
            .edit()
            .remove("has_manual_theme")
            .remove("manual_theme_is_dark")
            .apply()
        // With the manual override removed, the current system night-mode bit from the
        // configuration decides the theme; it is read on the bridge thread before posting.
        val isDarkNow = (activity.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
        activity.runOnUiThread {
            activity.updateThemeMode(isDarkNow)
            // Unlike setDarkMode and setManualTheme, this path also pushes the restored theme into
            // the WebView.
            activity.syncWebViewTheme(isDarkNow)
        }
    }

    @JavascriptInterface
    fun openAutostartSettings() {
        activity.runOnUiThread { OemPowerManager.openOemAutostartSettings(activity) }
    }

    @JavascriptInterface
    fun requestBackgroundPermission() {
        // requestBackgroundPermission and openBatteryOptimizationSettings both lead to the same
        // activity method.
        activity.runOnUiThread { activity.requestBatteryOptimizationDirectly() }
    }

    @JavascriptInterface
    fun openBatteryOptimizationSettings() {
        activity.runOnUiThread { activity.requestBatteryOptimizationDirectly() }
    }

    @JavascriptInterface
    fun onAppReady() {
        activity.runOnUiThread { activity.onWebAppReady() }
    }

    @JavascriptInterface
    fun openPlayStore() {
        activity.runOnUiThread { activity.openPlayStore() }
    }

    @JavascriptInterface
    fun launchInAppReview() {
        activity.runOnUiThread { activity.launchInAppReview() }
    }

    @JavascriptInterface
    fun checkForUpdates() {
        // Update checks from the page are handled by opening the store listing.
        activity.runOnUiThread { activity.openPlayStore() }
    }

    @JavascriptInterface
    fun checkForUpdatesWithUrl(url: String?) {
        activity.runOnUiThread { activity.openPlayStore() }
    }

    @JavascriptInterface
    fun clearCache() {
        activity.runOnUiThread { activity.clearWebViewCache() }
    }

    @JavascriptInterface
    fun enterPipMode(): Boolean {
        // The bridge thread waits for the UI thread's PiP outcome.
        val result = FutureTask { activity.enterPipModeForQueueTracking() }
        activity.runOnUiThread(result)
        // Blocks the bridge thread until the UI thread has run the task; if the activity method
        // throws, get() rethrows it wrapped in an ExecutionException.
        return result.get()
    }

    @JavascriptInterface
    fun setActiveQueueAdSuppressed(suppressed: Boolean) {
        activity.runOnUiThread { activity.setActiveQueueAdSuppressed(suppressed) }
    }

    @JavascriptInterface
    fun requestBanner(placement: String?) {
        // Overload chain for JavaScript callers passing fewer arguments: one argument uses size
        // "standard" and network "admob".
        requestBanner(placement, "standard", "admob")
    }

    @JavascriptInterface
    fun requestBanner(placement: String?, size: String?) {
        // Two arguments keep the given size, which may be null, and default the network to
        // "admob".
        requestBanner(placement, size, "admob")
    }

    @JavascriptInterface
    fun requestBanner(placement: String?, size: String?, network: String?) {
        activity.runOnUiThread {
            // A null network from JavaScript also becomes "admob", so requestBanner("top", null,
            // null) loads with size null and network "admob".
            activity.loadNativeBanner(placement, size, network ?: "admob")
        }
    }

    @JavascriptInterface
    fun hideBanner(placement: String?) {
        activity.runOnUiThread { activity.hideNativeBanner(placement) }
    }

    @JavascriptInterface
    fun showRewardedAd(placement: String?) {
        activity.runOnUiThread { activity.showRewardedAdCallback(placement) }
    }

    @JavascriptInterface
    fun checkAssetUpdates() {
        activity.runOnUiThread {
            // Once the asset check calls back, the WebView cache is cleared and the page reloaded.
            // The callback posts to the UI thread again because WebView methods must run there.
            WebAssetCacheManager.checkWebUpdatesAsync(activity, activity.getActiveBaseAppUrl(), true) {
                activity.runOnUiThread {
                    // Passing true also drops cached disk files, so the reload fetches the assets
                    // again.
                    activity.binding.webView.clearCache(true)
                    activity.reloadWebView()
                }
            }
        }
    }

    // ── System Permissions ────────────────────────────────────────────────────

    @JavascriptInterface
    @JvmOverloads
    fun promptAllPermissions(forceDialog: Boolean = false) {
        // Without an argument, forceDialog is false.
        activity.runOnUiThread { activity.promptAllPermissions(forceDialog) }
    }

    // ── Open URL / share / vibrate ───────────────────────────────────────────

    @JavascriptInterface
    fun openExternalUrl(url: String) {
        activity.runOnUiThread {
            val isWhatsApp = url.contains("wa.me/") || url.contains("api.whatsapp.com") || url.startsWith("whatsapp:")
            val isMap = url.startsWith("geo:") || url.contains("maps.google.") || url.contains("google.com/maps") || url.contains("maps.app.goo.gl")
            
            if (isWhatsApp) {
                activity.openWhatsAppDirect(url)
            } else if (isMap) {
                activity.openMapOrLoadInWebView(url)
            } else {
                try {
                    // Any other URL goes to an external app through a VIEW intent.
                    val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    // Clearing component and selector leaves only the URI and the BROWSABLE
                    // category to pick the target app.
                    intent.component = null
                    intent.selector = null
                    // NEW_TASK starts the target in its own task; failures such as no matching app
                    // are caught and only printed.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    @JavascriptInterface
    fun share(text: String?) {
        // Text-only share: no subject and no extra text.
        share(null, text, null)
    }

    @JavascriptInterface
    fun share(subject: String?, text: String?) {
        // Subject and text without extra text.
        share(subject, text, null)
    }

    @JavascriptInterface
    fun share(subject: String?, text: String?, extraText: String?) {
        activity.runOnUiThread {
            try {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"

                    // Both parts are trimmed and null becomes empty; e.g. text " Hi " and extra
                    // "link" give "Hi\n\nlink", text only gives "Hi", and both empty give an empty
                    // EXTRA_TEXT.
                    val mainText = text?.trim().orEmpty()
                    val extra = extraText?.trim().orEmpty()
                    val finalText = buildString {
                        if (mainText.isNotEmpty()) append(mainText)
                        if (extra.isNotEmpty()) {
                            // isNotEmpty here refers to the builder, so the blank-line separator
                            // is added only when main text was already appended.
                            if (isNotEmpty()) append("\n\n")
                            append(extra)
                        }
                    }

                    // A null subject is sent as an empty string rather than omitted.
                    putExtra(Intent.EXTRA_SUBJECT, subject.orEmpty())
                    putExtra(Intent.EXTRA_TEXT, finalText)
                }

                // The chooser title falls back to "Share" when the subject is null or blank.
                val chooserTitle = subject?.takeIf { it.isNotBlank() } ?: "Share"
                val chooser = Intent.createChooser(intent, chooserTitle).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                activity.startActivity(chooser)
            } catch (error: Throwable) {
                // Catching Throwable keeps any launch failure inside the posted block; it is
                // logged and nothing is reported back to the page.
                Log.e(TAG, "Native share sheet failed to launch", error)
            }
        }
    }

    @JavascriptInterface
    fun vibrate(durationMs: Long) {
        activity.runOnUiThread {
            // The duration goes to SoundAlertManager as a two-entry pattern, preceded by 0.
            SoundAlertManager.vibrate(activity, longArrayOf(0, durationMs))
        }
    }

    @JavascriptInterface
    fun showToast(message: String) {
        activity.runOnUiThread {
            try {
                // Cancelling the previous toast makes rapid calls replace each other instead of
                // queueing up.
                currentToast?.cancel()
                // The application context is used, so the toast does not hold a reference to the
                // activity.
                currentToast = Toast.makeText(activity.applicationContext, message, Toast.LENGTH_SHORT)
                currentToast?.show()
            } catch (e: Exception) {
                Log.e(TAG, "Error showing toast: ${e.message}")
            }
        }
    }

    // ── Play chime / stop alarm ──────────────────────────────────────────────

    /** Plays the urgent alarm for "urgent"/"active", otherwise a chime of the given type. */
    @JavascriptInterface
    fun playAlarm(type: String) {
        activity.runOnUiThread {
            // The match ignores case, so "URGENT" or "Active" also start the urgent alarm; any
            // other string, including an empty one, is passed as the chime type.
            if (type.equals("urgent", ignoreCase = true) || type.equals("active", ignoreCase = true)) {
                SoundAlertManager.playUrgentAlarm(activity)
            } else {
                SoundAlertManager.playChime(activity, type)
            }
        }
    }

    /**
     * Stops the urgent alarm pulse and sound and cancels the alarm notifications.
     */
    @JavascriptInterface
    fun stopAlarm() {
        activity.runOnUiThread {
            try {
                // Stops the pulse, then the sound, then cancels both alarm notification IDs; if a
                // step throws, the remaining steps are skipped and the error is logged.
                NotificationHelper.stopUrgentAlarmPulse()
                SoundAlertManager.stopAlarm(activity)
                // A safe cast, so a missing service leaves the manager null and both cancel calls
                // are skipped.
                val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE)
                    as? android.app.NotificationManager
                manager?.cancel(NotificationHelper.URGENT_ALARM_NOTIFICATION_ID)
                manager?.cancel(NotificationHelper.URGENT_SYSTEM_NOTIFICATION_ID)
            } catch (e: Throwable) {
                Log.e(TAG, "Error stopping alarm: ${e.message}")
            }
        }
    }

    // ── System notification ──────────────────────────────────────────────────

    @JavascriptInterface
    fun showNotification(title: String, message: String, priority: String) {
        // Both "urgent" and "high" count as urgent, ignoring case; any other priority gives a
        // normal notification.
        val isUrgent = priority.equals("urgent", ignoreCase = true) || priority.equals("high", ignoreCase = true)
        activity.runOnUiThread {
            NotificationHelper.showSystemNotification(activity, title, message, isUrgent)
        }
    }

    @JavascriptInterface
    fun showUrgentAlarmNotification(title: String?, message: String?, doctorId: String?, patientNumber: String?, doctorName: String?) {
        // Null or blank title and message are replaced with fixed default texts.
        val safeTitle = title?.takeIf { it.isNotBlank() } ?: "DOC is In - Your Number is Active!"
        val safeMessage = message?.takeIf { it.isNotBlank() } ?: "Your turn is now active! Please proceed to the clinic."
        // Parsed with toIntOrNull, so "12" gives 12 but "12.0" or a null value gives 0, unlike the
        // queue-tracking methods, which parse through Double.
        val number = patientNumber?.toIntOrNull() ?: 0
        // The application context is captured before posting and passed to NotificationHelper.
        val context = activity.applicationContext
        activity.runOnUiThread {
            try {
                NotificationHelper.showUrgentAlarmNotification(context, safeTitle, safeMessage, doctorId, number, doctorName)
            } catch (e: Throwable) {
                Log.e(TAG, "Error in showUrgentAlarmNotification: ${e.message}", e)
            }
        }
    }

    @JavascriptInterface
    fun startKeepAlive(statusText: String) {
        Log.d(TAG, "startKeepAlive called (no-op) statusText=$statusText")
    }

    @JavascriptInterface
    fun stopKeepAlive() {
        activity.runOnUiThread {
            // Only the sticky notification is dismissed; the tracking preferences are left as they
            // are.
            NotificationHelper.dismissStickyQueueNotification(activity.applicationContext)
        }
    }

    // ── FCM / Native Patient Queue ────────────────────────────────────────────

    @JavascriptInterface
    fun openWhatsAppUrl(url: String) {
        activity.runOnUiThread { activity.openWhatsAppDirect(url) }
    }

    @JavascriptInterface
    fun openWhatsApp(phone: String, text: String) {
        // Removes every non-digit, e.g. "+44 (20) 1234" becomes "44201234", so the wa.me path
        // holds only digits.
        val cleanNumber = phone.replace(Regex("[^0-9]"), "")
        // The message text is URI-encoded so spaces and symbols survive in the query string.
        val waUrl = "https://wa.me/$cleanNumber?text=${android.net.Uri.encode(text)}"
        activity.runOnUiThread { activity.openWhatsAppDirect(waUrl) }
    }

    @JavascriptInterface
    fun checkAndRequestNotificationPermission() {
        // Uses the permission flow with forceDialog set to true.
        activity.runOnUiThread { activity.promptAllPermissions(true) }
    }

    @JavascriptInterface
    fun getTrackedDoctorId(): String {
        val trackPrefs = activity.getSharedPreferences("norvetro_patient_tracking", Context.MODE_PRIVATE)
        // While tracking is off, an empty string is returned even if a doctor ID is still stored.
        if (!trackPrefs.getBoolean("is_tracking", false)) return ""
        return trackPrefs.getString("doctor_id", "") ?: ""
    }

    @JavascriptInterface
    fun getTrackedPatientNumber(doctorId: String): Int {
        val trackPrefs = activity.getSharedPreferences("norvetro_patient_tracking", Context.MODE_PRIVATE)
        val isTracking = trackPrefs.getBoolean("is_tracking", false)
        val storedDoctorId = trackPrefs.getString("doctor_id", "")
        // A blank doctorId matches whatever doctor is stored, e.g. tracking doctor "d1" with
        // number 7 returns 7 for "" or "d1" and 0 for "d2".
        return if (isTracking && (doctorId.isBlank() || storedDoctorId == doctorId)) {
            trackPrefs.getInt("patient_number", 0)
        } else {
            0
        }
    }

    @JavascriptInterface
    fun isPatientTrackingActive(doctorId: String): Boolean {
        val trackPrefs = activity.getSharedPreferences("norvetro_patient_tracking", Context.MODE_PRIVATE)
        val isTracking = trackPrefs.getBoolean("is_tracking", false)
        val storedDoctorId = trackPrefs.getString("doctor_id", "")
        // Same matching rule as getTrackedPatientNumber, returning the boolean instead of the
        // number.
        return isTracking && (doctorId.isBlank() || storedDoctorId == doctorId)
    }

    /**
     * Register the patient for FCM-based queue tracking for the given doctor.
     *
     * @param doctorId   Blank/empty → use the last visited doctor ID from
     *                   SharedPreferences, or "current_doctor" if none is stored.
     * @param doctorName Blank/empty → stored as "Doctor" as a display fallback.
     * @param myNumber   Blank/null or unparsable → 0; nothing is tracked then.
     */
    @JavascriptInterface
    fun startPatientQueueTracking(doctorId: String?, doctorName: String?, myNumber: String?) {
        val trimmedDoctorId = doctorId?.trim().orEmpty()
        // Fall back to the last visited doctor ID when the web app passes an empty doctorId
        val finalDoctorId = trimmedDoctorId.ifBlank {
            activity.getSharedPreferences("norvetro_prefs", Context.MODE_PRIVATE)
                .getString("last_visited_doctor_id", "")
                ?.takeIf { it.isNotBlank() }
                ?: "current_doctor"
        }
        val trimmedDoctorName = doctorName?.trim().orEmpty()
        val finalDoctorName = if (trimmedDoctorName.isNotBlank()) trimmedDoctorName else "Doctor"
        val trimmedMyNumber = myNumber?.trim().orEmpty()
        Log.d(TAG, ">>> startPatientQueueTracking CALLED: doctorId='$finalDoctorId' doctorName='$doctorName' myNumber='$trimmedMyNumber'")
        // Parsing through Double accepts numbers sent as "12.0" or "12.7" (both become 12); text
        // such as "abc" becomes 0 and negatives stay negative.
        val patientNumber = trimmedMyNumber.toDoubleOrNull()?.toInt() ?: 0

        // Persist state, register with the backend and show the notification on the main thread
        activity.runOnUiThread {
            // Numbers of 0 or less stop the call here: nothing is stored, registered or shown.
            if (patientNumber > 0) {
                val trackPrefs = activity.getSharedPreferences("norvetro_patient_tracking", Context.MODE_PRIVATE)
                // The previous values are read before they are overwritten, so the comparison
                // below can see what changed.
                val wasActive = trackPrefs.getBoolean("is_tracking", false)
                val prevDoctorId = trackPrefs.getString("doctor_id", null)
                val prevPatientNumber = trackPrefs.getInt("patient_number", 0)
                
                trackPrefs.edit()
                    .putBoolean("is_tracking", true)
                    .putString("doctor_id", finalDoctorId)
                    .putString("doctor_name", finalDoctorName)
                    .putInt("patient_number", patientNumber)
                    .apply()
                    
                // The toast shows only when tracking starts or its doctor or number changes, e.g.
                // repeating the call with the same doctor and number shows nothing.
                val isNewOrChanged = !wasActive || prevDoctorId != finalDoctorId || prevPatientNumber != patientNumber
                if (isNewOrChanged) {
                    try {
                        Toast.makeText(activity.applicationContext, "Alarm active", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {}
                }
                
                // Registration with the backend happens on every call, whether or not anything
                // changed.
                FcmManager.registerTokenWithBackend(activity, finalDoctorId, finalDoctorName, patientNumber)

                // POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases
                // skip the request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED
                ) {
                    activity.ensureNotificationPermissionGranted(true)
                }

                // Reuses the last stored live values; when none are stored, the notification gets
                // -1 and true.
                val lastOngoingNumber = trackPrefs.getInt("last_ongoing_number", -1)
                val lastIsIn = trackPrefs.getBoolean("last_is_in", true)
                NotificationHelper.showStickyQueueNotification(activity.applicationContext, finalDoctorId, finalDoctorName, patientNumber, lastOngoingNumber, lastIsIn)
            }
        }
    }

    @JavascriptInterface
    fun startPatientQueueTracking(doctorId: String?, doctorName: String?, myNumber: String?, ongoingNumber: String?, isIn: Boolean) {
        // The five-argument form with live values is forwarded to
        // startPatientQueueTrackingWithLive.
        startPatientQueueTrackingWithLive(doctorId, doctorName, myNumber, ongoingNumber, isIn)
    }

    @JavascriptInterface
    fun startPatientQueueTracking(doctorId: String?, doctorName: String?, myNumber: Int) {
        // Numeric overloads turn the number into a string and reuse the string-parsing path.
        startPatientQueueTracking(doctorId, doctorName, myNumber.toString())
    }

    @JavascriptInterface
    fun startPatientQueueTracking(doctorId: String?, doctorName: String?, myNumber: Double) {
        // A Double is truncated first, e.g. 7.9 becomes "7".
        startPatientQueueTracking(doctorId, doctorName, myNumber.toInt().toString())
    }

    @JavascriptInterface
    fun startPatientQueueTracking(doctorId: String?, doctorName: String?, myNumber: Long) {
        startPatientQueueTracking(doctorId, doctorName, myNumber.toString())
    }

    /**
     * Like [startPatientQueueTracking], but also stores the current ongoing number and
     * doctor presence so the sticky notification starts with live values.
     */
    @JavascriptInterface
    fun startPatientQueueTrackingWithLive(doctorId: String?, doctorName: String?, myNumber: String?, ongoingNumber: String?, isIn: Boolean) {
        val trimmedDoctorId = doctorId?.trim().orEmpty()
        // Same doctor ID fallback chain as startPatientQueueTracking.
        val finalDoctorId = trimmedDoctorId.ifBlank {
            activity.getSharedPreferences("norvetro_prefs", Context.MODE_PRIVATE)
                .getString("last_visited_doctor_id", "")
                ?.takeIf { it.isNotBlank() }
                ?: "current_doctor"
        }
        val trimmedDoctorName = doctorName?.trim().orEmpty()
        val finalDoctorName = if (trimmedDoctorName.isNotBlank()) trimmedDoctorName else "Doctor"
        // Same Double-based parsing as the string variant; an invalid number gives 0 and nothing
        // happens.
        val patientNumber = myNumber.orEmpty().trim().toDoubleOrNull()?.toInt() ?: 0
        // A missing or unparsable live number is stored as -1, the same value the string variant
        // uses when none is stored.
        val liveNumber = ongoingNumber.orEmpty().trim().toDoubleOrNull()?.toInt() ?: -1

        activity.runOnUiThread {
            if (patientNumber > 0) {
                // Besides the tracking keys, this variant stores the live number, presence flag
                // and today's date in the same write; no "Alarm active" toast is shown here.
                activity.getSharedPreferences("norvetro_patient_tracking", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("is_tracking", true)
                    .putString("doctor_id", finalDoctorId)
                    .putString("doctor_name", finalDoctorName)
                    .putInt("patient_number", patientNumber)
                    .putInt("last_ongoing_number", liveNumber)
                    .putBoolean("last_is_in", isIn)
                    .putString("tracking_date", NotificationHelper.getTodayDateString())
                    .apply()

                FcmManager.registerTokenWithBackend(activity, finalDoctorId, finalDoctorName, patientNumber)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED
                ) {
                    activity.ensureNotificationPermissionGranted(true)
                }

                // The sticky notification starts from the values passed in, not from previously
                // stored ones.
                NotificationHelper.showStickyQueueNotification(activity.applicationContext, finalDoctorId, finalDoctorName, patientNumber, liveNumber, isIn)
                // Refreshes the picture-in-picture queue display with the new state.
                activity.updatePipQueueDisplay()
            }
        }
    }

    /**
     * Unregister the patient from FCM queue tracking and dismiss the sticky notification.
     */
    @JavascriptInterface
    fun stopPatientQueueTracking() {
        Log.d(TAG, "stopPatientQueueTracking() called — dismissing sticky notification and unregistering FCM")
        activity.runOnUiThread {
            try {
                val trackPrefs = activity.getSharedPreferences("norvetro_patient_tracking", Context.MODE_PRIVATE)
                // The doctor and number come from storage, not from the page, so stopping needs no
                // arguments.
                val doctorId = trackPrefs.getString("doctor_id", "") ?: ""
                val patientNumber = trackPrefs.getInt("patient_number", 0)
                // Unregistering happens only when both a doctor ID and a positive number are
                // stored; the notification is dismissed either way, and the tracking preferences
                // are not changed here.
                if (doctorId.isNotEmpty() && patientNumber > 0) {
                    FcmManager.unregisterTokenWithBackend(activity, doctorId, patientNumber)
                }
                NotificationHelper.dismissStickyQueueNotification(activity.applicationContext)
            } catch (e: Exception) {
                Log.e(TAG, "Error in stopPatientQueueTracking: ${e.message}")
            }
        }
    }

    /**
     * Updates the live ongoing number of the tracked queue in the sticky notification
     * and the PiP overlay.
     *
     * @param doctorId  Doctor ID whose queue to update; blank IDs are ignored
     * @param newNumber  New ongoing token number as a String (e.g. "42")
     * @param isIn  true = doctor is in the clinic, false = doctor is out
     */
    @JavascriptInterface
    fun updateOngoingQueue(doctorId: String?, newNumber: String?, isIn: Boolean) {
        val trimmedDoctorId = doctorId?.trim().orEmpty()
        // A blank or null doctor ID returns before anything is posted.
        if (trimmedDoctorId.isBlank()) return
        // Parsed through Double: "42.0" gives 42, while empty or non-numeric input gives 0.
        val newNum = newNumber?.trim().orEmpty().toDoubleOrNull()?.toInt() ?: 0
        
        activity.runOnUiThread {
            NotificationHelper.updateLiveQueue(activity.applicationContext, trimmedDoctorId, newNum, isIn)
            // Keep the PiP overlay in sync if it is currently shown
            activity.updatePipQueueDisplay()
        }
    }

    @JavascriptInterface
    fun updateOngoingQueue(doctorId: String?, newNumber: Int, isIn: Boolean) {
        // Int overload turns the number into a string and reuses the string path.
        updateOngoingQueue(doctorId, newNumber.toString(), isIn)
    }

    @JavascriptInterface
    fun updateOngoingQueue(doctorId: String?, newNumber: Double, isIn: Boolean) {
        // A Double is truncated before reuse, e.g. 41.6 becomes 41.
        updateOngoingQueue(doctorId, newNumber.toInt().toString(), isIn)
    }

    // ── Phone auth / SMS OTP ─────────────────────────────────────────────────

    /**
     * Start a native Firebase Phone Auth OTP request for [phoneNumber].
     */
    @JavascriptInterface
    fun startNativePhoneAuth(phoneNumber: String) {
        activity.runOnUiThread { activity.startNativeFirebasePhoneAuth(phoneNumber) }
    }

    /**
     * Verify an OTP the user typed manually.
     * [code] — the code the user entered in the WebView form.
     */
    @JavascriptInterface
    fun verifyNativePhoneOtp(code: String) {
        activity.runOnUiThread { activity.verifyNativeFirebasePhoneOtp(code) }
    }

    /**
     * Start listening for an incoming OTP SMS via SMS user consent.
     */
    @JavascriptInterface
    fun startSmsOtpListener() {
        activity.runOnUiThread { activity.startSmsUserConsent() }
    }

    /**
     * Request the device phone number hint picker.
     */
    @JavascriptInterface
    fun requestPhoneNumberHint() {
        activity.runOnUiThread { activity.requestPhoneNumberHint() }
    }

    /**
     * Shows the sticky "doctor online" notification, asking for notification
     * permission first where it is missing.
     */
    @JavascriptInterface
    fun showDoctorOnlineStickyNotification(doctorId: String?, doctorName: String?, patientNumber: Int) {
        activity.runOnUiThread {
            // The permission request is started, but the notification call below runs right away
            // without waiting for the user's answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                activity.ensureNotificationPermissionGranted(true)
            }
            NotificationHelper.showDoctorOnlineStickyNotification(
                activity.applicationContext, doctorId, doctorName, patientNumber
            )
        }
    }

    @JavascriptInterface
    fun showDoctorOnlineStickyNotification(doctorId: String?, doctorName: String?, patientNumber: String?) {
        // String form parsed through Double, so "5.0" gives 5 and invalid text gives 0 before
        // delegating.
        val num = patientNumber?.trim().orEmpty().toDoubleOrNull()?.toInt() ?: 0
        showDoctorOnlineStickyNotification(doctorId, doctorName, num)
    }

    @JavascriptInterface
    fun showDoctorOnlineStickyNotification(doctorId: String?, doctorName: String?, patientNumber: Double) {
        // A Double is truncated to Int before delegating.
        showDoctorOnlineStickyNotification(doctorId, doctorName, patientNumber.toInt())
    }

    @JavascriptInterface
    fun dismissDoctorOnlineStickyNotification() {
        activity.runOnUiThread {
            NotificationHelper.dismissDoctorOnlineStickyNotification(activity.applicationContext)
        }
    }

    /**
     * Store the authenticated WebView role. Any role other than "doctor"
     * dismisses the doctor-online sticky notification.
     */
    @JavascriptInterface
    fun syncUserRole(role: String?) {
        // Normalised, so " Doctor " is saved as "doctor" and null as an empty string.
        val normalized = role?.trim()?.lowercase().orEmpty()
        activity.runOnUiThread {
            try {
                activity.getSharedPreferences("norvetro_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("saved_user_role", normalized)
                    .apply()
                // Any other value, including an empty role, dismisses the doctor-online sticky
                // notification.
                if (normalized != "doctor") {
                    NotificationHelper.dismissDoctorOnlineStickyNotification(activity.applicationContext)
                }
                Log.d(TAG, "syncUserRole: saved role $normalized")
            } catch (t: Throwable) {
                Log.w(TAG, "syncUserRole failed", t)
            }
        }
    }

    @JavascriptInterface
    fun reloadApp() {
        // The reload is left entirely to the activity on the main thread.
        activity.runOnUiThread { activity.reloadAppFromBridge() }
    }
}
