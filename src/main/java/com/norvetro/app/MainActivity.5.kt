package com.norvetro.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.norvetro.app.bridge.WebAppInterface
import com.norvetro.app.cache.WebAssetCacheManager
import com.norvetro.app.databinding.ActivityMainBinding
import com.norvetro.app.utils.NotificationHelper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import org.json.JSONObject
import java.io.IOException

class MainActivity : AppCompatActivity() {

    // Use the generated ViewBinding class directly for layout routing:
    private lateinit var binding: ActivityMainBinding

    private val fileChooserLauncher: ActivityResultLauncher<Intent>
    private val cameraPermissionLauncher: ActivityResultLauncher<String>
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    private var cameraPhotoPath: String? = null
    private var pendingCameraPermissionRequest: PermissionRequest? = null
    private var hasPageError = false
    private var isFirstLoadSuccess = false
    private var isSplashDismissed = false

    // True while the permission prompt sequence is running.
    private var isPermissionSequenceActive = false

    @Volatile
    private var isMinSplashElapsed = false
    @Volatile
    private var isWebAppReady = false
    @Volatile
    private var isPageLoaded = false
    val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var appUserAgent: String? = null
    private fun setupSwipeRefresh() {
        binding.swipeRefreshLayout.isEnabled = false
        binding.swipeRefreshLayout.setColorSchemeResources(R.color.primary)
        binding.swipeRefreshLayout.setOnRefreshListener {
            binding.swipeRefreshLayout.isRefreshing = false
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // Hardware-accelerated rendering
        binding.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        val systemUA = runCatching { binding.webView.settings.userAgentString }.getOrElse { WebSettings.getDefaultUserAgent(this) }
        appUserAgent = "$systemUA NorveTroAndroidApp/0.1.01"

        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT

            // Text zoom slightly above 100%
            textZoom = 105

            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false) // Disable pinch-to-zoom
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            userAgentString = appUserAgent
        }
        
        // Disable default scroll bars and overscroll
        binding.webView.overScrollMode = View.OVER_SCROLL_NEVER
        binding.webView.isVerticalScrollBarEnabled = false
        binding.webView.isHorizontalScrollBarEnabled = false

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(binding.webView, true)

        val webAppInterface = WebAppInterface(this)
        binding.webView.addJavascriptInterface(webAppInterface, "AndroidBridge")
        binding.webView.addJavascriptInterface(webAppInterface, "Android")


