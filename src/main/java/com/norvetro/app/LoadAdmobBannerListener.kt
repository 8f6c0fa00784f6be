/*
 * Reacts to the load result of one AdMob banner that the web page asked for by slot id. On failure
 * it either hands the slot to a Unity banner or fires a norvetro_native_ad_failed DOM event in the
 * WebView. On success it works on the UI thread: it re-checks activeAdSlots and the modal flags,
 * then sizes the AdView from the constructor flags. It moves the view into the exit, top or bottom
 * container and fires norvetro_native_ad_loaded.
 */
package com.norvetro.app

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

internal class LoadAdmobBannerListener(
    private val slotId: String?,
    private val activity: MainActivity,
    private val adView: AdView,
    private val isTopBanner: Boolean,
    private val isAdaptiveBanner: Boolean,
    private val cardWidthDp: Int,
    private val density: Float,
    private val isBigBanner: Boolean,
    private val adSize: AdSize,
    private val fallbackToUnity: Boolean,
    private val format: String?
) : AdListener() {

    /**
     * Prepares a value for use between single quotes in the injected script. Backslashes are
     * doubled first so the escapes added after them are not doubled again; then quotes, CR, LF and
     * U+2028/U+2029 are escaped. A null slot id becomes the text null through toString.
     */
    private fun escapeJs(value: String?): String =
        value.toString()
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        Log.w("NorveTroAds", "AdMob banner load failed (code=${loadAdError.code}, msg=${loadAdError.message}) for slot: $slotId")
        // The guard below drops the fallback only when a non-null slot id has left activeAdSlots;
        // a null slot id always falls back.
        if (fallbackToUnity) {
            // Check if the active slots queue has canceled this placement
            if (slotId != null && !activity.activeAdSlots.contains(slotId)) {
                return
            }
            Log.d("NorveTroAds", "Falling back to Unity Ads banner for slot: $slotId")
            activity.runOnUiThread {
                activity.loadUnityBanner(slotId, format, false)
            }
        } else {
            // Dispatch a custom failed event back to the web page
            activity.runOnUiThread {
                // The error code goes in as a bare number, so only the slot id needs escaping.
                activity.binding.webView.evaluateJavascript(
                    "try { window.dispatchEvent(new CustomEvent('norvetro_native_ad_failed', { detail: { slotId: '${escapeJs(slotId)}', code: ${loadAdError.code} } })); } catch(e) {}",
                    null
                )
            }
        }
    }

    override fun onAdLoaded() {
        Log.d("NorveTroAds", "AdMob banner loaded successfully for slot: $slotId")
        activity.runOnUiThread {
            // Queue guard check: don't show if queue cancelled it in the meantime
            if (slotId != null && !activity.activeAdSlots.contains(slotId)) {
                try {
                    adView.destroy()
                } catch (e: Throwable) {}
                return@runOnUiThread
            }

            // Critical modals block background banners
            if (activity.isCriticalQueueActive && !isTopBanner && slotId != "exit_modal_top") {
                try {
                    adView.destroy()
                } catch (e: Throwable) {}
                activity.binding.bottomAdContainer.removeAllViews()
                activity.binding.bottomAdContainer.visibility = View.GONE
                return@runOnUiThread
            }

            // Adaptive banners use the width passed in; fixed formats use 300 dp for the big
            // banner and 320 dp otherwise. Example: 320 dp at density 2.75 gives 880 px, and a 50
            // dp height gives 137 px after truncation.
            val cardWidth = if (isAdaptiveBanner) cardWidthDp else if (isBigBanner) 300 else 320
            val pxCardWidth = (cardWidth * density).toInt()
            
            @Suppress("DEPRECATION")
            val targetHeightPx = if (isAdaptiveBanner) {
                // If the adaptive size reports no positive height, the 50 dp standard height is
                // used instead.
                val heightPx = adSize.getHeightInPixels(activity)
                if (heightPx > 0) heightPx else (50 * density).toInt()
            } else if (isBigBanner) (250 * density).toInt() else (50 * density).toInt()

            val params = FrameLayout.LayoutParams(pxCardWidth, targetHeightPx)
            // exit_modal_top is centred in the exit container; other top slots sit at the top edge
            // and the rest at the bottom, all centred horizontally.
            params.gravity = if (slotId == "exit_modal_top") android.view.Gravity.CENTER else if (isTopBanner) android.view.Gravity.CENTER_HORIZONTAL or android.view.Gravity.TOP else android.view.Gravity.CENTER_HORIZONTAL or android.view.Gravity.BOTTOM

            // Each branch hides the competing containers and empties its own. It also detaches the
            // AdView from any previous parent before adding it, because a view can have only one
            // parent.
            if (slotId == "exit_modal_top") {
                activity.binding.bottomAdContainer.visibility = View.GONE
                activity.binding.topAdContainer.visibility = View.GONE
                activity.binding.exitAdContainer.removeAllViews()
                (adView.parent as? ViewGroup)?.removeView(adView)
                activity.binding.exitAdContainer.addView(adView, params)
                activity.binding.exitAdContainer.visibility = View.VISIBLE
            } else if (isTopBanner) {
                activity.binding.bottomAdContainer.visibility = View.GONE
                activity.binding.exitAdContainer.visibility = View.GONE
                activity.binding.topAdContainer.removeAllViews()
                (adView.parent as? ViewGroup)?.removeView(adView)
                activity.binding.topAdContainer.addView(adView, params)
                activity.binding.topAdContainer.visibility = View.VISIBLE
            } else {
                activity.binding.topAdContainer.visibility = View.GONE
                // A bottom banner yields to the exit modal: if the modal is active or its
                // container is visible, the view is destroyed and no loaded event is sent.
                if (!activity.isExitModalActive && activity.binding.exitAdContainer.visibility != View.VISIBLE) {
                    activity.binding.bottomAdContainer.removeAllViews()
                    (adView.parent as? ViewGroup)?.removeView(adView)
                    activity.binding.bottomAdContainer.addView(adView, params)
                    activity.binding.bottomAdContainer.visibility = View.VISIBLE
                } else {
                    try {
                        adView.destroy()
                    } catch (e: Throwable) {}
                    return@runOnUiThread
                }
            }

            // Dispatch callback to the web page
            activity.binding.webView.evaluateJavascript(
                "try { window.dispatchEvent(new CustomEvent('norvetro_native_ad_loaded', { detail: { slotId: '${escapeJs(slotId)}', network: 'admob' } })); } catch(e) {}",
                null
            )
        }
    }
}
