/*
 * Decides, for each WebView resource request, whether to answer it from web assets bundled in the
 * APK, from an on-disk cache under the app cache directory, or from a network download saved into
 * that cache, or to return null so the WebView loads it itself. interceptAssetRequest is the entry
 * point: it drops non-GET, non-HTTP and bypassed requests, then sends listed HTML routes to
 * handleHtmlRoute, /_next/static/ paths to handleImmutableNextChunk and other static file types to
 * handleMutableStaticAsset. Each cache entry is a pair of files named by the MD5 hex of its key: a
 * .data body and a .meta text file whose lines are MIME type, encoding, ETag, save time and key.
 * checkWebUpdatesAsync compares a remote version.json with the stored and bundled versions, sets
 * the is_bundle_superseded flag that handleMutableStaticAsset reads, and purges HTML and mutable
 * entries when the version changes. Pruning and the update check share one single-thread executor,
 * so they run one at a time.
 */
package com.norvetro.app.cache

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import com.norvetro.app.NetworkClient

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

/**
 * Process-wide singleton: the in-memory sets and the memoized bundled version last as long as the
 * process, while disk entries survive restarts until they are cleared or pruned.
 */
object WebAssetCacheManager {

    private const val TAG = "WebAssetCacheManager"
    private const val CACHE_DIR_NAME = "norvetro_heavy_assets"
    private const val PREFS_NAME = "norvetro_asset_cache_prefs"
    /**
     * Pruning starts once the summed size of every file in the cache directory (.data, .meta and
     * .tmp alike) exceeds this, and then deletes down to 75% of it, i.e. 78,643,200 bytes.
     */
    private const val MAX_CACHE_SIZE_BYTES = 100L * 1024 * 1024 // 100 MB limit

    /**
     * Built from the shared client with short timeouts (2.5 s connect, 3.5 s read) so that HTML
     * and version.json requests fail quickly and fall back to cached or bundled copies; asset
     * downloads use httpClient and keep its timeouts.
     */
    private val fastHttpClient: OkHttpClient by lazy {
        NetworkClient.client.newBuilder()
            .connectTimeout(2500, TimeUnit.MILLISECONDS)
            .readTimeout(3500, TimeUnit.MILLISECONDS)
            .build()
    }
    /**
     * Has a single worker, so prune tasks and update checks run one after another in submission
     * order; it is never shut down.
     */
    private val pruningExecutor = Executors.newSingleThreadExecutor()

    /**
     * Reads NetworkClient.client on every access instead of keeping its own reference.
     */
    private val httpClient: OkHttpClient
        get() = NetworkClient.client

    /**
     * Set by the first getBundledVersion call, including when that call falls back to defaults,
     * and returned from then on without opening the asset again.
     */
    private var cachedBundledVersion: Pair<Int, String>? = null

    /**
     * Asset paths that failed to open; openBundledAsset returns null for them straight away, and
     * only clearDiskCache empties the set, so a path is retried only after that.
     */
    private val missingAssetPaths = ConcurrentHashMap.newKeySet<String>()
    private val lastRevalidated = ConcurrentHashMap<String, Long>()

    /**
     * Holds paths as interceptAssetRequest cleans them (trailing slashes trimmed, except a lone
     * "/"), matched case-sensitively; both "" and "/" are listed because each survives cleaning
     * unchanged, and every entry has a case in getBundledHtmlPath.
     */
    private val STATIC_HTML_ROUTES = setOf(
        "", "/", "/patient", "/patient/doctor", 
        "/patient/saved", "/patient/notifications",
        "/doctor", "/doctor/dashboard", "/doctor/login", "/doctor/register", 
        "/doctor/timetable", "/doctor/unavailability", "/doctor/verification",
        "/settings", "/privacy", "/terms", "/display", 
        "/delete-account", "/about", "/contact"
    )

    /**
     * Keeps the WebView from storing HTML itself, so freshness is decided only here; each response
     * copies this map with toMutableMap before adding its cache tag, leaving the shared map
     * untouched.
     */
    private val HTML_NO_CACHE_HEADERS = mapOf(
        "Content-Type" to "text/html; charset=utf-8",
        "Cache-Control" to "no-cache, no-store, must-revalidate, max-age=0",
        "Pragma" to "no-cache",
        "Expires" to "0",
        "Access-Control-Allow-Origin" to "*"
    )

    /**
     * One-year immutable lifetime for files under /_next/static/, which are served without any
     * expiry check.
     */
    private val IMMUTABLE_CACHE_HEADERS = mapOf(
        "Access-Control-Allow-Origin" to "*",
        "Cache-Control" to "public, max-age=31536000, immutable",
        "Accept-Ranges" to "bytes"
    )

    /**
     * One day with must-revalidate, matching the 86,400,000 ms staleness window that
     * getDiskCachedAsset applies to mutable entries.
     */
    private val MUTABLE_CACHE_HEADERS = mapOf(
        "Access-Control-Allow-Origin" to "*",
        "Cache-Control" to "public, max-age=86400, must-revalidate",
        "Accept-Ranges" to "bytes"
    )

