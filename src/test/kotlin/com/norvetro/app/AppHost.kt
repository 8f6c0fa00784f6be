package com.norvetro.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import backend.BackendStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/** WebView shadow that keeps every script the app evaluates, not only the last one. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    }
}

/** What the host (Android, the network, the WebView engine) does around the app in runs and tests. */
object AppHost {
    fun startBackend(): BackendStandIn = BackendStandIn().start(0)

    fun pointAppAt(context: Context, baseUrl: String) {
        context.getSharedPreferences("norvetro_prefs", Context.MODE_PRIVATE)
            .edit().putString("custom_app_url", baseUrl).commit()
    }

    /** Gives the active network the internet capability (Robolectric's default network lacks it), or takes it away. */
    fun setOnline(context: Context, online: Boolean) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Plays the WebView engine for the URL last loaded: page started, then finished. */
    fun finishPageLoad(activity: MainActivity) {
        val webView = activity.binding.webView
        val url = shadowOf(webView).lastLoadedUrl
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, url, null)
        client.onPageFinished(webView, url)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
