package com.norvetro.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsControllerCompat
import com.norvetro.app.databinding.ActivityMainBinding
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.phone.SmsRetriever
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private val TAG = MainActivity::class.java.simpleName
    private lateinit var binding: ActivityMainBinding
    private var isSplashDismissed = false
    private var hasFallenBackToSecondary = false
    var lastInsets: Insets? = null
    private var pendingBatteryOptimizationCallback: (() -> Unit)? = null
    private var storedVerificationId: String? = null
    private var resendToken: com.google.firebase.auth.PhoneAuthProvider.ForceResendingToken? = null

    private val phoneNumberHintLauncher: ActivityResultLauncher<IntentSenderRequest> =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            try {
                val phoneNumber = Identity.getSignInClient(this).getPhoneNumberFromIntent(result.data)
                if (::binding.isInitialized) {
                    // Quoting turns the number into a JS string literal, so quotes or backslashes
                    // in it cannot end the literal.
                    val quotedPhone = JSONObject.quote(phoneNumber)
                    binding.webView.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('norvetro_phone_hint', { detail: { phone: $quotedPhone } }));", null
                    )
                }
            } catch (e: Exception) {
                Log.w(TAG, "Phone number hint unavailable: ${e.message}")
            }
        }

    // Runs the pending callback once the battery optimisation screen is closed
    private val batteryOptimizationLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The pending callback is cleared before it is invoked, so it runs at most once and a
            // callback that starts a new request keeps its own pending value.
            val callback = pendingBatteryOptimizationCallback
            pendingBatteryOptimizationCallback = null
            callback?.invoke()
        }

    companion object {
        /**
         * Held weakly so this static field never keeps a destroyed activity in memory; callers get
         * null once it is collected.
         */
        @Volatile var activeInstance: java.lang.ref.WeakReference<MainActivity>? = null
        @Volatile var isAppInForeground: Boolean = false
        @Volatile private var lastAlarmDismissNotifiedAtMs: Long = 0L

        fun notifyAlarmDismissed() {
            val now = System.currentTimeMillis()
            // Ignore repeated notifications within two seconds
            if (now - lastAlarmDismissNotifiedAtMs < 2000L) return
            // The timestamp moves only on accepted calls, so the two-second window counts from the
            // last delivered event. With calls at 0, 1500 and 2100 ms, the second is dropped and
            // the third goes through.
            lastAlarmDismissNotifiedAtMs = now
            try {
                activeInstance?.get()?.let { activity ->
                    activity.runOnUiThread {
                        try {
                            // The activity can finish or be destroyed between posting and running
                            // this block, so its state is checked again on the UI thread.
                            if (!activity.isFinishing && !activity.isDestroyed && activity::binding.isInitialized) {
                                activity.binding.webView.evaluateJavascript(
                                    """(function() { try { window.dispatchEvent(new CustomEvent('norvetro_alarm_stopped')); if (window.NorveTroBridge && window.NorveTroBridge.onAlarmStopped) { window.NorveTroBridge.onAlarmStopped(); } } catch(e) {} })();""",
                                    null
                                )
                            }
                        } catch (e: Throwable) {
                            android.util.Log.e("MainActivity", "Error evaluating alarm stopped JS: ${e.message}")
                        }
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("MainActivity", "Error notifying alarm dismissed: ${e.message}")
            }
        }
    }

    fun showRewardedAd(callbackFn: String?) {
        runOnUiThread {
            if (callbackFn != null && ::binding.isInitialized) {
                // The name is quoted and used as a property lookup on window, so the value can
                // only pick an existing global function, never inject script text.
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
                // Non-digits are stripped from the last path segment, so "+91 98765-43210" becomes
                // "919876543210". The phone query parameter is used only when the segment has no
                // digits.
                phoneNumber = uri.lastPathSegment?.replace(
                    "[^0-9]".toRegex(), ""
                ) ?: ""
                if (phoneNumber.isEmpty()) {
                    phoneNumber = uri.getQueryParameter("phone") ?: ""
                }
                message = uri.getQueryParameter("text") ?: ""
            }
        } catch (e: Exception) {}

        // If parsing threw or found no number, the phone stays empty and the original url is
        // opened unchanged.
        val waSchemeUri = if (phoneNumber.isNotEmpty()) {
            Uri.parse("whatsapp://send?phone=$phoneNumber&text=${Uri.encode(message)}")
        } else {
            Uri.parse(url)
        }

        // Handlers are tried in order: the standard WhatsApp package, then the business package,
        // then any app that accepts the URI, and last a web link.
        try {
            val intent = Intent(Intent.ACTION_VIEW, waSchemeUri)
            intent.setPackage("com.whatsapp")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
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
                // An http(s) url is reopened as it is. Anything else becomes a wa.me link built
                // from the parsed digits, which may be empty.
                val fallbackUrl = if (url.startsWith("http")) {
                    url
                } else {
                    "https://wa.me/$phoneNumber?text=${Uri.encode(message)}"
                }
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (web2wa: Exception) {
                Toast.makeText(this, "WhatsApp is not installed on this device", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun reloadWebView() = runOnUiThread {
        if (!isOnline()) {
            showCleanOfflineView()
            return@runOnUiThread
        }

        val currentUrl = if (::binding.isInitialized) binding.webView.url else null
        // Pages on the app's own hosts are reloaded in place; any other page, or no page at all,
        // triggers a fresh load of the app url.
        if (currentUrl != null && (currentUrl.contains("clinic.example") || currentUrl.contains("tv.clinic.example"))) {
            binding.webView.reload()
        } else {
            loadCurrentAppUrl()
        }
    }

    fun reloadAppFromBridge() {
        if (!isOnline()) {
            showCleanOfflineView()
            Toast.makeText(this, "Still offline. Please check your connection.", Toast.LENGTH_SHORT).show()
            return
        }

        // Clearing the fallback flag makes the next load start again from the primary url.
        hasFallenBackToSecondary = false
        showOnlineWebView()
        loadCurrentAppUrl()
    }

    fun promptAllPermissions(dismissSplashAfter: Boolean) = runOnUiThread {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ the notification prompt comes first. The battery exemption is requested
            // here only when notifications are already granted.
            if (android.content.pm.PackageManager.PERMISSION_GRANTED != androidx.core.content.ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.POST_NOTIFICATIONS
                )
            ) {
                requestPermissionsLauncher?.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            } else {
                requestBatteryOptimizationExemption {
                }
            }
        } else {
            requestBatteryOptimizationExemption {
            }
        }
    }

    fun requestBatteryOptimizationExemption(onDismiss: () -> Unit) = requestBatteryOptimizationDirectly(onDismiss)

    fun requestBatteryOptimizationDirectly(onDismiss: () -> Unit) {
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
        // If the app is already exempt, no screen is shown and the callback runs at once.
        if (pm != null && pm.isIgnoringBatteryOptimizations(packageName)) {
            onDismiss()
            return
        }
        // The callback is stored before launching so the launcher result can run it when the
        // settings screen closes.
        pendingBatteryOptimizationCallback = onDismiss
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            }
            batteryOptimizationLauncher.launch(intent)
        } catch (e: Exception) {
            android.util.Log.w(TAG, "ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS failed: ${e.message}")
            try {
                // This fallback opens the general optimisation list instead of the per-app dialog.
                val fallbackIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                batteryOptimizationLauncher.launch(fallbackIntent)
            } catch (fallbackErr: Exception) {
                // If neither screen can be opened, the callback still runs so the caller is not
                // left waiting.
                onDismiss()
            }
        }
    }

    fun setActiveQueueAdSuppressed(isCriticalQueueActive: Boolean) = runOnUiThread {
        runAdsAfterConsent()
    }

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

    fun updateThemeMode(isDark: Boolean) {
        try {
            val bootBg = if (isDark) "#0f172a" else "#dbe5f1"
            val navBg = if (isDark) "#0f172a" else "#ffffff"
            val sloganColor = if (isDark) "#94a3b8" else "#475569"

            window.statusBarColor = Color.TRANSPARENT
            // From API 35 the navigation bar colour is not applied under enforced edge-to-edge, so
            // it is set only on older releases.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                window.navigationBarColor = Color.parseColor(navBg)
            }

            if (::binding.isInitialized) {
                binding.webView.setBackgroundColor(Color.parseColor(bootBg))
                
                // The splash overlay is recoloured only while it is still shown.
                if (!isSplashDismissed) {
                    val splashBg = Color.parseColor(if (isDark) "#020b1e" else "#dbe5f1")
                    val splash = binding.layoutSplashOverlay

                    splash.root.setBackgroundColor(splashBg)
                    splash.appSlogan.setTextColor(Color.parseColor(sloganColor))
                }
            }

            val insetsController = WindowInsetsControllerCompat(window, window.decorView)
            // Light bars mean dark icons, which the light theme needs to stay readable.
            insetsController.isAppearanceLightStatusBars = !isDark
            insetsController.isAppearanceLightNavigationBars = !isDark
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Error updating theme mode: ${e.message}")
        }
    }

    fun startSmsUserConsent() {
        try {
            // A null sender accepts the consent prompt for an SMS from any sender.
            SmsRetriever.getClient(this).startSmsUserConsent(null)
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Failed starting SMS User Consent: ${e.message}")
        }
    }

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
                        android.util.Log.w(TAG, "Failed launching Phone Hint IntentSender: ${e.message}")
                    }
                }
                .addOnFailureListener {
                    android.util.Log.e(TAG, "Phone Hint launch failure: ${it.message}")
                }
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Error requesting phone number hint: ${e.message}")
        }
    }

    fun startNativeFirebasePhoneAuth(rawPhone: String) {
        try {
            startSmsUserConsent()
            // A number starting with "+" is passed unchanged. Otherwise only the last 10 digits
            // are kept and "+91" is prefixed, so "098765 43210" becomes "+919876543210".
            val cleanPhone = if (rawPhone.startsWith("+")) rawPhone else "+91${rawPhone.replace("[^0-9]".toRegex(), "").takeLast(10)}"
            val auth = com.google.firebase.auth.FirebaseAuth.getInstance()

            val callbacks = object : com.google.firebase.auth.PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onVerificationCompleted(credential: com.google.firebase.auth.PhoneAuthCredential) {
                    // smsCode can be null when verification completes without an SMS, so the OTP
                    // event is sent only when a code exists.
                    val code = credential.smsCode
                    if (!code.isNullOrEmpty() && ::binding.isInitialized) {
                        val escapedCode = org.json.JSONObject.quote(code)
                        binding.webView.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('norvetro_otp_received', { detail: { otp: $escapedCode } }));", null
                        )
                    }
                    signInWithPhoneCredential(credential)
                }
                override fun onVerificationFailed(e: com.google.firebase.FirebaseException) {
                    android.util.Log.w(TAG, "Native Firebase Phone Auth failed: ${e.message}")
                    if (::binding.isInitialized) {
                        val errorStr = org.json.JSONObject.quote(e.message ?: "Native verification failed")
                        binding.webView.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('norvetro_native_phone_error', { detail: { error: $errorStr } }));", null
                        )
                    }
                }
                override fun onCodeSent(verificationId: String, token: com.google.firebase.auth.PhoneAuthProvider.ForceResendingToken) {
                    // The verification id is kept for verifyNativeFirebasePhoneOtp. The token lets
                    // the next start call act as a resend.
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
                
            // Once a code has been sent, later calls pass the stored token so Firebase treats them
            // as a resend.
            resendToken?.let { options.setForceResendingToken(it) }
            com.google.firebase.auth.PhoneAuthProvider.verifyPhoneNumber(options.build())
        } catch (e: Exception) {
            if (::binding.isInitialized) {
                val errorStr = org.json.JSONObject.quote(e.message ?: "Failed starting native phone auth")
                binding.webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('norvetro_native_phone_error', { detail: { error: $errorStr } }));", null
                )
            }
        }
    }

    fun verifyNativeFirebasePhoneOtp(code: String) {
        val verId = storedVerificationId
        // Without an id from onCodeSent no credential can be built, so the page gets an error
        // event instead.
        if (!verId.isNullOrEmpty()) {
            try {
                // Surrounding whitespace is trimmed from the code before the credential is built.
                val credential = com.google.firebase.auth.PhoneAuthProvider.getCredential(verId, code.trim())
                signInWithPhoneCredential(credential)
            } catch (e: Exception) {
                if (::binding.isInitialized) {
                    val errorStr = org.json.JSONObject.quote(e.message ?: "Invalid OTP code")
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

    fun updatePipQueueDisplay() {
        if (!::binding.isInitialized) return
        val prefs = getSharedPreferences("norvetro_patient_tracking", android.content.Context.MODE_PRIVATE)
        // A stored value of 0 means unset and is shown as "--".
        val myToken = prefs.getInt("patient_number", 0)
        val ongoing = prefs.getInt("last_ongoing_number", 0)
        val docName = prefs.getString("doctor_name", "Doctor") ?: "Doctor"
        val isIn = prefs.getBoolean("last_is_in", true)

        // Strip any existing 'Dr.' prefix case-insensitively to prevent duplication
        val cleanName = docName.replace("^(?i)dr\\.?\\s*".toRegex(), "").trim()
        val prefix = if (isIn) "Dr. " else ""
        binding.tvPipDoctorName.text = if (isIn) "$prefix$cleanName" else "Doctor is OUT"
        binding.tvPipDoctorName.setTextColor(if (isIn) android.graphics.Color.parseColor("#34d399") else android.graphics.Color.parseColor("#f87171"))

        binding.tvPipCurrentNumber.text = if (ongoing > 0) ongoing.toString() else "--"
        binding.tvPipMyToken.text = if (myToken > 0) "Token #$myToken" else "Token #--"

        if (myToken > 0 && ongoing > 0) {
            // A positive difference counts the tokens before the user's. For token 12: ongoing 9
            // shows "3 ahead", 11 shows "NEXT!", 12 shows "YOUR TURN!", and 13 or more shows
            // "Passed".
            val diff = myToken - ongoing
            if (diff > 1) {
                binding.tvPipDiff.visibility = android.view.View.VISIBLE
                binding.tvPipDiff.text = "• $diff ahead"
                binding.tvPipDiff.setTextColor(android.graphics.Color.parseColor("#cbd5e1"))
            } else if (diff == 1) {
                binding.tvPipDiff.visibility = android.view.View.VISIBLE
                binding.tvPipDiff.text = "• NEXT!"
                binding.tvPipDiff.setTextColor(android.graphics.Color.parseColor("#facc15"))
            } else if (diff == 0) {
                binding.tvPipDiff.visibility = android.view.View.VISIBLE
                binding.tvPipDiff.text = "• YOUR TURN!"
                binding.tvPipDiff.setTextColor(android.graphics.Color.parseColor("#4ade80"))
            } else {
                binding.tvPipDiff.visibility = android.view.View.VISIBLE
                binding.tvPipDiff.text = "• Passed"
                binding.tvPipDiff.setTextColor(android.graphics.Color.parseColor("#f87171"))
            }
        } else {
            // The difference line is hidden whenever either number is unset.
            binding.tvPipDiff.visibility = android.view.View.GONE
        }
    }

}
