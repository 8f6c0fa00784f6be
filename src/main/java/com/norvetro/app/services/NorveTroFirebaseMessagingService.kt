/*
 * Receives Firebase Cloud Messaging pushes and turns their data payload into queue updates, chimes
 * or urgent alarms through NotificationHelper and SoundAlertManager. A queue_update push only
 * refreshes the live queue silently. Every other push also refreshes it when a doctor id and
 * patient number are present. It then either plays a chime with an ordinary notification or wakes
 * the screen and shows the urgent alarm. New registration tokens are stored in shared preferences.
 */
package com.norvetro.app.services

import android.content.Context
import android.util.Log
import com.norvetro.app.utils.NotificationHelper
import com.norvetro.app.utils.SoundAlertManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NorveTroFirebaseMessagingService : FirebaseMessagingService() {

    private val TAG = "NorveTroFCMService"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.d(TAG, "FCM Message received from: ${remoteMessage.from}")

        // Parse data push notification message keys
        val data = remoteMessage.data
        // The type may arrive under "type" or "kind". With neither, it is empty and matches none
        // of the type checks below.
        val type = data["type"] ?: data["kind"] ?: ""
        val title = data["title"] ?: remoteMessage.notification?.title ?: "NorveTro Alert"
        val bodyMessage = data["body"] ?: remoteMessage.notification?.body ?: "Your turn is arriving!"
        val doctorId = data["doctorId"] ?: ""
        // An explicit isUrgent value wins, and toBoolean is true only for "true" in any case.
        // Without it, only type turn_arrived is urgent. Example: kind turn_arrived with isUrgent
        // "false" takes the chime path.
        val isUrgent = data["isUrgent"]?.toBoolean() ?: (type == "turn_arrived")
        // Null when missing or not an integer, which skips both live-queue updates.
        val currentPatientNumber = data["currentPatientNumber"]?.toIntOrNull()
        // A present value gives true only for a case-insensitive "true". An absent key defaults to
        // true.
        val isIn = data["isIn"]?.equals("true", ignoreCase = true) ?: true

        Log.d(TAG, "Push data: type='$type', title='$title', body='$bodyMessage', doctorId='$doctorId', isUrgent=$isUrgent, currentPatientNumber=$currentPatientNumber")

        if (type == "queue_update") {
            // Update sticky queue notification without playing sound
            if (doctorId.isNotEmpty() && currentPatientNumber != null) {
                try {
                    NotificationHelper.updateLiveQueue(applicationContext, doctorId, currentPatientNumber, isIn)
                } catch (e: Exception) {
                    Log.w(TAG, "Error updating sticky queue notification from FCM: ${e.message}")
                }
            }
            return
        }

        // Sync live queue number updates
        if (doctorId.isNotEmpty() && currentPatientNumber != null) {
            try {
                NotificationHelper.updateLiveQueue(applicationContext, doctorId, currentPatientNumber, isIn)
            } catch (e: Exception) {
                Log.w(TAG, "Error syncing live queue from FCM: ${e.message}")
            }
        }

        // A proximity push always takes the chime path, even when isUrgent is "true".
        if (type == "proximity" || !isUrgent) {
            // Proximity notification: play chime and show standard status bar notification
            try {
                SoundAlertManager.playChime(applicationContext, "chime")
            } catch (e: Exception) {
                Log.e(TAG, "Error playing chime from FCM: ${e.message}")
            }

            try {
                NotificationHelper.showSystemNotification(
                    context = applicationContext,
                    title = title,
                    message = bodyMessage,
                    isAlarm = false,
                    doctorId = doctorId
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error displaying proximity notification: ${e.message}")
            }
        } else {
            // Urgent alarm notification
            // Wake screen for critical alerts
            try {
                // Wakes the screen for 10,000 ms. A failure is ignored so the alarm is still
                // shown.
                NotificationHelper.wakeScreen(applicationContext, 10_000L)
            } catch (e: Exception) {
                // Graceful failure
            }

            // Show the urgent alarm notification
            try {
                val doctorName = data["doctorName"] ?: data["doctor_name"]
                // A missing patient number is passed as 0. The doctor name is read from
                // doctorName, then doctor_name, and may be null.
                NotificationHelper.showUrgentAlarmNotification(
                    context = applicationContext,
                    title = title,
                    message = bodyMessage,
                    doctorName = doctorName,
                    patientNumber = currentPatientNumber ?: 0,
                    doctorId = doctorId
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error displaying urgent notification from FCM: ${e.message}")
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "New FCM Token received: $token")
        
        // Save token to shared preferences
        val prefs = getSharedPreferences("norvetro_fcm_prefs", Context.MODE_PRIVATE)
        // Kept in its own preferences file, apart from the tracking one. apply() writes
        // asynchronously, and the token is only stored locally here.
        prefs.edit().putString("fcm_token", token).apply()
    }
}