    /**
     * Determines if a route is a defined SSG HTML endpoint.
     */
    fun isStaticHtmlRoute(cleanPath: String): Boolean {
        // Exact match only: "/patient/" must already be trimmed to "/patient", and "/Patient" does
        // not match.
        return STATIC_HTML_ROUTES.contains(cleanPath)
    }

    /**
     * Checks if a request should bypass caching entirely.
     */
    private fun isBypassedRoute(uri: Uri, request: WebResourceRequest): Boolean {
        // A URI without a host counts as bypassed, so the request goes to the WebView untouched;
        // the path is lowercased so the checks below ignore case.
        val host = uri.host?.lowercase() ?: return true
        val path = uri.path?.lowercase() ?: ""
        val fullUrl = uri.toString()

        // 1. Bypass API routes (/api/*)
        if (path.startsWith("/api/") || path == "/api" || fullUrl.contains("_rsc=")) return true

        // 2. Bypass Server Action RSC requests (contains custom RSC request headers from browser)
        val reqHeaders = request.requestHeaders
        // Looks up the exact key "RSC" and the exact value "1"; any other spelling of either is
        // not treated as a bypass.
        if (reqHeaders?.get("RSC") == "1") return true

        // 3. Bypass APK and version.json update interceptors
        if (path.endsWith(".apk") || path.endsWith("version.json")) return true

        // 4. Bypass Service Worker / Firebase Messaging scripts
        if (path.endsWith("sw.js") || path.contains("firebase-messaging")) return true

        // 5. Bypass live Firebase API hosts to ensure real-time auth/booking status updates
        if (host.contains("firestore.googleapis.com") ||
            host.contains("identitytoolkit.googleapis.com") ||
            host.contains("securetoken.googleapis.com") ||
            host.contains("firebaseinstallations.googleapis.com")) {
            // Substring matches, so any host containing one of these names is bypassed as well.
            return true
        }

        // Bypassing only makes interceptAssetRequest return null; nothing is cached or touched on
        // disk.
        return false
    }

    /**
     * Checks if request path is an immutable or cacheable static asset/chunk.
     */
    private fun isCacheableStaticAsset(uri: Uri, path: String): Boolean {
        // Lowercases so ".PNG" matches; a missing host becomes "", which matches no host rule, so
        // only the extension rules can apply.
        val pathLower = path.lowercase()
        val hostLower = uri.host?.lowercase() ?: ""

        // Next.js chunks / static build files
        if (pathLower.startsWith("/_next/static/")) return true

        // External Google Fonts and typical assets
        if (hostLower.contains("fonts.gstatic.com") || hostLower.contains("fonts.googleapis.com") ||
            pathLower.endsWith(".woff2") || pathLower.endsWith(".woff") ||
            pathLower.endsWith(".ttf") || pathLower.endsWith(".otf") || pathLower.endsWith(".eot") ||
            pathLower.endsWith(".png") || pathLower.endsWith(".webp") || pathLower.endsWith(".jpg") ||
            pathLower.endsWith(".jpeg") || pathLower.endsWith(".svg") || pathLower.endsWith(".ico") ||
            pathLower.endsWith(".gif") || pathLower.endsWith(".avif") || pathLower.endsWith(".webm") ||
            pathLower.endsWith(".mp3") || pathLower.endsWith(".wav") || pathLower.endsWith(".ogg") ||
            pathLower.endsWith(".m4a") || pathLower.endsWith(".aac") ||
            pathLower.endsWith(".css") || pathLower.endsWith(".js")) {
            // Any path on the font hosts qualifies even without an extension; .json and .html are
            // not listed, so those files are never cached by this route.
            return true
        }

        return false
    }

    /**
     * Serves an HTML route: from the network when online, otherwise from the
     * offline disk cache and then the bundled APK asset.
     */
    private fun handleHtmlRoute(
        context: Context,
        uri: Uri,
        userAgent: String,
        cleanPath: String
    ): WebResourceResponse? {
        // Resolved before the connectivity check because both the online fallbacks and the offline
        // path need it; null for a route without a bundled copy.
        val bundledPath = getBundledHtmlPath(cleanPath)

        // If the device is ONLINE, always fetch the HTML document (with its own fallbacks)
        if (isOnline(context)) {
            // Online, the network is always tried first; fetchAndCacheHtmlRoute falls back to disk
            // and to the bundle on its own.
            return fetchAndCacheHtmlRoute(context, uri, userAgent, cleanPath, bundledPath)
        }

        // Device is OFFLINE: disk offline cache first, bundled asset second
        val offlineCached = getDiskCachedHtml(context, cleanPath)
        // Offline, no request is sent at all; the copy comes from an earlier successful online
        // load of the same route.
        if (offlineCached != null) {
            return offlineCached
        }

        // Fallback to bundled APK static HTML
        if (bundledPath != null) {
            return openBundledAsset(context, uri, bundledPath, "text/html", true)
        }

        // Null leaves the load to the WebView, which shows its own error page when there is no
        // connection.
        return null
    }

