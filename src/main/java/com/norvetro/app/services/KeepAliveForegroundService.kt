/*
 * Runs a foreground service that keeps a queue-tracking notification and a partial wake lock alive
 * while a patient waits for a doctor. Its state comes from the tracking shared preferences. Each
 * start command re-reads them, builds the notification text through NotificationHelper, and stops
 * the service when tracking is off, incomplete, dated other than today or already passed by the
 * ongoing number. Callers start it with startTracking and stop it with stopTracking, and both
 * deliver an intent to onStartCommand. onTaskRemoved re-posts the notification when the app is
 * swiped away while tracking.
 */
package com.norvetro.app.services

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.norvetro.app.utils.NotificationHelper

class KeepAliveForegroundService : Service() {

    companion object {
        private const val TAG = "KeepAliveService"

        const val ACTION_START_TRACKING = "com.norvetro.app.services.ACTION_START_TRACKING"
        const val ACTION_UPDATE_QUEUE = "com.norvetro.app.services.ACTION_UPDATE_QUEUE"
        const val ACTION_STOP_TRACKING = "com.norvetro.app.services.ACTION_STOP_TRACKING"

        const val EXTRA_DOCTOR_ID = "extra_doctor_id"
        const val EXTRA_DOCTOR_NAME = "extra_doctor_name"
        const val EXTRA_PATIENT_NUMBER = "extra_patient_number"
        const val EXTRA_STATUS = "extra_status"

        const val PREFS_TRACKING = "norvetro_patient_tracking"
        const val KEY_DOCTOR_ID = "doctor_id"
        const val KEY_DOCTOR_NAME = "doctor_name"
        const val KEY_PATIENT_NUMBER = "patient_number"
        const val KEY_LAST_ONGOING_NUMBER = "last_ongoing_number"
        const val KEY_LAST_IS_IN = "last_is_in"
        const val KEY_IS_TRACKING = "is_tracking"

        /**
         * Volatile so callers on other threads see the value the service writes. Only code in this
         * module can set it. It turns true only at the end of a start command that passed every
         * check, and false on stop or destroy.
         */
        @Volatile
        var isRunning = false
            internal set

        fun startTracking(context: Context, doctorId: String, doctorName: String, patientNumber: Int) {
            try {
                val intent = Intent(context, KeepAliveForegroundService::class.java).apply {
                    action = ACTION_START_TRACKING
                    putExtra(EXTRA_DOCTOR_ID, doctorId)
                    putExtra(EXTRA_DOCTOR_NAME, doctorName)
                    putExtra(EXTRA_PATIENT_NUMBER, patientNumber)
                }
                // startForegroundService obliges the service to call startForeground soon after,
                // so every non-stop path in onStartCommand posts a notification. Any exception is
                // logged and swallowed, and the caller gets no signal that the start failed.
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start KeepAliveForegroundService: ${e.message}", e)
            }
        }

        fun updateLiveQueue(doctorId: String, patientNumber: Int, isIn: Boolean, doctorName: String? = null) {
            // No-op
        }

        /**
         * Only delegates to NotificationHelper and sends no intent to the service.
         */
        fun clearPatientNumber(context: Context) {
            NotificationHelper.dismissStickyQueueNotification(context)
        }

        fun startPatientTracking(context: Context, doctorId: String, doctorName: String, patientNumber: Int) {
            NotificationHelper.showStickyQueueNotification(context, doctorId, doctorName, patientNumber)
        }

        fun stopTracking(context: Context) {
            try {
                val intent = Intent(context, KeepAliveForegroundService::class.java).apply {
                    action = ACTION_STOP_TRACKING
                }
                // Send as start command so its onStartCommand processes the stop action correctly
                context.startService(intent)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to stop KeepAliveForegroundService: ${e.message}")
            }
        }

        /**
         * Sends no intent to the service; it only asks NotificationHelper to dismiss the sticky
         * notification.
         */
        fun stopService(context: Context) {
            NotificationHelper.dismissStickyQueueNotification(context)
        }
    }

