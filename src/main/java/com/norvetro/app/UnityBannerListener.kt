/*
 * Handles the load result of one Unity Ads banner for a slot the web page asked for, mirroring the
 * AdMob listener. On success it works on the UI thread: the slot must still be in
 * activity.activeAdSlots and not be blocked by the critical queue or the exit modal. Only then is
 * the view sized and placed in the exit, top or bottom container. On failure it either retries
 * through loadAdmobBanner with fallbackToUnity set to false, so the two networks cannot hand the
 * slot back and forth forever, or it fires norvetro_native_ad_failed with the error message.
 */
package com.norvetro.app

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView

internal class UnityBannerListener(
    private val slotId: String?,
    private val activity: MainActivity,
    private val isTopBanner: Boolean,
    private val isBigBanner: Boolean,
    private val fallbackToAdmob: Boolean,
    private val format: String?
) : BannerView.IListener {

    /**
     * Same escaping as the AdMob listener: backslashes first so later escapes are not doubled,
     * then quotes, line breaks and U+2028/U+2029. A null slot id renders as the text null.
     */
    private fun escapeJs(value: String?): String =
        value.toString()
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")

    override fun onBannerLoaded(bannerView: BannerView?) {
        Log.d("NorveTroAds", "Unity Ads banner loaded successfully for slot: $slotId")
        activity.runOnUiThread {
            // Also check queue cleanliness here
            if (slotId != null && !activity.activeAdSlots.contains(slotId)) {
                try {
                    bannerView?.destroy()
                } catch (e: Throwable) {}
                return@runOnUiThread
            }

            // Critical modals block background banners
            if (activity.isCriticalQueueActive && !isTopBanner && slotId != "exit_modal_top") {
                try {
                    bannerView?.destroy()
                } catch (e: Throwable) {}
                activity.binding.bottomAdContainer.removeAllViews()
                activity.binding.bottomAdContainer.visibility = View.GONE
                return@runOnUiThread
            }

            // With a null bannerView nothing is attached, but control still falls through to the
            // loaded event below.
            if (bannerView != null) {
                (bannerView.parent as? ViewGroup)?.removeView(bannerView)
                
                // Unity banners have no adaptive size here: 300x250 dp for the big format and
                // 320x50 dp otherwise. At density 3.0 the big banner becomes 900x750 px.
                val density = activity.resources.displayMetrics.density
                val cardWidth = if (isBigBanner) 300 else 320
                val cardHeight = if (isBigBanner) 250 else 50
                val pxCardWidth = (cardWidth * density).toInt()
                val pxCardHeight = (cardHeight * density).toInt()

                val params = FrameLayout.LayoutParams(pxCardWidth, pxCardHeight)
                // exit_modal_top is centred in the exit container; other top slots sit at the top
                // edge and the rest at the bottom, all centred horizontally.
                params.gravity = if (slotId == "exit_modal_top") android.view.Gravity.CENTER else if (isTopBanner) android.view.Gravity.CENTER_HORIZONTAL or android.view.Gravity.TOP else android.view.Gravity.CENTER_HORIZONTAL or android.view.Gravity.BOTTOM

                // Each branch hides the competing containers and clears its own before adding the
                // banner.
                if (slotId == "exit_modal_top") {
                    activity.binding.bottomAdContainer.visibility = View.GONE
                    activity.binding.topAdContainer.visibility = View.GONE
                    activity.binding.exitAdContainer.removeAllViews()
                    (bannerView.parent as? ViewGroup)?.removeView(bannerView)
                    activity.binding.exitAdContainer.addView(bannerView, params)
                    activity.binding.exitAdContainer.visibility = View.VISIBLE
                } else if (isTopBanner) {
                    activity.binding.bottomAdContainer.visibility = View.GONE
                    activity.binding.exitAdContainer.visibility = View.GONE
                    activity.binding.topAdContainer.removeAllViews()
                    (bannerView.parent as? ViewGroup)?.removeView(bannerView)
                    activity.binding.topAdContainer.addView(bannerView, params)
                    activity.binding.topAdContainer.visibility = View.VISIBLE
                } else {
                    activity.binding.topAdContainer.visibility = View.GONE
                    // A bottom banner yields to the exit modal: if the modal is active or its
                    // container shows, the banner is destroyed and no loaded event is sent.
                    if (!activity.isExitModalActive && activity.binding.exitAdContainer.visibility != View.VISIBLE) {
                        activity.binding.bottomAdContainer.removeAllViews()
                        (bannerView.parent as? ViewGroup)?.removeView(bannerView)
                        activity.binding.bottomAdContainer.addView(bannerView, params)
                        activity.binding.bottomAdContainer.visibility = View.VISIBLE
                    } else {
                        try {
                            bannerView.destroy()
                        } catch (e: Throwable) {}
                        return@runOnUiThread
                    }
                }
            }

            // Dispatch callback to the web page
            activity.binding.webView.evaluateJavascript(
                "try { window.dispatchEvent(new CustomEvent('norvetro_native_ad_loaded', { detail: { slotId: '${escapeJs(slotId)}', network: 'unity' } })); } catch(e) {}",
                null
            )
        }
    }

    override fun onBannerFailedToLoad(bannerView: BannerView?, errorInfo: BannerErrorInfo?) {
        // A missing errorInfo or message becomes the word error, so the log line and the event
        // always carry text.
        val errorMessage = errorInfo?.errorMessage ?: "error"
        Log.w("NorveTroAds", "Unity Ads banner failed: $errorMessage for slot: $slotId")
        if (fallbackToAdmob) {
            // A non-null slot that has left activeAdSlots cancels the fallback without any event;
            // a null slot always falls back.
            if (slotId != null && !activity.activeAdSlots.contains(slotId)) {
                return
            }
            activity.runOnUiThread {
                activity.loadAdmobBanner(slotId, format, fallbackToUnity = false)
            }
        } else {
            // Escape the message so it stays inside the JS string literal
            val safeMessage = errorMessage.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
            activity.runOnUiThread {
                // Unlike the AdMob failure event, this one carries the Unity error message rather
                // than a numeric code.
                activity.binding.webView.evaluateJavascript(
                    "try { window.dispatchEvent(new CustomEvent('norvetro_native_ad_failed', { detail: { slotId: '${escapeJs(slotId)}', message: '${safeMessage}' } })); } catch(e) {}",
                    null
                )
            }
        }
    }

    /**
     * These callbacks are required by BannerView.IListener; no action is taken on click, on
     * leaving the app or on being shown.
     */
    override fun onBannerClick(bannerView: BannerView?) {}

    override fun onBannerLeftApplication(bannerView: BannerView?) {}

    override fun onBannerShown(bannerView: BannerView?) {}
}