        binding.webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                if (request != null) {
                    try {
                        val response = WebAssetCacheManager.interceptAssetRequest(
                            this@MainActivity,
                            request,
                            appUserAgent
                        )
                        if (response != null) return response
                    } catch (_: Throwable) {}
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val urlStr = request?.url?.toString() ?: return false

                // Handle custom schemes first
                if (handleCustomUrlSchemes(urlStr)) return true

                // Keep app and verified payment URLs inside the WebView;
                // other web URLs open in the external browser.
                if (!isNorveTroInternalUrl(urlStr) && !isVerifiedPaymentUrl(urlStr)) {
                    openInExternalBrowser(urlStr)
                    return true
                }

                // Normalize source-domain OAuth callbacks to the active app domain so
                // Google/Firebase returns to the web app instead of the naked source host.
                val host = runCatching { Uri.parse(urlStr).host?.lowercase() }.getOrNull()
                val activeHost = Uri.parse(activeBaseAppUrl).host?.lowercase()
                    ?: "app.clinic-portal.example"
                val isSourceOauthDomain = host != null && host != activeHost && (
                    host == "clinic-portal.example" ||
                    host.endsWith(".clinic-portal.example") ||
                    host == "clinic-portal-mirror.example"
                )
                if (isSourceOauthDomain) {
                    val normalized = normalizeToActiveAppUrl(urlStr)
                    if (!normalized.isNullOrEmpty() && normalized != urlStr) {
                        view?.loadUrl(normalized)
                        return true
                    }
                }

                // Returning false lets WebView handle the URL loading natively,
                // preserving the browser history for back navigation.
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                hasPageError = false
                applyWindowInsetsToWebView()
                // Inject polyfill + tracker as early as possible
                injectNotificationPolyfill(view)
                injectGlobalTrackingWatcher(view)
                // Inject the installed app version
                try {
                    view?.evaluateJavascript("window.__NORVETRO_INSTALLED_APP_VERSION__ = '0.1.01'; window.__NORVETRO_INSTALLED_APP_VERSION_CODE__ = 68;", null)
                } catch (_: Throwable) {}
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                isPageLoaded = true
                binding.swipeRefreshLayout.isRefreshing = false
                applyWindowInsetsToWebView()

                // Inject the installed app version
                try {
                    view?.evaluateJavascript("window.__NORVETRO_INSTALLED_APP_VERSION__ = '0.1.01'; window.__NORVETRO_INSTALLED_APP_VERSION_CODE__ = 68;", null)
                } catch (_: Throwable) {}

                if (!hasPageError && isOnline()) {
                    isFirstLoadSuccess = true
                    showOnlineWebView()
                    // Re-inject notification polyfill + tracking watcher
                    injectNotificationPolyfill(view)
                    injectGlobalTrackingWatcher(view)

                    // Dismiss the splash once its minimum display time has elapsed
                    if (isMinSplashElapsed && (isWebAppReady || isFirstLoadSuccess) && !isSplashDismissed) {
                        dismissSplashOverlay()
                    }

                    // Prompt for permissions shortly after the page has loaded
                    mainHandler.postDelayed({
                        if (!isFinishing && !isDestroyed && !isPermissionSequenceActive) {
                            promptAllPermissions()
                        }
                    }, 800)

                    // Tracker rehydration
                    val isTrackingPrefs = getSharedPreferences("norvetro_patient_tracking", Context.MODE_PRIVATE)
                    val isTrackingFlag = isTrackingPrefs.getBoolean("is_tracking", false)
                    val trackingDate = isTrackingPrefs.getString("tracking_date", null)
                    val isTrackingToday = (trackingDate == null || trackingDate == NotificationHelper.getTodayDateString())
                    val docId = isTrackingPrefs.getString("doctor_id", null)
                    val patNum = isTrackingPrefs.getInt("patient_number", 0)

                    if (!isTrackingToday && isTrackingFlag) {
                        NotificationHelper.dismissStickyQueueNotification(applicationContext)
                    } else {
                        if (isTrackingFlag && !docId.isNullOrEmpty() && patNum > 0) {
                            val restoreJs = """
                            (function() {
                                try {
                                    var docId = ${JSONObject.quote(docId)};
                                    var num = "$patNum";
                                    localStorage.setItem("patientNumber_" + docId, num);
                                    window.dispatchEvent(new CustomEvent("norvetro:patientNumberRestored", {
                                        detail: { doctorId: docId, patientNumber: num }
                                    }));
                                } catch (e) {}
                            })();
                        """.trimIndent()
                            view?.evaluateJavascript(restoreJs, null)
                        }
                    }
                } else {
                    showCleanOfflineView()
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                val statusCode = errorResponse?.statusCode ?: 200
                val isMainFrame = request?.isForMainFrame == true
                // 5xx on the main frame: the primary domain may be down, try the secondary one
                if (isMainFrame && statusCode in 500..599) {
                    dismissSplashOverlay()
                    tryFailoverToSecondaryDomain(request?.url?.toString())
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only HTTP/network errors on the main frame should affect the displayed page
                val isMainFrame = request?.isForMainFrame == true
                if (isMainFrame) {
                    dismissSplashOverlay() // Close the startup logo while we let failover run.
                    val urlStr = request?.url?.toString()
                    // If primary domain fails and secondary domain is available, failover without
                    // flashing the offline screen.
                    if (isOnline()) {
                        if (tryFailoverToSecondaryDomain(urlStr)) return
                    }
                    hasPageError = true
                    showCleanOfflineView()
                }
            }
        }

        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
            }

            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                val hitTestResult = view?.hitTestResult
                val popupUrl = hitTestResult?.extra