    /**
     * Intercepts and resolves static HTML routes.
     */
    private fun fetchAndCacheHtmlRoute(
        context: Context,
        uri: Uri,
        userAgent: String,
        cleanPath: String,
        bundledPath: String?
    ): WebResourceResponse? {
        val cacheKey = "html_route:$cleanPath"
        val cacheDir = getCacheDir(context)
        val hash = hashUrl(cacheKey)
        val cacheFile = File(cacheDir, "$hash.data")
        val metaFile = File(cacheDir, "$hash.meta")

        // Read existing ETag to support If-None-Match validation
        val existingEtag = if (metaFile.exists() && cacheFile.exists()) {
            try {
                val lines = metaFile.readLines()
                lines.getOrNull(2)?.takeIf { it.isNotBlank() }
            } catch (_: Throwable) {
                null
            }
        } else {
            null
        }

        var response: Response? = null
        try {
            val requestBuilder = Request.Builder()
                .url(uri.toString())
                .header("User-Agent", userAgent)
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Cache-Control", "no-cache")

            if (!existingEtag.isNullOrBlank()) {
                requestBuilder.header("If-None-Match", existingEtag)
            }

            // Blocking call on the thread that called interceptAssetRequest; fastHttpClient's
            // timeouts bound how long a page load waits before the fallbacks run.
            response = fastHttpClient.newCall(requestBuilder.build()).execute()

            // 304 Not Modified: template is up to date
            if (response.code == 304 && cacheFile.exists() && cacheFile.length() > 0L) {
                // Refreshing both modification times moves this entry to the recent end of the LRU
                // order that pruneCacheIfNeeded sorts by.
                cacheFile.setLastModified(System.currentTimeMillis())
                metaFile.setLastModified(System.currentTimeMillis())
                val headers = HTML_NO_CACHE_HEADERS.toMutableMap()
                headers["X-NorveTro-Cache"] = "REVALIDATED-304"
                // Sent to the WebView as 200 because the WebView holds no copy of its own that a
                // 304 could refer to.
                return WebResourceResponse(
                    "text/html",
                    "UTF-8",
                    200,
                    "OK",
                    headers,
                    FileInputStream(cacheFile)
                )
            }

            // 200 OK: fresh HTML document retrieved from network
            if (response.isSuccessful && response.body != null) {
                val body = response.body!!
                // A missing ETag is stored as an empty line, so the meta file keeps its five-line
                // layout and the next request sends no If-None-Match.
                val etag = response.header("ETag") ?: ""
                
                // Atomic save
                val tmpFile = File.createTempFile(hash, ".tmp", cacheDir)
                tmpFile.outputStream().use { out ->
                    body.byteStream().copyTo(out)
                }

                // A zero-length body is not stored, leaving any earlier entry in place for the
                // disk fallback below.
                if (tmpFile.exists() && tmpFile.length() > 0L) {
                    // When the rename fails, the temp file is removed and the code falls through
                    // to the disk and bundled fallbacks.
                    if (tmpFile.renameTo(cacheFile)) {
                        // Write metadata
                        metaFile.writeText(
                            listOf(
                                "text/html",
                                "UTF-8",
                                etag,
                                System.currentTimeMillis().toString(),
                                cacheKey
                            ).joinToString("\n")
                        )

                        // Pruning runs on the single background executor, so the file just
                        // returned could in theory be evicted before the FileInputStream below
                        // opens it.
                        pruneCacheIfNeeded(cacheDir)

                        val headers = HTML_NO_CACHE_HEADERS.toMutableMap()
                        headers["X-NorveTro-Cache"] = "FRESH-NETWORK"

                        return WebResourceResponse(
                            "text/html",
                            "UTF-8",
                            200,
                            "OK",
                            headers,
                            FileInputStream(cacheFile)
                        )
                    } else {
                        tmpFile.delete()
                    }
                }
            }
        } catch (e: Exception) {
            // Catches timeouts, I/O and other exceptions; non-2xx statuses such as 404 or 500
            // reach the same fallbacks without throwing.
            Log.w(TAG, "Network HTML check failed for $cleanPath: ${e.message}, falling back to cache/bundled")
        } finally {
            // Closing releases the connection; the body has already been copied to disk, so the
            // returned FileInputStream does not depend on the response.
            response?.close()
        }

        // Fallback 1: Local Disk Cache
        if (cacheFile.exists() && cacheFile.length() > 0L) {
            val headers = HTML_NO_CACHE_HEADERS.toMutableMap()
            headers["X-NorveTro-Cache"] = "FALLBACK-DISK"
            return try {
                WebResourceResponse(
                    "text/html",
                    "UTF-8",
                    200,
                    "OK",
                    headers,
                    FileInputStream(cacheFile)
                )
            } catch (_: Throwable) {
                // Covers the file disappearing between the existence check and opening the stream,
                // for example through pruning.
                null
            }
        }

        // Fallback 2: Bundled Assets inside APK
        if (bundledPath != null) {
            val bundled = openBundledAsset(context, uri, bundledPath, "text/html", true)
            if (bundled != null) {
                return bundled
            }
        }

        // Null hands the request to the WebView's own loader.
        return null
    }

