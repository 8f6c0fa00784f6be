package com.norvetro.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.widget.FrameLayout
import backend.BackendStandIn
import com.google.firebase.messaging.RemoteMessage
import com.norvetro.app.bridge.WebAppInterface
import com.norvetro.app.receivers.QueueAlarmReceiver
import com.norvetro.app.services.KeepAliveForegroundService
import com.norvetro.app.services.NorveTroFirebaseMessagingService
import com.norvetro.app.utils.NotificationHelper
import com.norvetro.app.utils.SoundAlertManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Queue tracking, urgent alarm, pushes and notifications, from the bridge, the receiver and the services. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class QueueNotificationsTest {

    private val ctx: Application = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each use asks the application for its current manager and shadow.
     */
    private val manager get() = ctx.getSystemService(NotificationManager::class.java)
    private val nm get() = shadowOf(manager)
    /**
     * The preferences file holding tracking state; tests read its keys and some write them
     * directly.
     */
    private val tracking get() = ctx.getSharedPreferences("norvetro_patient_tracking", Context.MODE_PRIVATE)
    private val vibrator: Vibrator get() = ctx.getSystemService(VibratorManager::class.java)!!.defaultVibrator
    private val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    private val chimeUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    /**
     * Filled by the create listener installed in setUp; alarmPlaying and the chime checks scan it.
     */
    private val players = mutableListOf<MediaPlayer>()
    private lateinit var backend: BackendStandIn
    /**
     * Created by the first runServiceStarts and reused, so later start commands, such as the one
     * after a stop, reach the same instance.
     */
    private var keepAlive: ServiceController<KeepAliveForegroundService>? = null
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        // scripts is a static list in the companion, so without clearing it pageToldAlarmStopped
        // would count events from earlier tests.
        RecordingWebView.scripts.clear()
        backend = AppHost.startBackend()
        AppHost.pointAppAt(ctx, backend.baseUrl)
        AppHost.setOnline(ctx, true)
        // Granted by default; the doctor-online test denies it again to exercise the permission
        // request path.
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The host has the device's sounds, with the notification volume up.
        ctx.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
        // ShadowMediaPlayer needs media info for a source before it can be played: 60 s for the
        // alarm sound, 1 s for the chime, neither with a preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, alarmUri), ShadowMediaPlayer.MediaInfo(60000, 0))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, chimeUri), ShadowMediaPlayer.MediaInfo(1000, 0))
        // Fires for every MediaPlayer created anywhere in the process, so players sees the app's
        // own instances.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // A new process: the page-event throttle of an earlier test does not carry over.
        MainActivity::class.java.getDeclaredField("lastAlarmDismissNotifiedAtMs").apply { isAccessible = true }.setLong(null, 0L)
    }

    @After
    fun tearDown() {
        // Silences any alarm a test left sounding before the service, activity and backend are
        // torn down.
        SoundAlertManager.stopAlarm(ctx)
        keepAlive?.destroy()
        // Safe calls make this a no-op for tests that never launched the activity.
        controller?.pause()?.stop()?.destroy()
        backend.stop()
    }

    /**
     * Keeps the controller so tearDown can pause, stop and destroy the activity.
     */
    private fun launch(): MainActivity = AppHost.launch().also { controller = it }.get()

    private fun bridgeOf(activity: MainActivity) =
        shadowOf(activity.binding.webView).getJavascriptInterface("AndroidBridge") as WebAppInterface

    private fun messaging(): NorveTroFirebaseMessagingService =
        Robolectric.buildService(NorveTroFirebaseMessagingService::class.java).create().get()

    private fun push(vararg data: Pair<String, String>) =
        messaging().onMessageReceived(RemoteMessage.Builder("sender@fcm").setData(mapOf(*data)).build())

    /** The system runs the start commands the app sent to KeepAliveForegroundService, on one service instance. */
    private fun runServiceStarts(): KeepAliveForegroundService {
        // Each call drains every queued started-service intent; intents for other components are
        // consumed but skipped, and start ids count from 1 within one call.
        val c = keepAlive ?: Robolectric.buildService(KeepAliveForegroundService::class.java).create().also { keepAlive = it }
        var id = 1
        while (true) {
            val intent = shadowOf(ctx).nextStartedService ?: break
            if (intent.component?.className == KeepAliveForegroundService::class.java.name) c.withIntent(intent).startCommand(0, id++)
        }
        return c.get()
    }

    /** FcmManager posts off the main thread: waits (bounded) for [count] POSTs to [path], gives their bodies. */
    private fun awaitRequests(path: String, count: Int = 1): List<JSONObject> {
        // Polls every 20 ms for at most 5 s; it returns every body sent to the path, which may be
        // more than count, and fails when fewer arrived.
        val end = System.nanoTime() + 5_000_000_000L
        while (backend.getRequestCount(path) < count && System.nanoTime() < end) Thread.sleep(20)
        return backend.getRequests().filter { it.path() == path }.map { JSONObject(it.body()) }
            .also { assertTrue("POSTs to $path: ${it.size}", it.size >= count) }
    }

    private fun text(n: Notification?): String =
        "${n!!.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}"

    /**
     * True when any captured player has the alarm sound as its source and is playing.
     */
    private fun alarmPlaying() = players.any { shadowOf(it).sourceUri == alarmUri && it.isPlaying }

    private fun pageToldAlarmStopped() = RecordingWebView.scripts.count { it.contains("norvetro_alarm_stopped") }

    @Test
    fun startTracking_storesRegistersAndShowsStickyQueueNotification() {
        val bridge = bridgeOf(launch())
        messaging().onNewToken("tok-1")

        // Neither "abc" nor "0" starts tracking: no flag is stored and no queue notification is
        // posted.
        bridge.startPatientQueueTracking("doc-7", "Dr Rao", "abc")
        bridge.startPatientQueueTracking("doc-7", "Dr Rao", "0")
        assertFalse(tracking.contains("is_tracking"))
        assertNull(nm.getNotification(1001))

        val toasts = ShadowToast.shownToastCount()
        // The same start made twice shows a single toast.
        bridge.startPatientQueueTracking("doc-7", "Dr Rao", "12")
        bridge.startPatientQueueTracking("doc-7", "Dr Rao", "12")
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertEquals("Alarm active", ShadowToast.getTextOfLatestToast())
        assertTrue(tracking.getBoolean("is_tracking", false))
        assertEquals("Dr Rao", tracking.getString("doctor_name", null))
        assertEquals(12, tracking.getInt("patient_number", 0))
        assertEquals(NotificationHelper.getTodayDateString(), tracking.getString("tracking_date", null))

        val reg = awaitRequests("/api/fcm/register").first()
        assertEquals("tok-1", reg.getString("token"))
        assertEquals("doc-7", reg.getString("doctorId"))
        assertEquals("Dr Rao", reg.getString("doctorName"))
        assertEquals(12, reg.getInt("patientNumber"))
        // No register body carries a zero patient number, so the rejected starts sent nothing.
        assertTrue(backend.getRequests().none { it.body().contains("\"patientNumber\":0") })

        // The queue notification comes from the service entering the foreground: the same id and
        // text appear in the shadow service and in the manager.
        val service = runServiceStarts()
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        val sticky = text(shadowOf(service).lastForegroundNotification)
        assertTrue(sticky, sticky.contains("Dr Rao") && sticky.contains("#12"))
        assertEquals(sticky, text(nm.getNotification(1001)))
        assertTrue(ctx.getDrawable(nm.getNotification(1001).smallIcon.resId) is BitmapDrawable)

        assertEquals("doc-7", bridge.getTrackedDoctorId())
        assertEquals(12, bridge.getTrackedPatientNumber("doc-7"))
        assertEquals(0, bridge.getTrackedPatientNumber("doc-8"))
        // While tracking, an empty id counts as matching and another doctor's id does not.
        assertTrue(bridge.isPatientTrackingActive(""))
        assertFalse(bridge.isPatientTrackingActive("doc-8"))
    }

    @Test
    fun startTracking_numberFormsAndLiveVariantReachTheSameResult() {
        val activity = launch()
        val bridge = bridgeOf(activity)
        messaging().onNewToken("tok-1")
        val toasts = ShadowToast.shownToastCount()
        // An Int, a Long, a Double and the string-based live variant all store the same number;
        // 23.9 is kept as 23.
        val starts = listOf<Pair<Int, () -> Unit>>(
            21 to { bridge.startPatientQueueTracking("doc-7", "Dr Rao", 21) },
            22 to { bridge.startPatientQueueTracking("doc-7", "Dr Rao", 22L) },
            23 to { bridge.startPatientQueueTracking("doc-7", "Dr Rao", 23.9) },
            24 to { bridge.startPatientQueueTrackingWithLive("doc-7", "Dr Rao", "24", "20", true) },
        )
        for ((number, start) in starts) {
            start()
            assertEquals(number, tracking.getInt("patient_number", 0))
            assertTrue(text(nm.getNotification(1001)).contains("#$number"))
            assertEquals(number, bridge.getTrackedPatientNumber("doc-7"))
        }
        assertEquals(toasts + 3, ShadowToast.shownToastCount())
        // One register request per start, in the order the starts were made.
        assertEquals(listOf(21, 22, 23, 24), awaitRequests("/api/fcm/register", 4).map { it.getInt("patientNumber") })
        assertEquals(NotificationHelper.getTodayDateString(), tracking.getString("tracking_date", null))
        // From the live variant: current 20 against patient 24 gives 24 - 20 = 4 ahead.
        assertTrue(text(nm.getNotification(1001)).contains("Now serving #20 \u2022 4 ahead"))
        assertEquals("20", activity.binding.tvPipCurrentNumber.text.toString())
    }

    @Test
    fun liveUpdates_fromBridgeAndPushReachStickyNotificationAndPipCard() {
        val activity = launch()
        val bridge = bridgeOf(activity)
        bridge.startPatientQueueTracking("doc-7", "Dr Rao", "12")

        bridge.updateOngoingQueue("doc-7", "9", true)
        // Patient 12 with 9 being served: 12 - 9 = 3 ahead, on both the notification and the
        // picture-in-picture card.
        assertTrue(text(nm.getNotification(1001)), text(nm.getNotification(1001)).contains("Now serving #9 \u2022 3 ahead of you"))
        assertEquals("9", activity.binding.tvPipCurrentNumber.text.toString())
        assertEquals("\u2022 3 ahead", activity.binding.tvPipDiff.text.toString())
        assertTrue(text(shadowOf(runServiceStarts()).lastForegroundNotification).contains("#9"))

        // A queue_update push moves the number to 10 (2 ahead) and, unlike an alarm, creates no
        // MediaPlayer.
        push("type" to "queue_update", "doctorId" to "doc-7", "currentPatientNumber" to "10")
        val afterPush = text(nm.getNotification(1001))
        assertTrue(afterPush, afterPush.contains("Now serving #10 \u2022 2 ahead of you"))
        assertEquals("\u2022 2 ahead", activity.binding.tvPipDiff.text.toString())
        assertTrue("a queue update makes no sound", players.isEmpty())

        // Updates for another doctor or a blank id, by bridge or push, leave both the notification
        // and last_ongoing_number at 10.
        bridge.updateOngoingQueue("doc-8", "11", true)
        bridge.updateOngoingQueue(" ", "11", true)
        push("type" to "queue_update", "doctorId" to "doc-8", "currentPatientNumber" to "11")
        assertEquals(afterPush, text(nm.getNotification(1001)))
        assertEquals(10, tracking.getInt("last_ongoing_number", 0))

        // The false flag switches the notification and card to the doctor-out text.
        bridge.updateOngoingQueue("doc-7", "10", false)
        assertTrue(text(nm.getNotification(1001)).contains("Dr Rao is OUT"))
        assertEquals("Doctor is OUT", activity.binding.tvPipDoctorName.text.toString())
    }

    @Test
    fun stopTracking_unregistersRemovesNotificationAndStopsService_reloadDoesNotRestore() {
        val activity = launch()
        val bridge = bridgeOf(activity)
        messaging().onNewToken("tok-1")
        bridge.startPatientQueueTracking("doc-7", "Dr Rao", "12")
        val service = runServiceStarts()
        assertFalse(shadowOf(service).isStoppedBySelf)

        bridge.stopPatientQueueTracking()
        val unreg = awaitRequests("/api/fcm/unregister").first()
        assertEquals("tok-1", unreg.getString("token"))
        assertEquals("doc-7", unreg.getString("doctorId"))
        assertEquals(12, unreg.getInt("patientNumber"))
        assertNull(nm.getNotification(1001))
        // The stop request the app queued has no effect until the start commands are replayed
        // here.
        runServiceStarts()
        assertTrue(shadowOf(service).isStoppedBySelf)

        // Reloading the page afterwards neither reposts the notification nor starts the service
        // again.
        AppHost.finishPageLoad(activity)
        AppHost.idle(2000)
        assertNull(nm.getNotification(1001))
        assertNull(shadowOf(ctx).peekNextStartedService())
        assertEquals("", bridge.getTrackedDoctorId())
    }

    @Test
    fun keepAliveService_stopsItselfWithoutValidTracking_andRepostsOnTaskRemoved() {
        fun startWith(date: String?, ongoing: Int, isTracking: Boolean = true): KeepAliveForegroundService {
            // Seeds the tracking preferences, queues the start intent through the public
            // startTracking and runs it on a fresh service.
            tracking.edit().clear().putBoolean("is_tracking", isTracking).putString("doctor_id", "doc-7")
                .putString("doctor_name", "Dr Rao").putInt("patient_number", 12).putInt("last_ongoing_number", ongoing)
                .putString("tracking_date", date).commit()
            KeepAliveForegroundService.startTracking(ctx, "doc-7", "Dr Rao", 12)
            val intent = shadowOf(ctx).nextStartedService
            return Robolectric.buildService(KeepAliveForegroundService::class.java, intent).create().startCommand(0, 1).get()
        }
        // Started through startForegroundService, the service enters the foreground even when it stops at once.
        fun stoppedAfterForeground(s: KeepAliveForegroundService) =
            shadowOf(s).let { it.isStoppedBySelf && it.lastForegroundNotificationId == 1001 && it.isForegroundStopped }
        val today = NotificationHelper.getTodayDateString()
        val yesterday = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            .format(java.util.Date(System.currentTimeMillis() - 86_400_000L))

        // A stale date, a served number (13) past patient 12, and a cleared tracking flag each
        // make the service stop itself.
        assertTrue(stoppedAfterForeground(startWith(yesterday, 5)))
        assertTrue(stoppedAfterForeground(startWith(today, 13)))
        assertTrue(stoppedAfterForeground(startWith(today, 5, isTracking = false)))

        // Served 12 equal to patient 12 shows YOUR TURN; after the number is set to 11 (one
        // ahead), onTaskRemoved reposts with NEXT instead of stopping.
        val running = startWith(today, 12)
        assertFalse(shadowOf(running).isStoppedBySelf)
        assertTrue(text(shadowOf(running).lastForegroundNotification).contains("YOUR TURN"))
        tracking.edit().putInt("last_ongoing_number", 11).commit()
        running.onTaskRemoved(null)
        assertFalse(shadowOf(running).isStoppedBySelf)
        assertTrue(text(shadowOf(running).lastForegroundNotification).contains("NEXT"))

        // onTaskRemoved stops the service once the tracking flag is cleared.
        val idle = startWith(today, 5)
        tracking.edit().putBoolean("is_tracking", false).commit()
        idle.onTaskRemoved(null)
        assertTrue(shadowOf(idle).isStoppedBySelf)
    }

    @Test
    fun urgentAlarm_postsCustomNotificationWithSoundAndPulse_stopButtonEndsEverything() {
        val activity = launch()
        val bridge = bridgeOf(activity)
        messaging().onNewToken("tok-1")
        bridge.startPatientQueueTracking("doc-7", "Dr Rao", "12")

        // An empty title and a blank body fall back to the default title and text asserted below.
        bridge.showUrgentAlarmNotification("", " ", "doc-7", "12", "Dr Rao")
        AppHost.idle(100)
        val alarm = nm.getNotification(2001)
        assertNotNull(alarm)
        assertEquals(NotificationHelper.CHANNEL_URGENT, alarm.channelId)
        assertEquals("DOC is In - Your Number is Active!", alarm.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Your turn is now active! Please proceed to the clinic.", alarm.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.layout.notification_urgent_alarm, alarm.contentView.layoutId)
        // The full-screen intent opens MainActivity, alongside the custom layout.
        assertEquals(MainActivity::class.java.name, shadowOf(alarm.fullScreenIntent).savedIntent.component!!.className)
        assertTrue(alarmPlaying())
        assertTrue(shadowOf(vibrator).isVibrating)

        val open = shadowOf(buttonIntent(alarm, R.id.btnAlarmOpen)).savedIntent
        assertTrue(open.getBooleanExtra("IS_URGENT_ALARM", false))
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        val stop = buttonIntent(alarm, R.id.btnAlarmStop)
        assertEquals(QueueAlarmReceiver.ACTION_DISMISS_ALARM, shadowOf(stop).savedIntent.action)

        // One press stops the sound, removes the alarm and queue notifications, unregisters the
        // token and sends the page one stop event.
        stop.send()
        AppHost.idle(100)
        assertFalse(alarmPlaying())
        assertNull(nm.getNotification(2001))
        assertNull(nm.getNotification(1001))
        assertEquals("doc-7", awaitRequests("/api/fcm/unregister").first().getString("doctorId"))
        assertEquals(1, pageToldAlarmStopped())
        // Ten seconds of looper time pass with the vibrator left off.
        AppHost.idle(10_000) // no pulse burst follows the stop
        assertFalse(shadowOf(vibrator).isVibrating)

        // After a stop, an unlock broadcast does not bring the alarm back.
        ctx.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        AppHost.idle(100)
        assertNull(nm.getNotification(2001))
    }

    /** The PendingIntent that the alarm's custom view puts on one of its buttons. */
    private fun buttonIntent(alarm: Notification, id: Int): PendingIntent {
        // Inflates the custom view into a throwaway FrameLayout; RemoteViews keeps each button's
        // PendingIntent as a tag under the framework's pending_intent_tag id.
        val button = alarm.contentView.apply(ctx, FrameLayout(ctx)).findViewById<View>(id)!!
        return button.getTag(ctx.resources.getIdentifier("pending_intent_tag", "id", "android")) as PendingIntent
    }

    @Test
    fun urgentAlarm_stopsFromBridgeAndFromOpen_unlockRepostsOnlyWhileActive_playAlarmAndVibrate() {
        val controller = AppHost.launch().also { controller = it }
        val bridge = bridgeOf(controller.get())

        bridge.showUrgentAlarmNotification("Turn", "Go now", "doc-7", "12", "Dr Rao")
        manager!!.cancelAll() // e.g. gone from the shade while locked
        // While the alarm is active, an unlock reposts the notification that was cleared.
        ctx.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        AppHost.idle(100)
        assertNotNull(nm.getNotification(2001))

        bridge.stopAlarm()
        AppHost.idle(5000)
        assertFalse(alarmPlaying())
        assertFalse(shadowOf(vibrator).isVibrating)
        assertNull(nm.getNotification(2001))

        bridge.showUrgentAlarmNotification("Turn", "Go now", "doc-7", "12", "Dr Rao")
        assertTrue(alarmPlaying())
        // Delivering the notification's content intent to the running activity stops sound and
        // vibration and removes the alarm.
        controller.newIntent(shadowOf(nm.getNotification(2001).contentIntent).savedIntent)
        AppHost.idle(5000)
        assertFalse(alarmPlaying())
        assertFalse(shadowOf(vibrator).isVibrating)
        assertNull(nm.getNotification(2001))

        // "active" and "urgent" play the alarm sound; players is cleared so only the "proximity"
        // player is checked, and it plays the notification chime.
        bridge.playAlarm("active")
        assertTrue(alarmPlaying())
        bridge.stopAlarm()
        bridge.playAlarm("urgent")
        assertTrue(alarmPlaying())
        bridge.stopAlarm()
        players.clear()
        bridge.playAlarm("proximity")
        assertTrue(players.any { shadowOf(it).sourceUri == chimeUri && it.isPlaying })

        bridge.vibrate(300)
        assertEquals(300L, shadowOf(vibrator).milliseconds)
    }

    @Test
    fun push_chimeOrUrgentAlarm_stopWhileAppClosedReachesPageOnOpen_newTokenReachesBridge() {
        messaging().onNewToken("tok-1")
        // A proximity push stays on the updates channel with a chime and takes no wake lock, even
        // with isUrgent set.
        push("type" to "proximity", "title" to "Almost there", "body" to "2 ahead", "doctorId" to "doc-7", "isUrgent" to "true")
        val normal = nm.allNotifications.single()
        assertEquals(NotificationHelper.CHANNEL_UPDATES, normal.channelId)
        assertEquals("Almost there", normal.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(players.any { shadowOf(it).sourceUri == chimeUri && it.isPlaying })
        assertNull(ShadowPowerManager.getLatestWakeLock())

        // A turn_arrived push takes a held wake lock whose tag contains "Alarm" and posts the
        // alarm with the push's title.
        push("type" to "turn_arrived", "title" to "Your turn", "body" to "Go in", "doctorId" to "doc-7", "currentPatientNumber" to "12")
        val wake = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wake.isHeld)
        assertTrue(shadowOf(wake).tag.contains("Alarm"))
        val alarm = nm.getNotification(2001)
        assertEquals("Your turn", alarm.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(alarmPlaying())

        // Stop pressed with the app closed; the user opens it right after.
        buttonIntent(alarm, R.id.btnAlarmStop).send()
        AppHost.idle(100)
        assertFalse(alarmPlaying())
        // With no activity running, the stop is kept as a flag; the next launch sends the page one
        // stop event and clears it.
        assertTrue(tracking.getBoolean("alarm_dismissed_flag", false))
        val bridge = bridgeOf(launch())
        assertEquals(1, pageToldAlarmStopped())
        assertFalse(tracking.getBoolean("alarm_dismissed_flag", false))
        // The token handed to the messaging service earlier is readable through the bridge.
        assertEquals("tok-1", bridge.getFcmToken())
    }

    @Test
    fun doctorOnline_stickyNotificationRestoredAfterPermissionGrant_andRemovedByDismissOrRole() {
        // Denied at first so that showing the doctor notification makes the activity request the
        // permission.
        shadowOf(ctx).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch()
        val bridge = bridgeOf(activity)
        bridge.syncUserRole("Doctor")

        bridge.showDoctorOnlineStickyNotification("doc-7", "Dr Rao", 3)
        val shown = text(nm.getNotification(1002))
        assertTrue(shown, shown.contains("Dr Rao") && shown.contains("#3"))
        manager!!.cancelAll() // Android drops a post made without the permission
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Answering that request with a grant reposts the same notification text.
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(shown, text(nm.getNotification(1002)))

        // Counts given as a string or as a double are accepted too.
        bridge.showDoctorOnlineStickyNotification("doc-7", "Dr Rao", "4")
        assertTrue(text(nm.getNotification(1002)).contains("#4"))
        bridge.showDoctorOnlineStickyNotification("doc-7", "Dr Rao", 5.0)
        assertTrue(text(nm.getNotification(1002)).contains("#5"))
        bridge.dismissDoctorOnlineStickyNotification()
        assertNull(nm.getNotification(1002))

        bridge.showDoctorOnlineStickyNotification("doc-7", "Dr Rao", 6)
        // Switching the role to patient removes the doctor's notification.
        bridge.syncUserRole("patient")
        assertNull(nm.getNotification(1002))
    }

    @Test
    fun showNotification_postsOnMatchingChannel_threeChannelsExist() {
        val bridge = bridgeOf(launch())
        assertTrue(nm.notificationChannels.map { it.id }.containsAll(listOf(
            NotificationHelper.CHANNEL_SERVICE, NotificationHelper.CHANNEL_UPDATES, NotificationHelper.CHANNEL_URGENT)))

        bridge.showNotification("Hello", "Plain news", "normal")
        assertEquals(NotificationHelper.CHANNEL_UPDATES, nm.allNotifications.single().channelId)
        // "urgent" and "HIGH" both post under id 2002, so the second replaces the first, leaving
        // two notifications in all.
        bridge.showNotification("Now", "Urgent news", "urgent")
        assertEquals(NotificationHelper.CHANNEL_URGENT, nm.getNotification(2002).channelId)
        bridge.showNotification("Soon", "High news", "HIGH")
        assertEquals("Soon", nm.getNotification(2002).extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(2, nm.size())
    }
}
