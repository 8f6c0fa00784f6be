package com.norvetro.app

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Shown when MainActivity fails to start: displays the stack trace passed in `extra_crash_info`
 * (or the last one MainActivity saved). A plain Activity with views built in code, so it does not
 * depend on the theme or layouts that may have caused the crash.
 */
class CrashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val trace = intent?.getStringExtra("extra_crash_info")
            ?: getSharedPreferences("norvetro_crash_prefs", Context.MODE_PRIVATE).getString("last_crash_trace", null)
            ?: "No crash details available."

        val padding = dp(16)
        val title = TextView(this).apply {
            text = "NorveTro stopped during start-up"
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            setTypeface(typeface, Typeface.BOLD)
        }
        val hint = TextView(this).apply {
            text = "Please close and reopen the app. The details below help us fix the problem."
            setTextColor(Color.DKGRAY)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setPadding(0, dp(8), 0, dp(12))
        }
        val traceView = TextView(this).apply {
            text = trace
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
        }

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(title)
            addView(hint)
            // Trace lines are long: they scroll sideways instead of wrapping.
            addView(HorizontalScrollView(this@CrashActivity).apply { addView(traceView) })
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.WHITE)
            fitsSystemWindows = true
            addView(content)
        })
    }

    private fun dp(value: Int): Int = Math.round(value * resources.displayMetrics.density)
}