    /**
     * Lookup order is bundle, then disk with no expiry, then network; the bundled path is "web/"
     * plus the request path without its leading slash, e.g. "/_next/static/chunks/a.js" becomes
     * "web/_next/static/chunks/a.js".
     */
    private fun handleImmutableNextChunk(
        context: Context,
        uri: Uri,
        path: String,
        request: WebResourceRequest,
        userAgent: String
    ): WebResourceResponse? {
        val bundled = openBundledAsset(context, uri, "web/" + path.trimStart('/'), null, false)
        if (bundled != null) {
            return bundled
        }

        // With no route, the entry is keyed by the full URL string, query included, which is the
        // same key fetchAndSaveToDisk writes under.
        val diskCached = getDiskCachedAsset(context, uri, isSyncFile = false)
        if (diskCached != null) {
            return diskCached
        }

        // true selects the one-year immutable headers and the MISS-SAVED-IMMUTABLE tag.
        return fetchAndSaveToDisk(context, request, userAgent, true)
    }

    private fun handleMutableStaticAsset(
        context: Context,
        uri: Uri,
        path: String,
        request: WebResourceRequest,
        userAgent: String
    ): WebResourceResponse? {
        val relPath = path.trimStart('/')
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Set by checkWebUpdatesAsync and false until a check has run; once true, bundled files
        // are skipped so that newer disk or network copies win over the APK's.
        val isBundleSuperseded = prefs.getBoolean("is_bundle_superseded", false)

        if (!isBundleSuperseded) {
            val bundled = openBundledAsset(context, uri, "web/$relPath", null, false)
            if (bundled != null) {
                return bundled
            }
        }

        // Check disk cache
        val diskCached = getDiskCachedAsset(context, uri, isSyncFile = true)
        if (diskCached != null) {
            return diskCached
        }

        // Live download & save
        return fetchAndSaveToDisk(context, request, userAgent, false)
    }

    /**
     * Downloads and saves file atomically to disk cache.
     */
    private fun fetchAndSaveToDisk(
        context: Context,
        request: WebResourceRequest,
        userAgent: String,
        isImmutable: Boolean
    ): WebResourceResponse? {
        // Without a URL there is nothing to fetch or to key on, so the WebView handles it.
        val uri = request.url ?: return null
        var response: Response? = null
        return try {
            val cacheDir = getCacheDir(context)
            val hash = hashUrl(uri.toString())
            val cacheFile = File(cacheDir, "$hash.data")
            val metaFile = File(cacheDir, "$hash.meta")

            val builder = Request.Builder()
                .url(uri.toString())
                .header("User-Agent", userAgent)
            
            // Forwards the WebView's headers except Host, which OkHttp derives from the URL, and
            // Range, so the full body is always stored rather than a partial one; header()
            // replaces, so a User-Agent among these overrides the one set above.
            request.requestHeaders?.forEach { (k, v) ->
                if (!k.equals("Host", ignoreCase = true) && !k.equals("Range", ignoreCase = true)) {
                    builder.header(k, v)
                }
            }

            // Uses the shared client with its own timeouts, not the short ones used for HTML.
            response = httpClient.newCall(builder.build()).execute()
            if (response.isSuccessful && response.body != null) {
                val body = response.body!!
                // Prefers the server's Content-Type without parameters and falls back to the URL's
                // extension when it is missing or application/octet-stream.
                val mimeType = getMimeType(uri, response.header("Content-Type"))
                // Only text-like types get UTF-8; binary types such as fonts and images get a null
                // encoding.
                val encoding = if (mimeType.startsWith("text/") || 
                    mimeType.contains("javascript") || 
                    mimeType.contains("json") || 
                    mimeType.contains("xml")) "UTF-8" else null

                val tmpFile = File.createTempFile(hash, ".tmp", cacheDir)
                tmpFile.outputStream().use { out ->
                    body.byteStream().copyTo(out)
                }

                if (tmpFile.exists() && tmpFile.length() > 0L) {
                    if (tmpFile.renameTo(cacheFile)) {
                        // Write meta
                        val etag = response.header("ETag")
                        // The line order must match the readers: getDiskCachedAsset reads index 0
                        // and 3, fetchAndCacheHtmlRoute reads index 2, and clearMutableAssetCache
                        // searches the URL on the last line for "/_next/static/chunks/".
                        metaFile.writeText(
                            listOf(
                                mimeType,
                                encoding ?: "",
                                etag ?: "",
                                System.currentTimeMillis().toString(),
                                uri.toString()
                            ).joinToString("\n")
                        )

                        // Queued on the background executor; this call returns at once and the
                        // response below does not wait for pruning.
                        pruneCacheIfNeeded(cacheDir)

                        // Return
                        val headers = if (isImmutable) IMMUTABLE_CACHE_HEADERS.toMutableMap() else MUTABLE_CACHE_HEADERS.toMutableMap()
                        headers["X-NorveTro-Cache"] = if (isImmutable) "MISS-SAVED-IMMUTABLE" else "MISS-SAVED-MUTABLE"

                        return WebResourceResponse(
                            mimeType,
                            encoding,
                            200,
                            "OK",
                            headers,
                            FileInputStream(cacheFile)
                        )
                    } else {
                        tmpFile.delete()
                    }
                }
            }
            // Non-2xx status, missing body, empty download or a failed rename all return null so
            // the WebView fetches the resource itself.
            null
        } catch (_: Exception) {
            // Every failure, including network timeouts, degrades to null rather than an error
            // response.
            null
        } finally {
            response?.close()
        }
    }

