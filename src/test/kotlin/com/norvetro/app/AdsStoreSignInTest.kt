package com.norvetro.app

import android.app.Activity
import android.content.ComponentName
import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import backend.BackendStandIn
import com.google.android.gms.ads.AdView
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.firebase.auth.PhoneAuthProvider
import com.norvetro.app.bridge.WebAppInterface
import com.unity3d.services.banners.BannerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * Ads, rewarded ads, Play Store, phone sign-in and the small bridge calls, each started
 * from the page's bridge (or MainActivity) and run through the AdMob / Unity / Firebase Auth / hint
 * stand-ins and the real SmsRetriever, Play Core and Task classes. The test plays only the host.
 * Screen: 411 x 891 dp at density 3.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class], qualifiers = "w411dp-h891dp-xxhdpi")
class AdsStoreSignInTest {

    private lateinit var backend: BackendStandIn
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        RecordingWebView.scripts.clear()
        backend = AppHost.startBackend()
        AppHost.pointAppAt(app, backend.baseUrl)
        AppHost.setOnline(app, true)
    }

    @After
    fun tearDown() = backend.stop()

    private fun start(): ActivityController<MainActivity> = AppHost.launch().also { AppHost.idle(100) }

    private fun bridge(activity: MainActivity) =
        shadowOf(activity.binding.webView).getJavascriptInterface("AndroidBridge") as WebAppInterface

    /** The scripts that dispatched the page event [name]. */
    private fun events(name: String) = RecordingWebView.scripts.filter { it.contains("'$name'") }

    /** The device has Google Play services, as a phone with the Play Store does. */
    private fun installPlayServices() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })

    /** Registers an activity of another app that handles [filter], as an installed app would. */
    private fun installActivity(component: ComponentName, filter: IntentFilter? = null) {
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(component)
        if (filter != null) pm.addIntentFilterForActivity(component, filter)
    }

    private fun drainStarted(activity: Activity) {
        while (shadowOf(activity).nextStartedActivity != null) Unit
    }

    private fun params(container: FrameLayout): FrameLayout.LayoutParams {
        assertEquals(1, container.childCount)
        return container.getChildAt(0).layoutParams as FrameLayout.LayoutParams
    }

    // ── banners ──────────────────────────────────────────────────────────────

    @Test
    fun bannersLoadPerSlotAtComputedSizesAndHide() {
        installPlayServices()
        val activity = start().get()
        val b = activity.binding
        val page = bridge(activity)

        page.requestBanner("home_bottom")
        AppHost.idle(50)
        // 411 dp - 16 dp margin = 395 dp wide; the adaptive height for 395 dp is 62 dp.
        val bottom = params(b.bottomAdContainer)
        assertTrue(b.bottomAdContainer.getChildAt(0) is AdView)
        assertEquals(395 * 3, bottom.width)
        assertEquals(62 * 3, bottom.height)
        assertEquals(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, bottom.gravity)
        assertEquals(View.VISIBLE, b.bottomAdContainer.visibility)
        assertTrue(events("norvetro_native_ad_loaded").single().contains("slotId: 'home_bottom', network: 'admob'"))

        page.requestBanner("doctor_top")
        AppHost.idle(50)
        val top = params(b.topAdContainer)
        assertEquals(395 * 3, top.width)
        assertEquals(Gravity.CENTER_HORIZONTAL or Gravity.TOP, top.gravity)
        assertEquals(View.VISIBLE, b.topAdContainer.visibility)
        assertEquals(View.GONE, b.bottomAdContainer.visibility)

        page.requestBanner("exit_modal_top", "mrec")
        AppHost.idle(50)
        val exit = params(b.exitAdContainer)
        assertEquals(300 * 3, exit.width)
        assertEquals(250 * 3, exit.height)
        assertEquals(Gravity.CENTER, exit.gravity)
        assertEquals(View.VISIBLE, b.exitAdContainer.visibility)
        assertEquals(View.GONE, b.topAdContainer.visibility)
        assertEquals(3, events("norvetro_native_ad_loaded").count { it.contains("network: 'admob'") })

        page.hideBanner("exit_modal_top")
        assertEquals(0, b.exitAdContainer.childCount)
        assertEquals(View.GONE, b.exitAdContainer.visibility)
        assertEquals(1, b.topAdContainer.childCount)
        assertTrue(events("norvetro_native_ad_hidden").single().contains("slotId: 'exit_modal_top'"))

        page.hideBanner(null)
        assertEquals(0, b.topAdContainer.childCount + b.bottomAdContainer.childCount + b.exitAdContainer.childCount)
        assertEquals(2, events("norvetro_native_ad_hidden").size)
        assertTrue(activity.activeAdSlots.isEmpty())
    }

    @Test
    fun admobFailureFallsBackToUnityOnceAndReportsWhenBothFail() {
        // No Google Play services on this device: AdMob cannot fill, Unity can.
        val activity = start().get()
        val b = activity.binding
        val page = bridge(activity)

        page.requestBanner("home_bottom")
        AppHost.idle(50)
        assertTrue(b.bottomAdContainer.getChildAt(0) is BannerView)
        assertEquals(320 * 3, params(b.bottomAdContainer).width)
        assertEquals(50 * 3, params(b.bottomAdContainer).height)
        assertTrue(events("norvetro_native_ad_loaded").single().contains("network: 'unity'"))

        // Offline both networks fail: the page hears of it once, and nothing is placed.
        page.hideBanner(null)
        AppHost.setOnline(app, false)
        page.requestBanner("doctor_top")
        AppHost.idle(50)
        assertTrue(events("norvetro_native_ad_failed").single().contains("slotId: 'doctor_top'"))
        assertEquals(1, events("norvetro_native_ad_loaded").size)
        assertEquals(0, b.topAdContainer.childCount)
    }

    @Test
    fun suppressedQueueBlocksTheBottomBannerOnly() {
        installPlayServices()
        val activity = start().get()
        val b = activity.binding
        val page = bridge(activity)
        page.requestBanner("home_bottom")
        AppHost.idle(50)

        page.setActiveQueueAdSuppressed(true)
        assertEquals(0, b.bottomAdContainer.childCount)
        page.requestBanner("home_bottom")
        AppHost.idle(50)
        assertEquals(0, b.bottomAdContainer.childCount)
        assertEquals(1, events("norvetro_native_ad_loaded").size)

        page.requestBanner("doctor_top")
        page.requestBanner("exit_modal_top", "mrec")
        AppHost.idle(50)
        assertEquals(1, b.topAdContainer.childCount)
        assertEquals(1, b.exitAdContainer.childCount)
        assertEquals(3, events("norvetro_native_ad_loaded").size)
    }

    // ── rewarded ────────────────────────────────────────────────────────────

    @Test
    fun rewardedAdCompletesForTheContactOnEveryPath() {
        val activity = start().get()
        val page = bridge(activity)
        fun rewardsFor(id: String) = events("norvetro_reward_completed").count { it.contains("contactId: '$id'") }

        // AdMob cannot fill without Play services: Unity's rewarded ad is shown instead.
        page.showRewardedAd("c-8")
        AppHost.idle(50)
        assertEquals(1, rewardsFor("c-8"))

        installPlayServices()
        page.showRewardedAd("c-9")
        AppHost.idle(50)
        assertEquals(1, rewardsFor("c-9"))

        // Both networks fail offline: the contact is unlocked anyway.
        AppHost.setOnline(app, false)
        page.showRewardedAd("c-10")
        AppHost.idle(50)
        assertEquals(1, rewardsFor("c-10"))
    }

    // ── Play Store ────────────────────────────────────────────────────────

    @Test
    fun playStoreUpdateCheckFailsQuietlyAndReportsAnUpdate() {
        val controller = start()
        val activity = controller.get()
        val page = bridge(activity)
        // No Play Store on this host: the check fails at once and changes nothing.
        assertFalse(page.isPlayStoreUpdateAvailable())
        assertEquals(0, page.getPlayStoreAvailableVersionCode())
        assertTrue(events("norvetro:play-store-update").isEmpty())

        // The store reports version 70 (Play Core's own fake store); the check on resume picks it up.
        val store = FakeAppUpdateManager(activity).apply { setUpdateAvailable(70) }
        ReflectionHelpers.setField(activity, "appUpdateManager", store)
        controller.pause().resume()
        AppHost.idle(50)
        assertTrue(page.isPlayStoreUpdateAvailable())
        assertEquals(70, page.getPlayStoreAvailableVersionCode())
        assertTrue(events("norvetro:play-store-update").single().contains("versionCode: 70"))
    }

    @Test
    fun reviewAndStoreCallsOpenTheListing() {
        val activity = start().get()
        val page = bridge(activity)
        val market = "market://details?id=com.norvetro.app"
        drainStarted(activity)

        // Review fails with PLAY_STORE_NOT_FOUND here, so the listing opens instead.
        page.launchInAppReview()
        AppHost.idle(50)
        val review = shadowOf(activity).nextStartedActivity
        assertEquals(market, review.dataString)
        assertEquals("com.android.vending", review.`package`)
        page.checkForUpdates()
        page.checkForUpdatesWithUrl("https://example.org/x")
        assertEquals(market, shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(market, shadowOf(activity).nextStartedActivity.dataString)

        // On a device where intents must resolve: no store, no browser -> toast; a browser -> https page.
        shadowOf(app).checkActivities(true)
        page.openPlayStore()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("Unable to open Google Play Store", ShadowToast.getTextOfLatestToast())
        installActivity(ComponentName("org.example.browser", "org.example.browser.Main"),
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        page.openPlayStore()
        val web = shadowOf(activity).nextStartedActivity
        assertEquals("https://play.google.com/store/apps/details?id=com.norvetro.app", web.dataString)
        assertNull(web.`package`)
    }

    // ── phone sign-in, SMS code, phone hint ─────────────────────────────

    @Test
    fun phoneSignInSendsVerifiesAndResends() {
        val activity = start().get()
        val page = bridge(activity)
        fun errors() = events("norvetro_native_phone_error")
        fun smsSentTo() = ShadowLog.getLogsForTag("FirebaseAuth").last().msg.substringBefore(":")

        page.verifyNativePhoneOtp("123456")
        assertTrue(errors().single().contains("No active verification session"))
        page.startNativePhoneAuth("12 34")
        AppHost.idle(50)
        assertTrue(errors()[1].contains("format of the phone number"))

        page.startNativePhoneAuth("+44 7700 900123")
        AppHost.idle(50)
        assertEquals("SMS to +447700900123", smsSentTo())
        page.startNativePhoneAuth("98765 43210")
        AppHost.idle(50)
        assertEquals("SMS to +919876543210", smsSentTo())
        assertEquals(2, events("norvetro_native_phone_code_sent").size)
        val wrong = if (PhoneAuthProvider.getLastSentSmsCode() == "000000") "000001" else "000000"
        page.verifyNativePhoneOtp(wrong)
        AppHost.idle(50)
        assertEquals(3, errors().size)

        // Starting again resends a new code; the new one signs in and the page gets the id token.
        page.startNativePhoneAuth("98765 43210")
        AppHost.idle(50)
        assertEquals(3, events("norvetro_native_phone_code_sent").size)
        page.verifyNativePhoneOtp(" ${PhoneAuthProvider.getLastSentSmsCode()} ")
        AppHost.idle(50)
        assertTrue(events("norvetro_native_phone_verified").single().contains("idToken: \"idtoken-"))
    }

    @Test
    fun smsConsentHandsTheSixDigitCodeToThePage() {
        val activity = start().get()
        bridge(activity).startSmsOtpListener()
        AppHost.idle(50)
        drainStarted(activity)
        val consent = Intent("com.google.android.gms.auth.api.phone.USER_CONSENT")
        fun smsRetrieved(status: Int) = activity.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
            .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent)).also { AppHost.idle(50) }
        fun userAllows(sms: String) {
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(consent.action, started.intent.action)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms))
        }

        smsRetrieved(CommonStatusCodes.TIMEOUT)
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        smsRetrieved(CommonStatusCodes.SUCCESS)
        userAllows("Your code is 482913.")
        assertTrue(events("norvetro_otp_received").single().contains("otp: \"482913\""))

        smsRetrieved(CommonStatusCodes.SUCCESS)
        userAllows("Your code is 4829137, valid 5 min")
        assertEquals(1, events("norvetro_otp_received").size)
    }

    @Test
    @Suppress("DEPRECATION") // callOnActivityResult: the picker is started through an IntentSender
    fun phoneHintPickerNumberReachesThePageAsTenDigits() {
        val activity = start().get()
        val page = bridge(activity)
        fun pickerAnswers(number: String) {
            page.requestPhoneNumberHint()
            AppHost.idle(50)
            val picker = shadowOf(app).nextStartedActivity
            assertEquals("com.google.android.gms.auth.api.identity.PHONE_NUMBER_HINT", picker.action)
            val request = shadowOf(activity).lastIntentSenderRequest
            shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK,
                Intent().putExtra("phone_number_hint_result", number))
        }
        drainStarted(activity)

        pickerAnswers("+91 98765 43210")
        assertTrue(events("norvetro_phone_hint").single().contains("phone: \"9876543210\""))
        pickerAnswers("12345")
        assertEquals(1, events("norvetro_phone_hint").size)
    }

    // ── small calls ──────────────────────────────────────────────────────────

    @Test
    fun smallBridgeCalls() {
        val activity = start().get()
        val page = bridge(activity)
        drainStarted(activity)
        assertTrue(page.isNativeApp())
        assertEquals("0.1.01", page.getAppVersion())
        assertEquals(68, page.getAppVersionCode())
        // They are what the package manager reports for the installed app, not built-in values.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { versionName = "0.1.02"; longVersionCode = 69 }
        assertEquals("0.1.02", page.getAppVersion())
        assertEquals(69, page.getAppVersionCode())

        page.share("Hello")
        page.share("Dr Rao", "Queue 12")
        page.share("Dr Rao", "Queue 12", " https://example.org/q ")
        val shared = List(3) { shadowOf(activity).nextStartedActivity }.reversed()
        assertTrue(shared.all { it.action == Intent.ACTION_CHOOSER })
        val texts = shared.map { (it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.getStringExtra(Intent.EXTRA_TEXT) }
        assertEquals(listOf("Hello", "Queue 12", "Queue 12\n\nhttps://example.org/q"), texts)
        assertEquals("Share", shared[0].getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertEquals("Dr Rao", shared[1].getCharSequenceExtra(Intent.EXTRA_TITLE))

        page.showToast("Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())

        page.vibrate(300)
        val vibrator = activity.getSystemService(android.os.Vibrator::class.java)
        assertTrue(shadowOf(vibrator).isVibrating)

        // The page says it is ready: past the 2 s minimum (the launch itself runs 1.5 s of splash
        // animation) and before the 3.5 s limit, the splash goes.
        AppHost.idle(600)
        assertEquals(View.VISIBLE, activity.binding.layoutSplashOverlay.root.visibility)
        page.onAppReady()
        AppHost.idle(400)
        assertEquals(View.GONE, activity.binding.layoutSplashOverlay.root.visibility)

        AppHost.setOnline(app, false)
        page.reloadApp()
        assertEquals("Still offline. Please check your connection.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.binding.layoutOffline.visibility)

        page.exitApp()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun oemAutostartAnswersForTheDevicesMaker() {
        val activity = start().get()
        val page = bridge(activity)
        drainStarted(activity)
        val maker = Build.MANUFACTURER
        try {
            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Xiaomi")
            assertTrue(page.isSpecialOemDevice())
            assertEquals("Xiaomi", page.getOemBrandDisplayName())
            // MIUI's security app is not on this device: the app's own settings open.
            assertTrue(page.openOemAutostartSettings())
            val settings = shadowOf(activity).nextStartedActivity
            assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
            assertEquals("package:com.norvetro.app", settings.dataString)

            val autostart = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
            installActivity(autostart)
            assertTrue(page.openOemAutostartSettings())
            assertEquals(autostart, shadowOf(activity).nextStartedActivity.component)

            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "google")
            assertFalse(page.isSpecialOemDevice())
            assertEquals("Google", page.getOemBrandDisplayName())
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", maker)
        }
    }
}
