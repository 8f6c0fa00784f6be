package com.norvetro.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import backend.BackendStandIn
import com.norvetro.app.bridge.WebAppInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger

/** WebView shadow counting what the cache jobs ask of the engine: cache clears. */
@Implements(WebView::class)
class CacheWatchingWebView : ShadowWebView() {
    /**
     * Counts each clearCache call made on any shadowed WebView, then keeps ShadowWebView's own
     * handling through the super call.
     */
    @Implementation
    public override fun clearCache(includeDiskFiles: Boolean) {
        clears.incrementAndGet()
        super.clearCache(includeDiskFiles)
    }

    companion object {
        /**
         * Lives in the companion, so every WebView instance shares it and it outlives a single
         * test in the same JVM; that is why setUp sets it back to zero.
         */
        val clears = AtomicInteger()
    }
}

/**
 * WebAssetCacheManager as MainActivity reaches it (shouldInterceptRequest, checkWebUpdatesAsync from start,
 * resume, network back and the bridge), over OkHttp against the backend stand-in serving pages of this test.
 * The cache package is instrumented so that its clock is the host's (Robolectric's SystemClock).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CacheWatchingWebView::class], instrumentedPackages = ["com.norvetro.app.cache"])
class WebAssetCacheTest {
    /**
     * A fresh folder per test, deleted afterwards, so pages written by one test never reach
     * another.
     */
    @get:Rule val folder = TemporaryFolder()

    private lateinit var www: File
    private lateinit var backend: BackendStandIn
    private lateinit var base: String
    private lateinit var controller: ActivityController<MainActivity>
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * These are getters, not stored values, so after a relaunch they read the newest activity's
     * WebView; cacheDir is the directory the asset cache is expected to fill, checked in the
     * bypass and pruning tests.
     */
    private val webView get() = controller.get().binding.webView
    private val cacheDir get() = File(context.cacheDir, "norvetro_heavy_assets")

    @Before
    fun setUp() {
        // The device clock shows the wall time (Robolectric's starts near 0).
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        // Reset because the counter is static and would otherwise carry clears from earlier tests.
        CacheWatchingWebView.clears.set(0)
        www = folder.newFolder("www")
        page("index.html", "<html>home</html>")
        page("patient.html", "<html>patient list</html>")
        page("doctor/dashboard.html", "<html>dashboard</html>")
        page("_next/static/chunks/app-1a2b.js", "console.log('chunk')")
        page("style.css", "body{color:teal}")
        // The version check fetches this file; later tests raise its versionCode with setVersion
        // to make a check purge the caches.
        page("version.json", """{"versionCode":62,"versionName":"0.0.98"}""")
        backend = BackendStandIn(www.toPath()).start(0)
        base = backend.baseUrl
        AppHost.pointAppAt(context, base)
        AppHost.setOnline(context, true)
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * mkdirs on the parent lets nested paths such as doctor/dashboard.html and _next/static/chunks
     * be written in one call.
     */
    private fun page(path: String, text: String) = File(www, path).apply { parentFile.mkdirs(); writeText(text) }

    private fun launch(): MainActivity {
        // Kept in a field so the webView getter and the lifecycle calls (pause, resume, destroy)
        // act on the latest launch.
        controller = AppHost.launch()
        return controller.get()
    }

    /** What the WebView engine passes to shouldInterceptRequest for a subresource or page. */
    private class EngineRequest(
        private val url: String,
        private val method: String,
        private val headers: Map<String, String>
    ) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        /**
         * Every request is reported as a subresource without redirect or gesture; only URL, method
         * and headers vary between calls.
         */
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }

    /**
     * Calls the client synchronously on the test thread; a null result means the cache left the
     * request to the WebView.
     */
    private fun intercept(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()): WebResourceResponse? =
        shadowOf(webView).webViewClient.shouldInterceptRequest(webView, EngineRequest(url, method, headers))

    /** Where the answer came from, as the cache marks it, and the body; null when the WebView must load it itself. */
    private fun served(url: String): String? = intercept(url)?.let { r ->
        r.responseHeaders["X-NorveTro-Cache"] + ":" + r.data.use { it.readBytes().decodeToString() }
    }

    /**
     * Returns only the cache marker; the body stream is closed unread so it does not stay open
     * against its source.
     */
    private fun from(url: String): String? = intercept(url)?.let { r -> r.data.close(); r.responseHeaders["X-NorveTro-Cache"] }

    private fun later(duration: Duration) {
        // Moves Robolectric's clock, which the instrumented cache package reads, then runs the
        // main-looper tasks that came due in that span.
        ShadowSystemClock.advanceBy(duration)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Version checks run off the test thread, so this polls in real time for at most 15 s,
        // running the main looper between 20 ms sleeps.
        val end = System.nanoTime() + 15_000_000_000L
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.nanoTime() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Once the condition holds, one more 100 ms sleep and looper pass let work posted after
        // the counted request finish before the test goes on, such as a cache clear or a reload.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each request for /version.json is one version check that reached the backend.
     */
    private fun versionChecks() = backend.getRequestCount("/version.json")

    /** Every pooled connection is back in the pool: no response was left open. */
    private fun connectionsReleased() = NetworkClient.client.connectionPool.let { it.connectionCount() == it.idleConnectionCount() }

    @Test
    fun htmlRoutesComeFromTheNetworkRevalidateWithTheirETagAndAreServedFromDiskOffline() {
        launch()
        // The first request for a page goes to the network. The second, with a query string, is
        // answered from the saved copy after a 304, so both reach the backend.
        assertEquals("FRESH-NETWORK:<html>patient list</html>", served("$base/patient"))
        assertEquals("REVALIDATED-304:<html>patient list</html>", served("$base/patient?tab=saved"))
        assertEquals(2, backend.getRequestCount("/patient"))

        // Waiting until the launch's own version check is done keeps its request out of the counts
        // and out of the 503 failure below.
        waitFor("the start check") { versionChecks() == 1 && connectionsReleased() }
        backend.failWith(503)
        // With the backend failing, the saved patient page is served, yet the attempt still
        // counts, making three hits on /patient.
        assertEquals("FALLBACK-DISK:<html>patient list</html>", served("$base/patient"))
        // Neither the dashboard nor style.css was saved, so a failing backend leaves them to the
        // WebView.
        assertNull(intercept("$base/doctor/dashboard"))
        assertNull(intercept("$base/style.css"))
        (shadowOf(webView).getJavascriptInterface("AndroidBridge") as WebAppInterface).checkAssetUpdates()
        // The forced check meets the 503 too; requiring the pool to drain shows the failed
        // response was closed.
        waitFor("the failed responses closed") { versionChecks() == 2 && connectionsReleased() }
        backend.failWith(0)

        AppHost.setOnline(context, false)
        // Offline, the saved page comes from disk without a request, so the counts below stay at
        // three and zero.
        assertEquals("OFFLINE-DISK:<html>patient list</html>", served("$base/patient"))
        assertNull(intercept("$base/doctor/login"))
        assertEquals(3, backend.getRequestCount("/patient"))
        assertEquals(0, backend.getRequestCount("/doctor/login"))
    }

    @Test
    fun nextChunksAreSavedOnceAndOtherStaticAssetsAreRefetchedAfter24Hours() {
        launch()
        val chunk = "$base/_next/static/chunks/app-1a2b.js"
        // Files under _next/static/chunks are stored as immutable, so the second request is a hit
        // with no fetch.
        assertEquals("MISS-SAVED-IMMUTABLE:console.log('chunk')", served(chunk))
        assertEquals("HIT-DISK-IMMUTABLE:console.log('chunk')", served(chunk))
        // Other static files are stored as mutable, with the 24-hour freshness shown below.
        assertEquals("MISS-SAVED-MUTABLE:body{color:teal}", served("$base/style.css"))
        assertEquals("HIT-DISK-MUTABLE", from("$base/style.css"))

        // 23 h after saving, the stylesheet is still served from disk; 2 more hours make 25 h,
        // past 24 h, so it is fetched again.
        later(Duration.ofHours(23))
        assertEquals("HIT-DISK-MUTABLE", from("$base/style.css"))
        later(Duration.ofHours(2))
        assertEquals("MISS-SAVED-MUTABLE", from("$base/style.css"))
        // The chunk stays a hit after 25 h, which is why the backend saw it once and the
        // stylesheet twice.
        assertEquals("HIT-DISK-IMMUTABLE", from(chunk))
        assertEquals(2, backend.getRequestCount("/style.css"))
        assertEquals(1, backend.getRequestCount("/_next/static/chunks/app-1a2b.js"))
    }

    @Test
    fun bypassedRequestsAreLeftToTheWebView() {
        launch()
        // Every bypassed path exists on the backend, so a zero count below means no request was
        // sent, not a missing file.
        page("api/app.js", "x")
        page("sw.js", "x")
        page("firebase-messaging-sw.js", "x")
        page("_next/static/app.apk", "x")
        page("_next/static/version.json", "{}")
        // Bypassed in turn: a POST, a file URL, an /api/ path, an _rsc query, an RSC header, an
        // .apk, version.json under _next/static, the two service-worker scripts and a foreign
        // host.
        val bypassed = listOf(
            Triple("$base/patient", "POST", emptyMap()),
            Triple("file:///data/local/app.js", "GET", emptyMap()),
            Triple("$base/api/app.js", "GET", emptyMap()),
            Triple("$base/patient?_rsc=1x", "GET", emptyMap()),
            Triple("$base/patient", "GET", mapOf("RSC" to "1")),
            Triple("$base/_next/static/app.apk", "GET", emptyMap()),
            Triple("$base/_next/static/version.json", "GET", emptyMap()),
            Triple("$base/sw.js", "GET", emptyMap()),
            Triple("$base/firebase-messaging-sw.js", "GET", emptyMap()),
            Triple("https://firestore.googleapis.com/v1/app.js", "GET", emptyMap<String, String>())
        )
        for ((url, method, headers) in bypassed) {
            assertNull("$method $url", intercept(url, method, headers))
        }
        for (path in listOf("/patient", "/api/app.js", "/_next/static/app.apk", "/_next/static/version.json", "/sw.js", "/firebase-messaging-sw.js")) {
            assertEquals(path, 0, backend.getRequestCount(path))
        }
        // list() gives null when the cache directory was never made; either way nothing may have
        // been saved.
        assertEquals(emptyList<String>(), cacheDir.list()?.toList().orEmpty())
    }

    @Test
    fun versionCheckRunsFromStartResumeNetworkAndBridgeThrottledAndPurgesOnlyForANewerVersion() {
        launch()
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as WebAppInterface
        val chunk = "$base/_next/static/chunks/app-1a2b.js"
        // One page, one chunk and one stylesheet fill the cache so each purge below has something
        // to remove.
        assertEquals("FRESH-NETWORK", from("$base/patient"))
        assertEquals("MISS-SAVED-IMMUTABLE", from(chunk))
        assertEquals("MISS-SAVED-MUTABLE", from("$base/style.css"))
        waitFor("the start check") { versionChecks() == 1 }
        // Clear count taken after the start check, so later asserts measure only the clears that
        // follow.
        val clears = CacheWatchingWebView.clears.get()

        controller.pause().resume() // within 2 minutes: no check
        // Three minutes on, the two-minute throttle has passed, so this resume runs the second
        // check.
        later(Duration.ofMinutes(3))
        controller.pause().resume()
        waitFor("the resume check") { versionChecks() == 2 }

        // A higher versionCode on the backend; the network-available callback then runs the third
        // check, which clears the WebView cache.
        backend.setVersion(63, "0.0.99")
        later(Duration.ofMinutes(3))
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        waitFor("the WebView cache clear") { CacheWatchingWebView.clears.get() > clears }
        assertEquals(3, versionChecks())
        assertEquals(clears + 1, CacheWatchingWebView.clears.get()) // the equal checks before did nothing
        // After that purge the stylesheet is fetched again while the chunk is still a hit:
        // immutable chunks survive a version purge.
        assertEquals("FRESH-NETWORK", from("$base/patient"))
        assertEquals("MISS-SAVED-MUTABLE", from("$base/style.css"))
        assertEquals("HIT-DISK-IMMUTABLE", from(chunk))

        // Reload count taken before the bridge checks, which run without moving the clock, so the
        // throttle does not stop them.
        val reloads = shadowOf(webView).reloadInvocations
        bridge.checkAssetUpdates() // forced, same version as stored
        waitFor("the bridge check") { versionChecks() == 4 }
        // A version above the one just stored makes the next bridge check clear the caches and
        // reload the page.
        backend.setVersion(64, "0.1.00")
        bridge.checkAssetUpdates()
        waitFor("the page reload") { shadowOf(webView).reloadInvocations > reloads }
        assertEquals(5, versionChecks())
        assertEquals(clears + 2, CacheWatchingWebView.clears.get())
        assertEquals(reloads + 1, shadowOf(webView).reloadInvocations) // the app's page reloads in place
        assertEquals("FRESH-NETWORK", from("$base/patient"))
        assertEquals("HIT-DISK-IMMUTABLE", from(chunk))

        // The bridge's clearCache removes the immutable chunk as well; idling the looper lets the
        // clear finish before the next request.
        bridge.clearCache()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("MISS-SAVED-IMMUTABLE", from(chunk))
    }

    @Test
    fun aNewAppVersionCodeClearsAllCachesAtStart() {
        launch()
        val chunk = "$base/_next/static/chunks/app-1a2b.js"
        assertEquals("MISS-SAVED-IMMUTABLE", from(chunk))
        // Destroying and relaunching under the same app version keeps the disk cache, so the chunk
        // is a hit.
        controller.pause().stop().destroy()

        launch()
        assertEquals("HIT-DISK-IMMUTABLE", from(chunk))
        controller.pause().stop().destroy()

        // The host installs the app's next version.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 69
        // Counted before the launch under the raised versionCode, which clears the WebView cache
        // once and empties the disk cache.
        val clears = CacheWatchingWebView.clears.get()
        launch()
        assertEquals(clears + 1, CacheWatchingWebView.clears.get())
        assertEquals("MISS-SAVED-IMMUTABLE", from(chunk))
    }

    @Test
    fun theCacheDropsTheLeastRecentlyUsedFilesWhenOverItsLimit() {
        launch()
        // 26 MiB each: three files make 78 MiB, all four 104 MiB.
        val size = 26L * 1024 * 1024
        for (name in listOf("a", "b", "c", "d")) {
            // setLength sizes the file without writing its content, keeping setup quick.
            RandomAccessFile(File(www, "$name.mp3"), "rw").use { it.setLength(size) }
        }
        for (name in listOf("a", "b", "c")) assertEquals("MISS-SAVED-MUTABLE", from("$base/$name.mp3"))
        // One hour on, reading a.mp3 marks it as used later than b and c.
        later(Duration.ofHours(1))
        assertEquals("HIT-DISK-MUTABLE", from("$base/a.mp3"))
        assertEquals("MISS-SAVED-MUTABLE", from("$base/d.mp3")) // 104 MiB kept: over the 100 MB limit
        // Pruning is polled for rather than expected inside the request; 100 MiB is 104,857,600
        // bytes, and dropping one 26 MiB file brings the total to 78 MiB.
        waitFor("the pruning") { cacheDir.listFiles()!!.sumOf { it.length() } < 100L * 1024 * 1024 }

        assertEquals("HIT-DISK-MUTABLE", from("$base/a.mp3"))
        assertEquals("HIT-DISK-MUTABLE", from("$base/d.mp3"))
        // b, untouched since it was saved, was the file dropped; a was never fetched again, so its
        // count stays at one.
        assertEquals("MISS-SAVED-MUTABLE", from("$base/b.mp3"))
        assertEquals(1, backend.getRequestCount("/a.mp3"))
    }
}
