/*
 * Runs MainActivity's web shell in Robolectric against a local backend that setUp starts and
 * points the app at, checking each job from where the app starts it. Tests write the
 * SharedPreferences files the activity reads (role, tracking, theme, crash) and build the activity
 * with launchOnline. They then drive the WebView's client and chrome client, taken from the
 * shadow, as the engine would. Time moves through AppHost.idle, measured from the launch by
 * idleUntil, and system dialogs are answered by feeding results back to the activity.
 * RecordingWebView's static script list, cleared before each test, is searched for theme and inset
 * calls.
 */
package com.norvetro.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.util.AndroidRuntimeException
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import backend.BackendStandIn
import com.norvetro.app.bridge.WebAppInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File

/** The host without a WebView package: creating a WebView fails, as it does on such a device. */
@Implements(WebView::class)
class MissingWebView : ShadowWebView() {
    /**
     * Throwing here makes creating the WebView fail inside the activity's setup, which the crash
     * test relies on.
     */
    @Implementation
    override fun ensureProviderCreated() {
        throw AndroidRuntimeException("Failed to load WebView provider: No WebView installed")
    }
}

/** The web shell's own jobs, each from where the app starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class WebShellTest {
    private lateinit var backend: BackendStandIn
    private lateinit var base: String
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The list is static, so it is cleared to keep scripts from earlier tests out of the
        // checks.
        RecordingWebView.scripts.clear()
        backend = AppHost.startBackend()
        base = backend.baseUrl
        // Done before any launch so the activity's active base URL is the backend's.
        AppHost.pointAppAt(app, base)
    }

    @After
    fun tearDown() = backend.stop()

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * Uptime at the last launchOnline; idleUntil measures from it.
     */
    private var launchedAt = 0L
    /** Runs the main looper until [ms] after the launch (Robolectric's frames move the clock while the splash animates). */
    private fun idleUntil(ms: Long) = AppHost.idle(launchedAt + ms - SystemClock.uptimeMillis())
    private fun launchOnline(intent: Intent? = null): ActivityController<MainActivity> {
        AppHost.setOnline(app, true)
        launchedAt = SystemClock.uptimeMillis()
        // setup() runs create, start and resume and makes the window visible, so the first page
        // load has happened on return.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }
    /**
     * Null while the WebView has loaded no URL.
     */
    private fun loaded(a: MainActivity) = shadowOf(a.binding.webView).lastLoadedUrl
    private fun bridge(a: MainActivity) = shadowOf(a.binding.webView).getJavascriptInterface("AndroidBridge") as WebAppInterface
    /**
     * commit writes synchronously, so the activity sees the tracking state on its next read;
     * ongoing becomes last_ongoing_number against patient number 12.
     */
    private fun track(ongoing: Int) = prefs("norvetro_patient_tracking").edit().putBoolean("is_tracking", true)
        .putString("doctor_id", "doc-7").putString("doctor_name", "Dr Rao").putInt("patient_number", 12)
        .putInt("last_ongoing_number", ongoing).putBoolean("last_is_in", true).commit()

    /** The engine's request for a URL. */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A DNS lookup failure, the error the failover test reports.
     */
    private val hostNotFound = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription(): CharSequence = "net::ERR_NAME_NOT_RESOLVED"
    }

    /** Answers the permission dialog the app asked for last, as the system would. */
    private fun answerPermission(a: MainActivity, granted: Boolean): String {
        // The permission request arrives as a started-for-result intent carrying the permission
        // names; the reply grants or denies all of them.
        val ask = shadowOf(a).nextStartedActivityForResult.intent
        val names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
        // single() fails if the app asked for more than one permission at once.
        return names.single()
    }

    @Test
    fun startShowsSplashLoadsBaseUrlAndDismissesOncePageFinishedAndTwoSecondsPassed() {
        val a = launchOnline().get()
        val splash = a.binding.layoutSplashOverlay
        assertEquals(base, loaded(a))
        assertEquals(View.VISIBLE, splash.root.visibility)
        assertEquals("NorveTro v0.1.01", splash.footerVersionText.text.toString())
        assertEquals(1f, splash.brandHeaderLayout.alpha)
        assertTrue(splash.medicalEmojiText.text.contains("💊")) // the first emoji has been shuffled on
        // The page is reported finished, so only the two-second minimum holds the splash.
        AppHost.finishPageLoad(a)
        // At 1.9 s after launch the splash is still up; at 2.4 s it has gone.
        idleUntil(1900)
        assertEquals(View.VISIBLE, splash.root.visibility)
        idleUntil(2400)
        assertEquals(View.GONE, splash.root.visibility)
        // By 6 s after launch the app has asked for the notification permission.
        idleUntil(6000)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, answerPermission(a, granted = true))
    }

    @Test
    fun startUrlFollowsDoctorRoleAndTrackingAndSplashEndsAtThreeAndAHalfSeconds() {
        // A saved doctor role with an id sends the start URL to the dashboard.
        prefs("norvetro_prefs").edit().putString("saved_user_role", "doctor").putString("doctor_id", "d-1").commit()
        val doctor = launchOnline().get()
        assertEquals("$base/doctor/dashboard", loaded(doctor))
        // No page-finished report here, so the splash lasts to its 3.5 s cap: up at 3.4 s, gone at
        // 3.9 s.
        idleUntil(3400)
        assertEquals(View.VISIBLE, doctor.binding.layoutSplashOverlay.root.visibility)
        idleUntil(3900)
        assertEquals(View.GONE, doctor.binding.layoutSplashOverlay.root.visibility)
        // Tracking data wins over the doctor role still saved: the start URL is the tracked
        // doctor's queue page.
        track(ongoing = 0)
        assertEquals("$base/patient/doctor?id=doc-7", loaded(launchOnline().get()))
    }

    @Test
    fun offlineStartShowsOfflineViewAndNetworkBackReloadsThenHidesBanner() {
        // Built without setOnline, so the host is offline at launch and nothing is loaded.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val b = a.binding
        assertEquals(View.VISIBLE, b.layoutOffline.visibility)
        assertEquals(View.VISIBLE, b.layoutNetworkBanner.visibility)
        assertEquals(app.getString(R.string.offline_banner_text), b.tvNetworkBanner.text.toString())
        assertNull(loaded(a))
        // Retry while still offline only shows a toast.
        b.btnRetry.performClick()
        assertEquals("Still offline. Please check your connection.", ShadowToast.getTextOfLatestToast())
        assertNull(loaded(a))

        AppHost.setOnline(app, true)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Reporting the network to every registered callback switches the banner text, hides the
        // offline view and loads the base URL.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        assertEquals(app.getString(R.string.online_banner_text), b.tvNetworkBanner.text.toString())
        assertEquals(View.GONE, b.layoutOffline.visibility)
        assertEquals(View.VISIBLE, b.webView.visibility)
        assertEquals(base, loaded(a))
        // The online banner stays for 2.4 s and is gone 200 ms later.
        AppHost.idle(2400)
        assertEquals(View.VISIBLE, b.layoutNetworkBanner.visibility)
        AppHost.idle(200)
        assertEquals(View.GONE, b.layoutNetworkBanner.visibility)
    }

    @Test
    fun failoverLoadsSamePathOnFallbackOnceThenOfflineAndRetryStartsFromPrimary() {
        // Without the custom URL the app uses its built-in primary host, which the loads below
        // show.
        prefs("norvetro_prefs").edit().remove("custom_app_url").commit()
        val a = launchOnline().get()
        val wv = a.binding.webView
        val client = shadowOf(wv).webViewClient
        assertEquals("https://app.medqueue.example", loaded(a))
        // A failing subresource leaves the page as it is.
        client.onReceivedError(wv, request("https://app.medqueue.example/style.css", mainFrame = false), hostNotFound)
        assertEquals("https://app.medqueue.example", loaded(a))

        val unavailable = WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", emptyMap(), null)
        // A main-frame 503 on the primary reloads the same path and query on the fallback host.
        client.onReceivedHttpError(wv, request("https://app.medqueue.example/doctor?tab=1"), unavailable)
        assertEquals("https://medqueue-web.example/doctor?tab=1", loaded(a))
        // A failure on the fallback does not fail over again: the offline view shows and the last
        // load is unchanged.
        client.onReceivedError(wv, request("https://medqueue-web.example/doctor?tab=1"), hostNotFound)
        assertEquals(View.VISIBLE, a.binding.layoutOffline.visibility)
        assertEquals("https://medqueue-web.example/doctor?tab=1", loaded(a))

        // Retry starts over at the primary root, and the next main-frame failure fails over once
        // more, so the one-time state is reset.
        a.binding.btnRetry.performClick()
        assertEquals("https://app.medqueue.example", loaded(a))
        assertEquals(View.GONE, a.binding.layoutOffline.visibility)
        client.onReceivedError(wv, request("https://app.medqueue.example/patient"), hostNotFound)
        assertEquals("https://medqueue-web.example/patient", loaded(a))
    }

    @Test
    fun deepLinksOpenUnderTheActiveBaseAtStartAndThroughNewIntents() {
        // The target URL's host is replaced by the active base while path, query and fragment are
        // kept.
        val start = Intent(app, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_TARGET_URL, "https://app.medqueue.example/patient/doctor?id=3#queue")
        val c = launchOnline(start)
        assertEquals("$base/patient/doctor?id=3#queue", loaded(c.get()))
        // Each pair is an intent and the URL it must load: a doctor id extra, two custom-scheme
        // links, a fallback-host link moved onto the base, and a relative target joined to the
        // base.
        val links = listOf(
            Intent().putExtra(MainActivity.EXTRA_DOCTOR_ID, "7") to "$base/patient/doctor?id=7",
            Intent(Intent.ACTION_VIEW, Uri.parse("norvetro://doctor?id=5")) to "$base/patient/doctor?id=5",
            Intent(Intent.ACTION_VIEW, Uri.parse("norvetro://patient/history")) to "$base/patient/history",
            Intent(Intent.ACTION_VIEW, Uri.parse("https://medqueue-web.example/doctor/dashboard?x=1")) to "$base/doctor/dashboard?x=1",
            Intent().putExtra(MainActivity.EXTRA_TARGET_URL, "doctor/login") to "$base/doctor/login",
        )
        for ((intent, url) in links) {
            // newIntent delivers each intent to the running activity rather than a new launch.
            c.newIntent(intent)
            assertEquals(url, loaded(c.get()))
        }
    }

    @Test
    fun linksAndPopupsEndWhereTheCodeSendsThem() {
        val a = launchOnline().get()
        val wv = a.binding.webView
        val client = shadowOf(wv).webViewClient
        // Returns true when the app takes the URL itself and false when the WebView should load
        // it.
        fun route(url: String) = client.shouldOverrideUrlLoading(wv, request(url))
        // nextStartedActivity removes the intent it returns, so each check sees only the newest
        // start.
        fun started(): Intent? = shadowOf(a).nextStartedActivity

        // A chat link is rewritten to its app scheme, keeping the number and the still-encoded
        // text.
        assertTrue(route("https://wa.me/919876543210?text=Hi%20there"))
        assertEquals("whatsapp://send?phone=919876543210&text=Hi%20there", started()!!.dataString)
        // A payment URI is handed out unchanged.
        assertTrue(route("upi://pay?pa=clinic@upi&am=50"))
        assertEquals("upi://pay?pa=clinic@upi&am=50", started()!!.dataString)
        assertTrue(route("intent://pay#Intent;scheme=phonepe;package=com.phonepe.app;S.browser_fallback_url=https%3A%2F%2Fpay.example.org%2Fweb;end"))
        assertNull(started())
        assertEquals("https://pay.example.org/web", loaded(a))
        // Without a fallback URL such a link is consumed and nothing new is loaded.
        assertTrue(route("intent://scan#Intent;scheme=zxing;package=com.example.scanner;end"))
        assertNull(started())
        assertEquals("https://pay.example.org/web", loaded(a))
        // Phone and mail links go out as intents with FLAG_ACTIVITY_NEW_TASK as their only flag.
        for (url in listOf("tel:+919876543210", "mailto:desk@clinic.example.org")) {
            assertTrue(route(url))
            val call = started()!!
            assertEquals(url, call.dataString)
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, call.flags)
        }
        // With no maps app installed, the maps web link stays in the WebView.
        assertTrue(route("https://maps.google.com/?q=City+Clinic"))
        assertNull(started())
        assertEquals("https://maps.google.com/?q=City+Clinic", loaded(a))
        // Once the maps package is installed, a geo: URI is sent to that package.
        shadowOf(a.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.apps.maps" })
        assertTrue(route("geo:0,0?q=City+Clinic"))
        assertEquals("com.google.android.apps.maps", started()!!.`package`)
        // Other foreign https links open outside the app; the listed checkout host and the app's
        // own base return false and stay in the WebView.
        assertTrue(route("https://news.example.org/article"))
        assertEquals("https://news.example.org/article", started()!!.dataString)
        assertFalse(route("https://api.razorpay.com/v1/checkout"))
        assertFalse(route("$base/patient"))
        assertNull(started())
        // An OAuth callback on the naked source host comes back to the active app URL.
        assertTrue(route("https://medqueue.example/__/auth/handler?state=s1"))
        assertEquals("$base/__/auth/handler?state=s1", loaded(a))

        val chrome = shadowOf(wv).webChromeClient
        // A plain anchor under the touch point is opened externally and onCreateWindow returns
        // false, so no window is made.
        shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://help.example.org/"))
        assertFalse(chrome.onCreateWindow(wv, false, true, null))
        assertEquals("https://help.example.org/", started()!!.dataString)
        // With nothing identifiable under the touch, the app hands a new WebView back through the
        // transport message and returns true.
        shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        val transport = wv.WebViewTransport()
        assertTrue(chrome.onCreateWindow(wv, false, true, Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }))
        val popup = transport.webView
        val popupClient = shadowOf(popup).webViewClient
        // The popup's client routes an app link to the main WebView under the active base, sends
        // others out as intents, and loads nothing itself.
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("https://app.medqueue.example/patient/doctor?id=9")))
        assertEquals("$base/patient/doctor?id=9", loaded(a))
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("https://accounts.example.org/signin")))
        assertEquals("https://accounts.example.org/signin", started()!!.dataString)
        assertNull(shadowOf(popup).lastLoadedUrl)
    }

    @Test
    fun backAsksThePageFirstThenMinimisesWhileTrackingOrExitsOnASecondPressWithinTwoSeconds() {
        val a = launchOnline().get()
        // Idling 4 s gets past the splash before back is pressed.
        AppHost.idle(4000)
        val sw = shadowOf(a.binding.webView)
        // Each press evaluates a script in the page; the answers go in order to the latest
        // callback, a second answer replying to the script that followed the first.
        fun back(vararg answers: String) {
            a.onBackPressedDispatcher.onBackPressed()
            answers.forEach { sw.lastEvaluatedJavascriptCallback.onReceiveValue("\"$it\"") }
        }
        // HANDLED and NAVIGATE_BACK leave the page where it is: no rating prompt, no toast, no new
        // load.
        back("HANDLED")
        back("NAVIGATE_BACK")
        assertFalse(sw.lastEvaluatedJavascript.contains("__norvetroShowExitRatingModal"))
        assertNull(ShadowToast.getLatestToast())
        assertEquals(base, sw.lastLoadedUrl)

        track(ongoing = 3)
        // At the root while a patient is tracked, back moves the task to the background with a
        // toast instead of exiting.
        back("ROOT_EXIT")
        assertTrue(shadowOf(a).isTaskMovedToBack)
        assertEquals("NorveTro is monitoring your turn in the background", ShadowToast.getTextOfLatestToast())
        prefs("norvetro_patient_tracking").edit().clear().commit()

        // With tracking cleared, ROOT_EXIT asks the page to show the exit rating prompt; HANDLED
        // means it did, so no toast is added.
        back("ROOT_EXIT", "HANDLED")
        assertTrue(sw.lastEvaluatedJavascript.contains("__norvetroShowExitRatingModal"))
        assertEquals(1, ShadowToast.shownToastCount())
        // An unhandled prompt shows the exit toast, the first of two presses.
        back("ROOT_EXIT", "UNHANDLED")
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        Thread.sleep(2100) // the app times the presses with the wall clock
        // 2.1 s later the two-second window has closed, so this counts as a new first press: a
        // third toast and no exit.
        back("ROOT_EXIT", "UNHANDLED")
        assertFalse(a.isFinishing)
        assertEquals(3, ShadowToast.shownToastCount())
        Thread.sleep(1500)
        // 1.5 s later is inside the window, so the activity finishes.
        back("ROOT_EXIT", "UNHANDLED")
        assertTrue(a.isFinishing)
    }

    @Test
    fun backWithoutAPageHandlerRoutesByPath() {
        val a = launchOnline().get()
        AppHost.idle(4000)
        val sw = shadowOf(a.binding.webView)
        fun backFrom(url: String): String? {
            sw.pushEntryToHistory(url) // the engine has navigated there
            a.onBackPressedDispatcher.onBackPressed()
            // UNHANDLED makes the app route by the current path.
            sw.lastEvaluatedJavascriptCallback.onReceiveValue("\"UNHANDLED\"")
            return sw.lastLoadedUrl
        }
        prefs("norvetro_prefs").edit().putString("last_visited_doctor_url", "$base/patient/doctor?id=4").commit()
        // Leaving a doctor's queue page goes to /patient and drops the saved doctor URL.
        assertEquals("$base/patient", backFrom("$base/patient/doctor?id=4"))
        assertNull(prefs("norvetro_prefs").getString("last_visited_doctor_url", null))
        // Doctor pages go to /doctor without a saved doctor_id; with one, settings goes to the
        // dashboard.
        assertEquals("$base/doctor", backFrom("$base/doctor/register/"))
        assertEquals("$base/doctor", backFrom("$base/doctor/settings"))
        prefs("norvetro_prefs").edit().putString("doctor_id", "d-1").commit()
        assertEquals("$base/doctor/dashboard", backFrom("$base/doctor/settings"))
        // A path with no route falls back to WebView history: goBack is called once and the
        // previous entry, doctor/settings, becomes current.
        backFrom("$base/help/faq")
        assertEquals(1, sw.goBackInvocations)
        assertEquals("$base/doctor/settings", a.binding.webView.url)
        // /patient is a root: back shows the exit rating prompt and history is not used.
        backFrom("$base/patient")
        assertTrue(sw.lastEvaluatedJavascript.contains("__norvetroShowExitRatingModal"))
        assertEquals(1, sw.goBackInvocations)
    }

    @Test
    fun manualThemeIsStoredAndAppliedSystemChangesSyncUnlessManualAndInsetsReachThePage() {
        val c = launchOnline()
        val a = c.get()
        val b = a.binding
        val bridge = bridge(a)
        val ui = prefs("norvetro_prefs")
        fun webBg() = shadowOf(b.webView).backgroundColor
        fun synced(dark: Boolean) = RecordingWebView.scripts.any { it.contains("applySystemTheme($dark)") }
        // Changing qualifiers and passing the new configuration to the activity models the system
        // switching day and night.
        fun system(night: Boolean) {
            RuntimeEnvironment.setQualifiers(if (night) "+night" else "+notnight")
            c.configurationChange(Configuration(app.resources.configuration))
        }

        // A manual choice is stored in two preference keys and sets the WebView and splash
        // backgrounds and the status-bar icon style.
        bridge.setManualTheme(true)
        assertTrue(ui.getBoolean("has_manual_theme", false) && ui.getBoolean("manual_theme_is_dark", false))
        assertEquals(Color.parseColor("#0f172a"), webBg())
        assertEquals(Color.parseColor("#020b1e"), (b.layoutSplashOverlay.root.background as ColorDrawable).color)
        assertFalse(WindowInsetsControllerCompat(a.window, a.window.decorView).isAppearanceLightStatusBars)
        bridge.setManualTheme(false)
        assertEquals(Color.parseColor("#dbe5f1"), webBg())
        assertTrue(WindowInsetsControllerCompat(a.window, a.window.decorView).isAppearanceLightStatusBars)

        // While a manual theme is set, a system switch to night changes nothing and no sync script
        // runs.
        system(night = true)
        assertEquals(Color.parseColor("#dbe5f1"), webBg())
        assertFalse(synced(true))
        // Clearing the manual choice removes both keys, applies the system's current night mode
        // and tells the page through applySystemTheme.
        bridge.clearManualTheme()
        assertFalse(ui.contains("has_manual_theme") || ui.contains("manual_theme_is_dark"))
        assertEquals(Color.parseColor("#0f172a"), webBg())
        assertTrue(synced(true))
        system(night = false)
        assertEquals(Color.parseColor("#dbe5f1"), webBg())
        assertTrue(synced(false))

        val density = a.resources.displayMetrics.density
        // Insets are built in pixels from dp: at density 2 the top bar is 80 px, and the bridge
        // reports 40 back in dp.
        val bars = Insets.of(0, Math.round(40 * density), 0, Math.round(16 * density))
        ViewCompat.dispatchApplyWindowInsets(b.root, WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), bars).build())
        assertEquals(40, bridge.getStatusBarHeightDp())
        // The same height reaches the page as the --sat CSS variable.
        assertTrue(RecordingWebView.scripts.last().contains("setProperty('--sat', '40px', 'important')"))
    }

    @Test
    fun permissionSequenceAsksNotificationsThenBatteryOncePerSessionUnlessForced() {
        val a = launchOnline().get()
        val sa = shadowOf(a)
        AppHost.finishPageLoad(a)
        // Page finished and 6 s passed: the notification request is the first step.
        idleUntil(6000)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, answerPermission(a, granted = false))
        // A denial does not bring the battery request at once.
        assertNull(sa.peekNextStartedActivityForResult())
        AppHost.idle(2500) // 400 ms, then up to four 500 ms waits for window focus
        // The battery-optimisation exemption is asked for this package through a package: URI.
        val exemption = sa.nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exemption.action)
        assertEquals("package:${a.packageName}", exemption.dataString)
        // Cancelling the settings screen ends the session's sequence.
        sa.receiveResult(exemption, Activity.RESULT_CANCELED, null)
        AppHost.idle(2500) // the sequence ends

        val bridge = bridge(a)
        // The page calls it with no argument: the bridge looks the method up by name and argument count.
        bridge.javaClass.getMethod("promptAllPermissions").also { assertTrue(it.isAnnotationPresent(JavascriptInterface::class.java)) }.invoke(bridge)
        // The sequence already ran this session, so promptAllPermissions starts nothing.
        AppHost.idle(3000)
        assertNull(sa.peekNextStartedActivityForResult())
        // The forced notification check asks again despite the earlier denial, and the battery
        // step follows the grant.
        bridge.checkAndRequestNotificationPermission()
        AppHost.idle(3000)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, answerPermission(a, granted = true))
        AppHost.idle(2500)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, sa.nextStartedActivityForResult.intent.action)

        // requestBackgroundPermission goes straight to the exemption screen.
        bridge.requestBackgroundPermission()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, sa.nextStartedActivityForResult.intent.action)
    }

    @Test
    fun uploadsReachThePageOnceAndPageCameraRequestsFollowThePermission() {
        val a = launchOnline().get()
        val wv = a.binding.webView
        val chrome = shadowOf(wv).webChromeClient
        val answers = mutableListOf<List<Uri>?>()
        // Opens a file chooser whose answers are collected, and returns the chooser intent the app
        // started.
        fun choose(): Intent {
            assertTrue(chrome.onShowFileChooser(wv, { answers.add(it?.toList()) }, null))
            return shadowOf(a).nextStartedActivityForResult.intent
        }
        fun answer(chooser: Intent, code: Int, data: Intent?) = shadowOf(a).receiveResult(chooser, code, data)

        val chooser = choose()
        // The chooser wraps a multi-select content picker with a camera capture as its extra
        // option.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photoUri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The camera writes into a file the app made in its cache dir, exposed through its
        // FileProvider.
        assertEquals("content://${a.packageName}.fileprovider", "${photoUri.scheme}://${photoUri.authority}")
        val photo = File(a.cacheDir, photoUri.lastPathSegment!!)
        assertTrue(photo.exists())
        // The photo is given content, and an OK result without data returns that file's URI.
        photo.writeBytes(byteArrayOf(1, 2, 3))
        answer(chooser, Activity.RESULT_OK, null)

        val picked = Uri.parse("content://media/external/images/1")
        val second = Uri.parse("content://media/external/images/2")
        // OK with a data URI returns that one; with clip data, all items in order.
        answer(choose(), Activity.RESULT_OK, Intent().setData(picked))
        answer(choose(), Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri("", picked).apply { addItem(ClipData.Item(second)) }
        })
        // Cancelling returns null, and opening a new chooser while one is pending answers the old
        // one with null.
        answer(choose(), Activity.RESULT_CANCELED, null)
        choose()
        answer(choose(), Activity.RESULT_OK, Intent().setData(second))
        // Expected in order: photo, single pick, two picks, cancel, superseded chooser, then the
        // last pick.
        assertEquals(listOf(listOf(Uri.fromFile(photo)), listOf(picked), listOf(picked, second), null, null, listOf(second)), answers)

        // Records what the app does with a page's media request.
        class PageRequest(private val resource: String) : PermissionRequest() {
            var outcome = ""
            override fun getOrigin(): Uri = Uri.parse(base)
            override fun getResources() = arrayOf(resource)
            override fun grant(resources: Array<String>) { outcome = "granted " + resources.joinToString() }
            override fun deny() { outcome = "denied" }
        }
        // Microphone requests are denied at once.
        val mic = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE).also { chrome.onPermissionRequest(it) }
        assertEquals("denied", mic.outcome)
        // Camera requests wait for the system dialog and stay unanswered until then.
        val refused = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE).also { chrome.onPermissionRequest(it) }
        assertEquals("", refused.outcome)
        assertEquals(Manifest.permission.CAMERA, answerPermission(a, granted = false))
        // Denial in the dialog denies the page; a grant grants the video resource.
        assertEquals("denied", refused.outcome)
        val allowed = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE).also { chrome.onPermissionRequest(it) }
        assertEquals(Manifest.permission.CAMERA, answerPermission(a, granted = true))
        assertEquals("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, allowed.outcome)
        // With the camera permission already held, the page is granted at once without a dialog.
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)
        val direct = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE).also { chrome.onPermissionRequest(it) }
        assertEquals("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, direct.outcome)
    }

    @Test
    fun leavingWhileTrackingOnTheQueuePageEntersPipWithTheQueueCard() {
        // Tracking with patient number 12 and ongoing 9, so the start URL is the tracked doctor's
        // queue page.
        track(ongoing = 9)
        val c = launchOnline()
        val a = c.get()
        val b = a.binding
        val sw = shadowOf(b.webView)
        assertEquals("$base/patient/doctor?id=doc-7", sw.lastLoadedUrl)
        sw.pushEntryToHistory("$base/patient")
        // Leaving from /patient keeps the normal window; the tracked doctor's queue page enters
        // picture-in-picture.
        c.userLeaving()
        assertFalse(a.isInPictureInPictureMode)
        sw.pushEntryToHistory("$base/patient/doctor?id=doc-7")
        c.userLeaving()
        assertTrue(a.isInPictureInPictureMode)

        val config = a.resources.configuration
        a.onPictureInPictureModeChanged(true, config) // the system reports the mode
        // The queue card shows and the network banner is hidden.
        assertEquals(View.VISIBLE, b.layoutPipQueue.visibility)
        assertEquals(View.GONE, b.layoutNetworkBanner.visibility)
        // The last line is patient number minus ongoing: 12 − 9 = 3 ahead.
        assertEquals(listOf("Dr. Rao", "9", "Token #12", "• 3 ahead"),
            listOf(b.tvPipDoctorName, b.tvPipCurrentNumber, b.tvPipMyToken, b.tvPipDiff).map { it.text.toString() })
        val tracking = prefs("norvetro_patient_tracking")
        // Ongoing 11 is one ahead, 12 equals the token, 13 has passed it; the card is refreshed
        // each time the mode change is reported.
        for ((ongoing, diff) in listOf(11 to "• NEXT!", 12 to "• YOUR TURN!", 13 to "• Passed")) {
            tracking.edit().putInt("last_ongoing_number", ongoing).commit()
            a.onPictureInPictureModeChanged(true, config)
            assertEquals(diff, b.tvPipDiff.text.toString())
        }
        // With last_is_in false the name line says the doctor is out.
        tracking.edit().putBoolean("last_is_in", false).commit()
        a.onPictureInPictureModeChanged(true, config)
        assertEquals("Doctor is OUT", b.tvPipDoctorName.text.toString())
        // Leaving picture-in-picture hides the card.
        a.onPictureInPictureModeChanged(false, config)
        assertEquals(View.GONE, b.layoutPipQueue.visibility)
    }

    @Test
    @Config(shadows = [MissingWebView::class])
    fun startUpFailureSavesTheTraceAndCrashActivityShowsIt() {
        // Creating the WebView throws during setup; the activity finishes, saves the stack trace
        // and starts CrashActivity with it instead of crashing the test.
        val a = launchOnline().get()
        assertTrue(a.isFinishing)
        val trace = prefs("norvetro_crash_prefs").getString("last_crash_trace", null)!!
        assertTrue(trace.contains("No WebView installed"))
        val crashIntent = shadowOf(a).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, crashIntent.component!!.className)
        assertEquals(trace, crashIntent.getStringExtra("extra_crash_info"))

        // CrashActivity is launched with the very intent the failed activity started.
        val crash = Robolectric.buildActivity(CrashActivity::class.java, crashIntent).setup().get()
        val shown = mutableListOf<String>()
        // Walks the whole view tree, collecting every TextView's text, so the check does not
        // depend on which view shows the trace.
        fun collect(v: View) {
            if (v is TextView) shown.add(v.text.toString())
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(crash.window.decorView)
        assertTrue(shown.contains(trace))
    }
}