                if (!popupUrl.isNullOrBlank()) {
                    // Keep app/payment popups in-app, but route other web popups externally
                    // to avoid the blank Sign in about:blank window.
                    if (handleCustomUrlSchemes(popupUrl)) {
                        return false
                    }

                    if (!isNorveTroInternalUrl(popupUrl) && !isVerifiedPaymentUrl(popupUrl)) {
                        openInExternalBrowser(popupUrl)
                        return false
                    }
                }

                val popupWebView = WebView(this@MainActivity).apply {
                    webViewClient = PopupWebViewClient(this@MainActivity)
                }

                val transport = resultMsg?.obj as? WebView.WebViewTransport
                if (transport != null) {
                    transport.webView = popupWebView
                    resultMsg?.sendToTarget()
                    return true
                }

                return false
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                val requestedResources = request.resources

                // Check if VIDEO_CAPTURE (camera) is requested
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in requestedResources) {
                    if (ContextCompat.checkSelfPermission(
                            this@MainActivity,
                            Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        request.grant(requestedResources)
                    } else {
                        pendingCameraPermissionRequest = request
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                } else {
                    // Deny any other requests
                    request.deny()
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = filePathCallback

                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                // Only offered when the photo file could be created
                var cameraIntent: Intent? = null
                try {
                    val photoFile = createImageFile()
                    cameraPhotoPath = photoFile.absolutePath
                    val photoUri = FileProvider.getUriForFile(
                        this@MainActivity,
                        "${applicationContext.packageName}.fileprovider",
                        photoFile
                    )
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                    cameraIntent = takePictureIntent
                } catch (ex: IOException) {
                }

                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }

                val intentArray: Array<Intent> = if (cameraIntent != null) {
                    arrayOf(cameraIntent)
                } else {
                    emptyArray()
                }

                val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
                    putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                    putExtra(Intent.EXTRA_TITLE, "Upload File or Take Photo")
                    putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                }

                fileChooserLauncher.launch(chooserIntent)
                return true
            }

        }
    }

    private fun showCleanOfflineView() {
        dismissSplashOverlay()
        runOnUiThread {
            binding.progressBar.visibility = View.GONE
            binding.swipeRefreshLayout.isRefreshing = false
            binding.swipeRefreshLayout.visibility = View.GONE
            binding.webView.visibility = View.GONE
            binding.layoutOffline.visibility = View.VISIBLE
            binding.layoutOffline.bringToFront()
            showOfflineBanner()
        }
    }

    private fun showOfflineBanner() {
        binding.layoutNetworkBanner.visibility = View.VISIBLE
        binding.layoutNetworkBanner.setBackgroundColor(ContextCompat.getColor(this, R.color.banner_offline))
        binding.tvNetworkBanner.text = getString(R.string.offline_banner_text)
        binding.ivNetworkStatus.setImageResource(android.R.drawable.stat_notify_error)
    }

    private fun showOnlineWebView() {
        runOnUiThread {
            binding.layoutOffline.visibility = View.GONE
            binding.swipeRefreshLayout.visibility = View.VISIBLE
            binding.webView.visibility = View.VISIBLE
        }
    }

    // Shows a rewarded ad; if that throws, the reward completion is dispatched directly.
    private fun showRewardedAdCallback(contactId: String) {
        try {
            loadAndShowAdmobRewardedAd(contactId, fallbackToUnity = true)
        } catch (_: Exception) {
            dispatchRewardCompleted(contactId)
        }
    }

    private fun signInWithPhoneCredential(credential: PhoneAuthCredential) {
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(this) { task ->
            handleSignInWithPhoneCredential(this@MainActivity, task)
        }
    }
}