    /**
     * Must stay in step with STATIC_HTML_ROUTES; a listed route without a case here returns null
     * and so gets no bundled fallback.
     */
    private fun getBundledHtmlPath(cleanPath: String): String? {
        return when (cleanPath) {
            "", "/" -> "web/index.html"
            "/patient" -> "web/patient.html"
            "/patient/doctor" -> "web/patient/doctor.html"
            "/patient/saved" -> "web/patient/saved.html"
            "/patient/notifications" -> "web/patient/notifications.html"
            "/doctor" -> "web/doctor.html"
            "/doctor/dashboard" -> "web/doctor/dashboard.html"
            "/doctor/login" -> "web/doctor/login.html"
            "/doctor/register" -> "web/doctor/register.html"
            "/doctor/timetable" -> "web/doctor/timetable.html"
            "/doctor/unavailability" -> "web/doctor/unavailability.html"
            "/doctor/verification" -> "web/doctor/verification.html"
            "/settings" -> "web/settings.html"
            "/privacy" -> "web/privacy.html"
            "/terms" -> "web/terms.html"
            "/display" -> "web/display.html"
            "/delete-account" -> "web/delete-account.html"
            "/about" -> "web/about.html"
            "/contact" -> "web/contact.html"
            else -> null
        }
    }

    /**
     * Resolves Asset Cache Dir path.
     */
    private fun getCacheDir(context: Context): File {
        // Created on demand because every lookup and write goes through this method;
        // clearDiskCache recreates it after deleting.
        val dir = File(context.cacheDir, CACHE_DIR_NAME)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Hashes string to MD5 hex hash.
     */
    private fun hashUrl(url: String): String {
        // MD5 yields 16 bytes, and "%02x" on each gives a 32-character lowercase hex name; the
        // hashCode fallback is used only if MD5 cannot be obtained.
        return try {
            val md = MessageDigest.getInstance("MD5")
            val digest = md.digest(url.toByteArray())
            digest.joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            url.hashCode().toString()
        }
    }

    /**
     * Reads Asset from Disk if present.
     */
    fun getDiskCachedAsset(context: Context, url: Uri, route: String? = null, isSyncFile: Boolean = false): WebResourceResponse? {
        // Keyed by route when given, otherwise by the full URL; the key has to match the one used
        // at save time or the lookup misses.
        val cacheDir = getCacheDir(context)
        val key = route ?: url.toString()
        val hash = hashUrl(key)
        val cacheFile = File(cacheDir, "$hash.data")
        val metaFile = File(cacheDir, "$hash.meta")

        // Both files must exist and the body must be non-empty; a half-deleted pair left by
        // pruning counts as a miss.
        if (!cacheFile.exists() || cacheFile.length() <= 0L || !metaFile.exists()) return null

        return try {
            val lines = metaFile.readLines()
            val mime = lines.getOrNull(0) ?: getMimeType(url, null)
            val enc = if (mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json") || mime.contains("xml")) "UTF-8" else null
            
            // A missing or unparsable save time becomes 0, which makes a mutable entry stale at
            // once.
            val lastValidated = lines.getOrNull(3)?.toLongOrNull() ?: 0L

            // For sync assets, re-fetch if the revalidation duration is exceeded
            if (isSyncFile && (System.currentTimeMillis() - lastValidated) > 86400000L) {
                return null // Trigger re-fetch and save in real-time
            }

            // Update last access time
            cacheFile.setLastModified(System.currentTimeMillis())
            metaFile.setLastModified(System.currentTimeMillis())

            val headers = if (isSyncFile) MUTABLE_CACHE_HEADERS.toMutableMap() else IMMUTABLE_CACHE_HEADERS.toMutableMap()
            headers["X-NorveTro-Cache"] = if (isSyncFile) "HIT-DISK-MUTABLE" else "HIT-DISK-IMMUTABLE"

            // The stream is handed to the WebView, which reads and closes it.
            WebResourceResponse(mime, enc, 200, "OK", headers, FileInputStream(cacheFile))
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Tries to read file from APK bundled 'web/' assets.
     */
    private fun openBundledAsset(context: Context, uri: Uri, path: String, mime: String?, isHtml: Boolean): WebResourceResponse? {
        // Paths recorded as missing are skipped without another assets.open call, which matters
        // because most requests try the bundle first.
        if (missingAssetPaths.contains(path)) return null
        return try {
            // AssetManager.open throws when the file is absent; the catch below records the path
            // so later lookups skip it.
            val assetStream = context.assets.open(path)
            // The asset path is passed as the route, so an asset path ending in ".html" yields
            // text/html even when the URL has no extension.
            val mimeType = mime ?: getMimeType(uri, null, path)
            val encoding = if (mimeType.startsWith("text/") || 
                mimeType.contains("javascript") || 
                mimeType.contains("json") || 
                mimeType.contains("xml")) "UTF-8" else null

            val headers = if (isHtml) {
                HTML_NO_CACHE_HEADERS.toMutableMap().apply {
                    put("X-NorveTro-Cache", "APK-BUNDLED")
                }
            } else {
                // Checks the asset path, e.g. "web/_next/static/chunks/x.js"; other /_next/static/
                // files such as stylesheets get mutable headers even though the immutable handler
                // served them.
                if (path.contains("/_next/static/chunks/")) {
                    IMMUTABLE_CACHE_HEADERS.toMutableMap().apply {
                        put("X-NorveTro-Cache", "APK-BUNDLED")
                    }
                } else {
                    MUTABLE_CACHE_HEADERS.toMutableMap().apply {
                        put("X-NorveTro-Cache", "APK-BUNDLED")
                    }
                }
            }

            WebResourceResponse(mimeType, encoding, 200, "OK", headers, assetStream)
        } catch (_: Exception) {
            // Any failure, not only a missing file, marks the path as missing until clearDiskCache
            // runs.
            missingAssetPaths.add(path)
            null
        }
    }

    /**
     * Resolves a comprehensive Mime type.
     */
    private fun getMimeType(uri: Uri, contentType: String?, route: String? = null): String {
        if (!contentType.isNullOrBlank()) {
            // Strips parameters, e.g. "text/css; charset=utf-8" becomes "text/css";
            // application/octet-stream is ignored so the extension can give a better type.
            val base = contentType.split(";").first().trim()
            if (base.isNotBlank() && base != "application/octet-stream") {
                return base
            }
        }

        // The route argument is consulted only for a ".html" ending; every other rule below reads
        // the URI path.
        if (route != null && route.endsWith(".html")) {
            return "text/html"
        }

        // An empty or "/" path is treated as text/html; an unknown extension gets
        // application/octet-stream.
        val path = uri.path?.lowercase() ?: ""
        return when {
            path.endsWith(".woff2") -> "font/woff2"
            path.endsWith(".woff") -> "font/woff"
            path.endsWith(".ttf") -> "font/ttf"
            path.endsWith(".otf") -> "font/otf"
            path.endsWith(".eot") -> "application/vnd.ms-fontobject"
            path.endsWith(".webp") -> "image/webp"
            path.endsWith(".png") -> "image/png"
            path.endsWith(".jpg") || path.endsWith(".jpeg") -> "image/jpeg"
            path.endsWith(".svg") -> "image/svg+xml"
            path.endsWith(".ico") -> "image/x-icon"
            path.endsWith(".gif") -> "image/gif"
            path.endsWith(".avif") -> "image/avif"
            path.endsWith(".webm") -> "audio/webm"
            path.endsWith(".mp3") -> "audio/mpeg"
            path.endsWith(".wav") -> "audio/wav"
            path.endsWith(".ogg") -> "audio/ogg"
            path.endsWith(".m4a") -> "audio/mp4"
            path.endsWith(".aac") -> "audio/aac"
            path.endsWith(".css") -> "text/css"
            path.endsWith(".js") -> "application/javascript"
            path.endsWith(".json") -> "application/json"
            path.endsWith(".html") || path == "" || path == "/" -> "text/html"
            else -> "application/octet-stream"
        }
    }

    /**
     * Evicts least recently used asset files when the cache exceeds its size limit,
     * down to 75% of the limit.
     */
    private fun pruneCacheIfNeeded(cacheDir: File) {
        // Sums every file, then deletes oldest-modified first until at most 75% of the limit is
        // left; e.g. 110 MiB total deletes the oldest files until the sum is at or below
        // 78,643,200 bytes. Files are deleted one at a time, so a .data can go while its .meta
        // stays.
        pruningExecutor.execute {
            try {
                // listFiles returns null when the directory is missing or unreadable, and the task
                // then does nothing.
                val files = cacheDir.listFiles() ?: return@execute
                var totalSize = 0L
                for (f in files) {
                    totalSize += f.length()
                }

                if (totalSize > MAX_CACHE_SIZE_BYTES) {
                    val sorted = files.sortedBy { it.lastModified() }
                    for (file in sorted) {
                        if (totalSize <= MAX_CACHE_SIZE_BYTES * 0.75) {
                            break
                        }
                        val fileLength = file.length()
                        if (file.delete()) {
                            // Only successful deletions reduce the running total, so a file that
                            // cannot be deleted makes the loop move on to the next oldest.
                            totalSize -= fileLength
                        }
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Clears all web asset caches.
     */
    fun clearAllCaches(context: Context) {
        // Clearing the preferences also resets the superseded flag, the stored active version and
        // the throttle timestamp, so the next update check runs at once and bundled files are used
        // again.
        clearDiskCache(context)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().clear().apply()
    }

    /**
     * Clears all heavy assets disk cache.
     */
    fun clearDiskCache(context: Context) {
        // The directory is recreated only when it existed; emptying missingAssetPaths lets bundled
        // assets be tried again.
        try {
            val dir = File(context.cacheDir, CACHE_DIR_NAME)
            if (dir.exists()) {
                dir.deleteRecursively()
                dir.mkdirs()
            }
            missingAssetPaths.clear()
            lastRevalidated.clear()
        } catch (_: Exception) {}
    }

    /**
     * Clears only HTML route caches to force fresh doc fetch.
     */
    fun clearHtmlRouteCache(context: Context) {
        // Walks the .meta files and drops the pair for each whose text contains "text/html" or
        // "html_route:", which covers route entries and URL-keyed entries stored as HTML.
        try {
            val dir = File(context.cacheDir, CACHE_DIR_NAME)
            if (dir.exists()) {
                val files = dir.listFiles()
                if (files != null) {
                    for (file in files) {
                        val name = file.name
                        if (name.endsWith(".meta")) {
                            try {
                                val text = file.readText()
                                if (text.contains("text/html") || text.contains("html_route:")) {
                                    val hash = name.substringBeforeLast(".meta")
                                    File(dir, "$hash.data").delete()
                                    File(dir, "$hash.tmp").delete()
                                    file.delete()
                                }
                            } catch (_: Throwable) {}
                        }
                    }
                }
            }
            lastRevalidated.clear()
        } catch (_: Exception) {}
    }

    /**
     * Clears only mutable assets to clear stale UI files.
     */
    fun clearMutableAssetCache(context: Context) {
        // Drops every entry whose meta text lacks "/_next/static/chunks/", which includes HTML
        // route entries and other /_next/static/ files; data files with no meta file are not
        // touched.
        try {
            val dir = File(context.cacheDir, CACHE_DIR_NAME)
            if (dir.exists()) {
                val files = dir.listFiles()
                if (files != null) {
                    for (file in files) {
                        val name = file.name
                        if (name.endsWith(".meta")) {
                            try {
                                val text = file.readText()
                                // If metadata URL is not a Next.js immutable chunk, purge it
                                if (!text.contains("/_next/static/chunks/")) {
                                    val hash = name.substringBeforeLast(".meta")
                                    File(dir, "$hash.data").delete()
                                    File(dir, "$hash.tmp").delete()
                                    file.delete()
                                }
                            } catch (_: Throwable) {}
                        }
                    }
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Reads web/version.json at most once per process; missing keys and any read or parse failure
     * give the built-in default pair, and the name falls back from "versionName" to "version" to
     * the default.
     */
    fun getBundledVersion(context: Context): Pair<Int, String> {
        cachedBundledVersion?.let { return it }
        val version = try {
            val json = context.assets.open("web/version.json").bufferedReader().use { it.readText() }
            val obj = JSONObject(json)
            Pair(
                obj.optInt("versionCode", 62),
                obj.optString("versionName", obj.optString("version", "0.0.98"))
            )
        } catch (_: Throwable) {
            Pair(62, "0.0.98")
        }
        cachedBundledVersion = version
        return version
    }

    /**
     * Fetches active web version details from /version.json, compares with local SharedPreferences
     * or bundled APK version to determine if a new web version is available.
     */
    fun checkWebUpdatesAsync(
        context: Context, 
        baseUrl: String, 
        force: Boolean = false, 
        onUpdated: (() -> Unit)? = null
    ) {
        // Skips the check when the last one started less than 120,000 ms ago, unless force is set;
        // e.g. a check at T blocks calls at T+90s and allows one at T+121s.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val currentTime = System.currentTimeMillis()
        val lastCheckTime = prefs.getLong("last_update_check_time", 0L)

        if (!force && (currentTime - lastCheckTime) < 120000L) { // 2 minute throttle
            return
        }
        // The timestamp is saved before the request, so a failed or timed-out check still starts a
        // new throttle window.
        prefs.edit().putLong("last_update_check_time", currentTime).apply()

        // Shares the pruning executor, so this check waits behind any queued prune task and never
        // runs at the same time as one.
        pruningExecutor.execute {
            var response: Response? = null
            try {
                val url = baseUrl.trimEnd('/') + "/version.json"
                val request = Request.Builder()
                    .url(url)
                    .header("Cache-Control", "no-cache, no-store")
                    .header("User-Agent", "NorveTroAndroidApp")
                    .build()
                
                response = fastHttpClient.newCall(request).execute()
                if (response.isSuccessful && response.body != null) {
                    val body = response.body!!
                    val json = JSONObject(body.string())
                    // A missing versionCode parses as 0, so in practice only a name change at an
                    // equal code can count as an update.
                    val parsedVC = json.optInt("versionCode", 0)
                    val parsedVN = json.optString("versionName", json.optString("version", ""))

                    val bundled = getBundledVersion(context)
                    val currentBundledVC = bundled.first
                    val currentBundledVN = bundled.second

                    // Check current cached version
                    val cachedVC = prefs.getInt("active_web_version_code", currentBundledVC)
                    val cachedVN = prefs.getString("active_web_version_name", currentBundledVN) ?: currentBundledVN

                    // An update is a higher code, or the same code with a different non-blank
                    // name; e.g. stored (10, "1.0") and remote (10, "1.1") counts, while remote
                    // (9, "2.0") does not.
                    val isUpdated = parsedVC > cachedVC || (parsedVC == cachedVC && parsedVN.isNotBlank() && parsedVN != cachedVN)
                    // Compared with the bundle rather than the stored version, and written on
                    // every successful check, so it stays true after the update is recorded and
                    // turns false again if the remote version matches the bundle.
                    val isBundleSuperseded = parsedVC > currentBundledVC || (parsedVC == currentBundledVC && parsedVN.isNotBlank() && parsedVN != currentBundledVN)

                    prefs.edit().putBoolean("is_bundle_superseded", isBundleSuperseded).apply()

                    if (isUpdated) {
                        Log.i(TAG, "New web update detected: $parsedVN ($parsedVC). Purging stale cache files.")
                        // Purge HTML route files and mutable assets
                        clearHtmlRouteCache(context)
                        clearMutableAssetCache(context)

                        // Update registry
                        prefs.edit()
                            .putInt("active_web_version_code", parsedVC)
                            .putString("active_web_version_name", parsedVN)
                            .apply()

                        // The callback runs on the executor thread, not the main thread, and is
                        // called only when an update is detected.
                        onUpdated?.invoke()
                    }
                }
            } catch (e: Throwable) {
                // Catches parse errors as well as network errors; apart from the throttle
                // timestamp, nothing in the preferences changes on failure.
                Log.w(TAG, "Asset update check error: ${e.message}")
            } finally {
                response?.close()
            }
        }
    }

    /**
     * Unified Interception Router.
     * Resolves API bypass, immutable chunk loads, HTML doc loads, and mutable loads.
     */
    fun interceptAssetRequest(context: Context, request: WebResourceRequest, userAgent: String): WebResourceResponse? {
        // Null means the WebView loads the request itself; the order of checks matters because
        // bypass rules must win over the HTML, chunk and asset routes.
        return try {
            val uri = request.url ?: return null
            val method = request.method ?: "GET"

            // 1. Exclude non-GET methods (e.g. POST, PUT)
            if (!method.equals("GET", ignoreCase = true)) return null

            // 2. Exclude non-HTTP protocols
            val scheme = uri.scheme?.lowercase()
            if (scheme != "http" && scheme != "https") return null

            val path = uri.path ?: return null
            // Trims every trailing slash, so "/patient/" and "/patient//" both become "/patient",
            // while a lone "/" is kept.
            val cleanPath = if (path.length > 1) path.trimEnd('/') else path

            // 3. Exclude intercepted bypass routes
            if (isBypassedRoute(uri, request)) return null

            // 4. Intercept SSG HTML pages
            if (isStaticHtmlRoute(cleanPath)) {
                return handleHtmlRoute(context, uri, userAgent, cleanPath)
            }

            // 5. Intercept immutable Next.js static chunk files
            if (path.startsWith("/_next/static/")) {
                return handleImmutableNextChunk(context, uri, path, request, userAgent)
            }

            // 6. Intercept standard cacheable static assets
            if (isCacheableStaticAsset(uri, path)) {
                return handleMutableStaticAsset(context, uri, path, request, userAgent)
            }

            null
        } catch (_: Throwable) {
            // Any exception from routing or handling degrades to the WebView's normal loading.
            null
        }
    }

    /**
     * Connectivity Check.
     */
    fun isOnline(context: Context): Boolean {
        // True whenever the active network reports the internet capability, without checking that
        // it is validated, so a network with no real access still takes the online path and relies
        // on its fallbacks.
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Retrieves HTML file from Offline Disk Cache.
     */
    private fun getDiskCachedHtml(context: Context, cleanPath: String): WebResourceResponse? {
        // Uses the same "html_route:" key as fetchAndCacheHtmlRoute; there is no age check, and
        // modification times are not touched, so offline reads do not change the pruning order.
        val cacheDir = getCacheDir(context)
        val hash = hashUrl("html_route:$cleanPath")
        val cacheFile = File(cacheDir, "$hash.data")
        val metaFile = File(cacheDir, "$hash.meta")

        if (!cacheFile.exists() || cacheFile.length() <= 0L || !metaFile.exists()) return null

        return try {
            val headers = HTML_NO_CACHE_HEADERS.toMutableMap().apply {
                put("X-NorveTro-Cache", "OFFLINE-DISK")
            }
            WebResourceResponse("text/html", "UTF-8", 200, "OK", headers, FileInputStream(cacheFile))
        } catch (_: Exception) {
            null
        }
    }
}