    /**
     * Created once on the first acquire and then reused. It stays null until then, or when no
     * PowerManager is available.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    private fun acquireWakeLock() {
        try {
            if (wakeLock == null) {
                val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
                // The lock is not reference-counted, so one release frees it however many times
                // acquire ran.
                wakeLock = powerManager?.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "NorveTro:KeepAliveWakeLock"
                )?.apply { setReferenceCounted(false) }
            }
            // Skips acquiring while the lock is held, so repeated start commands keep the first
            // 28,800,000 ms timeout instead of restarting it.
            if (wakeLock?.isHeld != true) {
                // Acquire with an 8-hour timeout
                wakeLock?.acquire(8 * 60 * 60 * 1000L)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error acquiring wake lock: ${e.message}")
        }
    }

    private fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error releasing wake lock: ${e.message}")
        }
    }

    /**
     * On API 34 and above the data-sync foreground type is passed explicitly, while earlier
     * releases use the overload without a type. A failure is only logged, and callers carry on as
     * if the service were in the foreground.
     */
    private fun startForegroundSafely(id: Int, notification: Notification) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(id, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(id, notification)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error starting foreground service: ${e.message}", e)
        }
    }

    private fun stopForegroundSafely() {
        try {
            // STOP_FOREGROUND_REMOVE also removes the notification posted by startForeground.
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping foreground service: ${e.message}")
        }
    }

    /**
     * Clears the running flag, releases the wake lock, drops foreground state with its
     * notification, then asks the system to stop the service. onDestroy repeats the first two
     * steps, and both are no-ops the second time.
     */
    private fun handleStopTracking() {
        isRunning = false
        releaseWakeLock()
        stopForegroundSafely()
        stopSelf()
    }

    /** A start sent through startForegroundService must reach startForeground, even to stop at once. */
    private fun stopStartRequest(doctorName: String, doctorId: String) {
        // Posts a minimal notification, with the doctor name as title and an empty body, only to
        // meet the foreground obligation before the immediate stop.
        startForegroundSafely(NotificationHelper.QUEUE_NOTIFICATION_ID, NotificationHelper.buildForegroundServiceNotification(applicationContext, doctorName, "", doctorId, false))
        handleStopTracking()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "KeepAliveForegroundService onCreate()")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "KeepAliveForegroundService onDestroy()")
        isRunning = false
        releaseWakeLock()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as delivered when the system restarts a START_STICKY service, is treated
        // as a start and so rebuilds everything from preferences.
        val action = intent?.action ?: ACTION_START_TRACKING
        Log.d(TAG, "onStartCommand() action=$action")

        // Handle STOP action immediately
        if (action == ACTION_STOP_TRACKING) {
            // This path posts no notification. stopTracking sends the stop through plain
            // startService, which carries no startForeground obligation.
            handleStopTracking()
            return START_NOT_STICKY
        }

        // Always reconstruct and show foreground notification based on current prefs
        val prefs = getSharedPreferences(PREFS_TRACKING, Context.MODE_PRIVATE)
        val isTracking = prefs.getBoolean(KEY_IS_TRACKING, false)
        val patientNumber = prefs.getInt(KEY_PATIENT_NUMBER, 0)
        val doctorId = prefs.getString(KEY_DOCTOR_ID, "") ?: ""
        val doctorName = prefs.getString(KEY_DOCTOR_NAME, "Doctor") ?: "Doctor"
        // -1 marks an ongoing number that was never stored, and it skips the passed-patient check
        // below.
        val ongoingNumber = prefs.getInt(KEY_LAST_ONGOING_NUMBER, -1)
        val isIn = prefs.getBoolean(KEY_LAST_IS_IN, true)

        // Any missing piece of tracking state stops the service rather than keeping an empty
        // notification.
        if (!isTracking || patientNumber <= 0 || doctorId.isBlank()) {
            Log.d(TAG, "No active tracking found in prefs. Stopping foreground service.")
            stopStartRequest(doctorName, doctorId)
            return START_NOT_STICKY
        }

        // Verify tracking date to ensure we aren't resurrecting yesterday's queue
        val trackingDate = prefs.getString("tracking_date", null)
        val today = NotificationHelper.getTodayDateString()
        // A missing date passes this check. Only a stored date that differs from
        // NotificationHelper's today string stops the service.
        if (trackingDate != null && trackingDate != today) {
            Log.i(TAG, "Tracking date is from yesterday ($trackingDate vs $today). Stopping service.")
            stopStartRequest(doctorName, doctorId)
            return START_NOT_STICKY
        }

        // If the doctor has already serviced this patient, stop tracking instead of holding a foreground service
        if (ongoingNumber > 0 && ongoingNumber > patientNumber) {
            Log.i(TAG, "Ongoing #$ongoingNumber has already passed patient #$patientNumber. Stopping service.")
            stopStartRequest(doctorName, doctorId)
            return START_NOT_STICKY
        }

        val title = NotificationHelper.formatDoctorHeader(doctorName, patientNumber, ongoingNumber)
        val body = NotificationHelper.formatQueueBody(ongoingNumber, patientNumber, isIn, doctorName)

        // True for an explicit start action and for a null-intent restart, whose action defaulted
        // above. ACTION_UPDATE_QUEUE or any other action gives false.
        val isStartRequest = action == ACTION_START_TRACKING
        val notification = NotificationHelper.buildForegroundServiceNotification(
            applicationContext,
            title,
            body,
            doctorId,
            isStartRequest
        )

        startForegroundSafely(NotificationHelper.QUEUE_NOTIFICATION_ID, notification)
        acquireWakeLock()
        isRunning = true
        // START_STICKY lets the system recreate the service after it is killed, which re-runs all
        // of the checks above.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.d(TAG, "onTaskRemoved() triggered \u2014 app cleared from recents")

        val prefs = getSharedPreferences(PREFS_TRACKING, Context.MODE_PRIVATE)
        val isTracking = prefs.getBoolean(KEY_IS_TRACKING, false)

        // Only the tracking flag is checked here. The patient, date and ongoing-number checks wait
        // for the next start command.
        if (isTracking) {
            // Keep service alive by re-posting its own foreground notification on clear app tasks
            acquireWakeLock()
            try {
                val doctorId = prefs.getString(KEY_DOCTOR_ID, "") ?: ""
                val doctorName = prefs.getString(KEY_DOCTOR_NAME, "Doctor") ?: "Doctor"
                val patientNumber = prefs.getInt(KEY_PATIENT_NUMBER, 0)
                val ongoingNumber = prefs.getInt(KEY_LAST_ONGOING_NUMBER, -1)
                val isIn = prefs.getBoolean(KEY_LAST_IS_IN, true)

                val title = NotificationHelper.formatDoctorHeader(doctorName, patientNumber, ongoingNumber)
                val body = NotificationHelper.formatQueueBody(ongoingNumber, patientNumber, isIn, doctorName)
                val notification = NotificationHelper.buildForegroundServiceNotification(
                    applicationContext,
                    title,
                    body,
                    doctorId,
                    false
                )
                startForegroundSafely(NotificationHelper.QUEUE_NOTIFICATION_ID, notification)
            } catch (t: Throwable) {
                Log.w(TAG, "Failed to re-post foreground notification in onTaskRemoved: ${t.message}")
            }
        } else {
            // Not tracking anything, so stop the foreground service
            handleStopTracking()
        }
    }
}
