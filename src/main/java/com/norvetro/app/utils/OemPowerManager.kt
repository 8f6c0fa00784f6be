package com.norvetro.app.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.util.Locale

/**
 * Makers whose battery managers stop background apps unless the user allows "autostart", and
 * the settings screens where that is done.
 */
object OemPowerManager {

    private const val TAG = "OemPowerManager"

    private val XIAOMI = listOf(
        ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
    )
    private val OPPO = listOf(
        ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
        ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")
    )
    private val VIVO = listOf(
        ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
        ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")
    )
    private val HUAWEI = listOf(
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")
    )
    private val SAMSUNG = listOf(
        ComponentName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"),
        ComponentName("com.samsung.android.sm", "com.samsung.android.sm.battery.ui.BatteryActivity")
    )
    private val ONEPLUS = listOf(
        ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")
    )
    private val ASUS = listOf(
        ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"),
        ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity")
    )

    /** Lower-case Build.MANUFACTURER -> (display name, autostart screens to try in order). */
    private val OEMS: Map<String, Pair<String, List<ComponentName>>> = mapOf(
        "xiaomi" to ("Xiaomi" to XIAOMI),
        "redmi" to ("Redmi" to XIAOMI),
        "poco" to ("POCO" to XIAOMI),
        "oppo" to ("OPPO" to OPPO),
        "realme" to ("realme" to OPPO),
        "vivo" to ("vivo" to VIVO),
        "iqoo" to ("iQOO" to VIVO),
        "huawei" to ("Huawei" to HUAWEI),
        "honor" to ("HONOR" to HUAWEI),
        "samsung" to ("Samsung" to SAMSUNG),
        "oneplus" to ("OnePlus" to ONEPLUS),
        "asus" to ("ASUS" to ASUS)
    )

    private fun manufacturer(): String = (Build.MANUFACTURER ?: "").trim().lowercase(Locale.ROOT)

    fun isSpecialOemDevice(): Boolean = OEMS.containsKey(manufacturer())

    fun getOemBrandDisplayName(): String {
        OEMS[manufacturer()]?.let { return it.first }
        val raw = (Build.MANUFACTURER ?: "").trim()
        return if (raw.isEmpty()) "Android" else raw.replaceFirstChar { it.titlecase(Locale.ROOT) }
    }

    /**
     * Opens the maker's autostart screen where one resolves on this device, else this app's
     * details screen in Settings. Returns false when nothing could be opened.
     */
    fun openOemAutostartSettings(context: Context): Boolean {
        val newTaskFlag = if (context is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK
        val components = OEMS[manufacturer()]?.second.orEmpty()
        for (component in components) {
            val intent = Intent().setComponent(component).addFlags(newTaskFlag)
            try {
                if (context.packageManager.resolveActivity(intent, 0) != null) {
                    context.startActivity(intent)
                    Log.d(TAG, "Opened autostart screen ${component.flattenToShortString()}")
                    return true
                }
            } catch (e: Exception) {
                Log.w(TAG, "Could not open ${component.flattenToShortString()}: ${e.message}")
            }
        }

        return try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", context.packageName, null))
                .addFlags(newTaskFlag)
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w(TAG, "Could not open app details settings: ${e.message}")
            false
        }
    }
}
