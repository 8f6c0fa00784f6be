/*
 * Handles three broadcasts for the queue alarm. A dismissal, or a broadcast with no action,
 * silences the alarm pulse and sound, cancels the alarm notifications and unregisters the push
 * token for the saved doctor and patient. It then removes the sticky queue notification, records a
 * dismissed flag and tells the activity. A stop-tracking broadcast does the same clean-up without
 * cancelling notification ids or setting the flag. A user-present broadcast only re-posts an
 * active urgent alarm. Saved state is read from the preferences file and keys named by
 * KeepAliveForegroundService's constants.
 */
package com.norvetro.app.receivers

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norvetro.app.services.KeepAliveForegroundService
import com.norvetro.app.utils.NotificationHelper
import com.norvetro.app.utils.SoundAlertManager

/**
 * BroadcastReceiver to dismiss queue alarms, stop queue tracking,
 * and re-post an active urgent alarm when the user unlocks the device.
 */
class QueueAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Any throwable is caught and logged so the receiver never crashes its process, though the
        // steps after the failing one are skipped.
        try {
            val action = intent?.action
            android.util.Log.d("QueueAlarmReceiver", "onReceive triggered with action: $action")

            when (action) {
                // A missing action is treated as a dismissal
                ACTION_DISMISS_ALARM, null -> {
                    NotificationHelper.stopUrgentAlarmPulse()
                    SoundAlertManager.stopAlarm(context)
                    // Without the extra, or with a null intent, the id falls back to the urgent
                    // alarm id, so the cancel two lines below repeats the same id.
                    val notifId = intent?.getIntExtra(EXTRA_NOTIFICATION_ID, NotificationHelper.URGENT_ALARM_NOTIFICATION_ID) ?: NotificationHelper.URGENT_ALARM_NOTIFICATION_ID
                    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                    try {
                        // Ids of zero or below are skipped. Both fixed urgent ids are cancelled
                        // either way, so a custom id only adds one more cancel.
                        if (notifId > 0 && nm != null) {
                            nm.cancel(notifId)
                        }
                        nm?.cancel(NotificationHelper.URGENT_ALARM_NOTIFICATION_ID)
                        nm?.cancel(NotificationHelper.URGENT_SYSTEM_NOTIFICATION_ID)
                    } catch (e: Exception) {
                        android.util.Log.w("QueueAlarmReceiver", "Failed to cancel notification: ${e.message}")
                    }

                    // Unregister token from backend
                    val prefs = context.getSharedPreferences(KeepAliveForegroundService.PREFS_TRACKING, Context.MODE_PRIVATE)
                    val savedDoctorId = prefs.getString(KeepAliveForegroundService.KEY_DOCTOR_ID, "") ?: ""
                    val savedPatientNumber = prefs.getInt(KeepAliveForegroundService.KEY_PATIENT_NUMBER, 0)
                    // Unregistering needs both a non-blank doctor id and a positive patient
                    // number. With the defaults (empty string, 0) the backend call is skipped.
                    if (savedDoctorId.isNotBlank() && savedPatientNumber > 0) {
                        try {
                            com.norvetro.app.utils.FcmManager.unregisterTokenWithBackend(context, savedDoctorId, savedPatientNumber)
                        } catch (e: Exception) {
                            android.util.Log.w("QueueAlarmReceiver", "Failed to unregister FCM: ${e.message}")
                        }
                    }

                    // Dismiss sticky notification for complete queue tracking clean-up
                    NotificationHelper.dismissStickyQueueNotification(context)

                    // Written only on the dismissal path, not on stop-tracking; apply() saves
                    // asynchronously.
                    prefs.edit().putBoolean("alarm_dismissed_flag", true).apply()

                    // Notify the activity that the alarm was dismissed
                    com.norvetro.app.MainActivity.notifyAlarmDismissed()
                }
                Intent.ACTION_USER_PRESENT -> {
                    // Fires when the user unlocks the device, so an alarm posted while the screen
                    // was locked can be shown again.
                    NotificationHelper.repostUrgentAlarmIfActive(context)
                }
                ACTION_STOP_QUEUE_TRACKING -> {
                    NotificationHelper.stopUrgentAlarmPulse()
                    SoundAlertManager.stopAlarm(context)
                    val prefs = context.getSharedPreferences(KeepAliveForegroundService.PREFS_TRACKING, Context.MODE_PRIVATE)
                    val savedDoctorId = prefs.getString(KeepAliveForegroundService.KEY_DOCTOR_ID, "") ?: ""
                    val savedPatientNumber = prefs.getInt(KeepAliveForegroundService.KEY_PATIENT_NUMBER, 0)
                    if (savedDoctorId.isNotBlank() && savedPatientNumber > 0) {
                        try {
                            com.norvetro.app.utils.FcmManager.unregisterTokenWithBackend(context, savedDoctorId, savedPatientNumber)
                        } catch (e: Exception) {
                            android.util.Log.w("QueueAlarmReceiver", "Failed to unregister FCM: ${e.message}")
                        }
                    }
                    NotificationHelper.dismissStickyQueueNotification(context)
                    com.norvetro.app.MainActivity.notifyAlarmDismissed()
                }
            }
        } catch (t: Throwable) {
            android.util.Log.e("QueueAlarmReceiver", "Unhandled error in onReceive: ${t.message}", t)
        }
    }

    companion object {
        const val ACTION_DISMISS_ALARM = "com.norvetro.app.ACTION_DISMISS_ALARM"
        const val ACTION_STOP_QUEUE_TRACKING = "com.norvetro.app.ACTION_STOP_QUEUE_TRACKING"
        const val EXTRA_NOTIFICATION_ID = "extra_notif_id"
    }
}
