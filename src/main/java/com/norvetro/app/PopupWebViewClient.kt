/*
 * Decides where each link tapped in a popup WebView goes. Custom schemes go to the activity's
 * handler, internal or verified payment URLs load in the activity's main WebView, and any other
 * URL opens in an external browser. Every non-null URL returns true, so the popup itself never
 * navigates.
 */
package com.norvetro.app

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class PopupWebViewClient(
    private val activity: MainActivity
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false

        // Handle custom URL schemes
        if (activity.handleCustomUrlSchemes(url)) {
            return true
        }

        if (activity.isNorveTroInternalUrl(url) || activity.isVerifiedPaymentUrl(url)) {
            // Falls back to the raw URL when normalization returns null.
            val normalized = activity.normalizeToActiveAppUrl(url) ?: url
            activity.binding.webView.loadUrl(normalized)
            return true
        }

        activity.openInExternalBrowser(url)
        return true
    }
}
