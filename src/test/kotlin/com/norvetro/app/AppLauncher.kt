/*
 * Runs one JUnit test, start(), through JUnitCore from main, so the app can be started as a
 * program rather than only under a test runner. start() calls the AppHost steps in a fixed order
 * (backend, stored URL, online network, launch), then alternates advancing the main looper clock
 * with printing which views are shown and saving a picture of the window, once before and once
 * after the page load is simulated. main first picks Robolectric's native graphics mode when a
 * matching library is on the classpath, then maps the JUnit result to the process exit code.
 */
package com.norvetro.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess

/**
 * Starts the app in its host, Robolectric: the backend stand-in on a free port, `custom_app_url`
 * pointed at it, the real MainActivity built, the main looper run past the splash. Prints what the
 * activity did and writes the window to target/app-window.png. Run: mvn -B test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AppLauncher {
    @Test
    fun start() {
        // The backend is started first so its port-bound baseUrl exists; the finally block stops
        // it even when a later step throws.
        val backend = AppHost.startBackend()
        try {
            val context = RuntimeEnvironment.getApplication()
            // Both are set before launch() so they are already in place when the activity is
            // built.
            AppHost.pointAppAt(context, backend.baseUrl)
            AppHost.setOnline(context, true)
            val activity = AppHost.launch().get()
            val webView = activity.binding.webView
            println("Backend stand-in: ${backend.baseUrl}")
            println("Loaded URL: ${shadowOf(webView).lastLoadedUrl}")
            // Advances the main looper's clock by 1.5 s; the report that follows is labelled as
            // taken during the splash.
            AppHost.idle(1500)
            report(activity, "during the splash")
            writePicture(activity, File("target/app-splash.png"))
            // The shadow WebView never loads anything itself, so the page-started and
            // page-finished callbacks must be played here before the app can react to a finished
            // page.
            AppHost.finishPageLoad(activity)
            AppHost.idle(4000)
            report(activity, "after the page finished")
            println("JavaScript evaluated (${RecordingWebView.scripts.size}):")
            // Collapses each whitespace run to one space and keeps 160 characters, so every script
            // prints on a single line.
            RecordingWebView.scripts.forEach { println("  " + it.replace(Regex("\\s+"), " ").take(160)) }
            writePicture(activity, File("target/app-window.png"))
        } finally {
            backend.stop()
        }
    }

    private fun report(activity: MainActivity, moment: String) {
        val b = activity.binding
        println("Showing $moment: splash ${visibility(b.layoutSplashOverlay.root)}, page (WebView) ${visibility(b.webView)}, " +
            "offline view ${visibility(b.layoutOffline)}")
    }

    /**
     * isShown is true only when the view and all its ancestors are visible and it is attached to a
     * window.
     */
    private fun visibility(view: View) = if (view.isShown) "yes" else "no"

    private fun writePicture(activity: MainActivity, png: File) {
        val root = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from failing when the decor view has not been laid
        // out and reports 0x0.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window picture: ${png.absolutePath} (${root.width}x${root.height})")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Real pixels need Robolectric's native graphics, where its runtime has this machine's library.
            val arch = System.getProperty("os.arch").let { if (it == "amd64") "x86_64" else it }
            // The JVM reports x86_64 Linux as "amd64", so it is renamed to match the directory,
            // e.g. native/linux/x86_64/.
            if (AppLauncher::class.java.classLoader.getResource("native/linux/$arch/") != null) {
                System.setProperty("robolectric.graphicsMode", "NATIVE")
            }
            // The exit code is 0 only when the test passed, so a failed start is visible to
            // whatever ran the program.
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
