/*
 * Shows the bundled web page in a WebView with JavaScript and DOM storage on, and exposes a
 * TarazisBridge object to the page under the name "TarazisBridge". The string extras of the intent
 * that opened the activity become query parameters of the page URL. onNewIntent reloads the page
 * with the newer intent's extras. The bridge is given a callback that requests SMS permissions
 * and, from Android 13, the notification permission. The bridge calls updateSystemBarsForTheme to
 * recolour the status and navigation bars.
 */
package com.milelin.tarazis

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.core.view.WindowCompat
import com.milelin.tarazis.bridge.TarazisBridge

/**
 * Hosts the web frontend in a WebView and registers the native bridge on it.
 */
class MainActivity : Activity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // The lambda runs when the page asks the bridge for SMS permission.
        webView.addJavascriptInterface(TarazisBridge(this) {
            // Both notifications need POST_NOTIFICATIONS from Android 13 on
            val permissions = mutableListOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }
            // requestPermissions is moved onto the UI thread, with request code 1.
            runOnUiThread { requestPermissions(permissions.toTypedArray(), 1) }
        }, "TarazisBridge")
        setContentView(webView)
        loadPage(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes getIntent return the newest one rather than the launch
        // intent.
        setIntent(intent)
        loadPage(intent)
    }

    // A notification's extras reach the page as query parameters
    private fun loadPage(intent: Intent) {
        val url = Uri.parse("file:///android_asset/index.html").buildUpon()
        val params = listOf("EXTRA_ACTION" to "action", "EXTRA_BANK" to "bank", "EXTRA_AMOUNT" to "amount", "EXTRA_CARD" to "card", "EXTRA_RAW_SMS" to "sms")
        for ((extra, param) in params) {
            // Missing extras add no parameter. For example, an intent that carries only
            // EXTRA_ACTION loads index.html?action=… with nothing else.
            intent.getStringExtra(extra)?.let { url.appendQueryParameter(param, it) }
        }
        webView.loadUrl(url.build().toString())
    }

    // Bridge calls arrive on a background thread
    fun updateSystemBarsForTheme(isDark: Boolean) {
        runOnUiThread {
            val barColor = if (isDark) Color.BLACK else Color.WHITE
            window.statusBarColor = barColor
            window.navigationBarColor = barColor
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            // Light appearance means dark icons, so with isDark false the bars are white with dark
            // icons.
            controller.isAppearanceLightStatusBars = !isDark
            controller.isAppearanceLightNavigationBars = !isDark
        }
    }
}
