package com.norvetro.app.utils

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.norvetro.app.MainActivity
import com.norvetro.app.NetworkClient
import com.norvetro.app.R
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Keeps the FCM token of this install and tells the app's backend which doctor's queue (and which
 * patient number) should receive pushes on it.
 *
 * Backend calls (JSON POST, under the active base URL):
 * - `/api/fcm/register`   {token, doctorId, doctorName, patientNumber, platform}
 * - `/api/fcm/unregister` {token, doctorId, patientNumber, platform}
 */
object FcmManager {

    private const val TAG = "FcmManager"
    private const val PREFS_FCM = "norvetro_fcm_prefs"
    private const val KEY_FCM_TOKEN = "fcm_token"

    const val PATH_REGISTER = "/api/fcm/register"
    const val PATH_UNREGISTER = "/api/fcm/unregister"

    // One thread, so a register and a later unregister reach the backend in that order.
    private val executor = Executors.newSingleThreadExecutor()
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /** Fetches the current FCM token and stores it as the messaging service's onNewToken does. */
    fun initialize(activity: Activity) {
        val appContext = activity.applicationContext
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    if (!token.isNullOrBlank()) {
                        storeToken(appContext, token)
                        Log.d(TAG, "FCM token fetched")
                    }
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "Fetching FCM token failed: ${e.message}")
                }
        } catch (e: Exception) {
            // FirebaseApp is not initialised when the app has no Firebase configuration.
            Log.w(TAG, "Firebase Messaging unavailable: ${e.message}")
        }
    }

    fun getStoredToken(context: Context): String? {
        return context.getSharedPreferences(PREFS_FCM, Context.MODE_PRIVATE).getString(KEY_FCM_TOKEN, null)
    }

    private fun storeToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS_FCM, Context.MODE_PRIVATE).edit().putString(KEY_FCM_TOKEN, token).apply()
    }

    fun registerTokenWithBackend(context: Context, doctorId: String, doctorName: String, patientNumber: Int) {
        val token = getStoredToken(context)
        if (token.isNullOrBlank()) {
            Log.w(TAG, "No FCM token yet; queue registration for doctor $doctorId skipped")
            return
        }
        val body = JSONObject()
            .put("token", token)
            .put("doctorId", doctorId)
            .put("doctorName", doctorName)
            .put("patientNumber", patientNumber)
            .put("platform", "android")
        postToBackend(context, PATH_REGISTER, body)
    }

    fun unregisterTokenWithBackend(context: Context, doctorId: String, patientNumber: Int) {
        val token = getStoredToken(context)
        if (token.isNullOrBlank()) {
            Log.w(TAG, "No FCM token; queue unregistration for doctor $doctorId skipped")
            return
        }
        val body = JSONObject()
            .put("token", token)
            .put("doctorId", doctorId)
            .put("patientNumber", patientNumber)
            .put("platform", "android")
        postToBackend(context, PATH_UNREGISTER, body)
    }

    /** The same rule as the activity's getActiveBaseAppUrl: custom_app_url when set, else app_url. */
    private fun getActiveBaseUrl(context: Context): String {
        if (context is MainActivity) {
            // The activity also knows whether it has failed over to the secondary domain.
            try {
                return context.getActiveBaseAppUrl()
            } catch (e: Exception) {
                Log.w(TAG, "Activity base URL unavailable: ${e.message}")
            }
        }
        val customUrl = context.getSharedPreferences("norvetro_prefs", Context.MODE_PRIVATE)
            .getString("custom_app_url", null)
        if (!customUrl.isNullOrEmpty()) return customUrl
        return context.getString(R.string.app_url)
    }

    private fun postToBackend(context: Context, path: String, body: JSONObject) {
        // Read on the caller's thread; only the request itself runs on the executor.
        val url = getActiveBaseUrl(context).trimEnd('/') + path
        executor.execute {
            try {
                val request = Request.Builder()
                    .url(url)
                    .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
                    .build()
                NetworkClient.client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        Log.d(TAG, "POST $path -> ${response.code}")
                    } else {
                        Log.w(TAG, "POST $path failed with HTTP ${response.code}")
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "POST $path failed: ${e.message}")
            }
        }
    }
}
