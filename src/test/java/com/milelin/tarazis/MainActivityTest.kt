/*
 * Robolectric tests that start MainActivity and inspect its WebView through shadows: the
 * registered bridge, the last loaded URL, the system bar colours and the requested permissions. A
 * notification tap is imitated by posting a notification with NotificationHelper. The saved intent
 * of that notification's content PendingIntent is then used either to launch the activity or to
 * hand it to the running activity through onNewIntent. The bridge is called directly, as the page
 * would call it.
 */
package com.milelin.tarazis

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import androidx.core.view.WindowCompat
import com.milelin.tarazis.bridge.TarazisBridge
import com.milelin.tarazis.notification.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * onCreate passes the WebView to setContentView, so it is the only child of the content frame.
     */
    private fun webView(activity: MainActivity) = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * single fails unless exactly one posted notification is on the channel, so each channel may
     * be posted to only once per test.
     */
    private fun tappedNotificationIntent(channel: String) =
        shadowOf(shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .allNotifications.single { it.channelId == channel }.contentIntent).savedIntent

    @Test
    fun startLoadsThePageWithTheBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = webView(activity)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("TarazisBridge") is TarazisBridge)
        // A launch with no extras gives the bare asset URL with no query string.
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun notificationTapHandsItsExtrasToThePage() {
        NotificationHelper.showSmsNotification(context, "بانک ملت", "۲۵۰٬۰۰۰", "1234", "raw & text")
        // setup runs the lifecycle up to resume, so onCreate loads the page from the tap intent.
        val activity = Robolectric.buildActivity(MainActivity::class.java, tappedNotificationIntent(NotificationHelper.CHANNEL_SMS_ID)).setup()
        var url = Uri.parse(shadowOf(webView(activity.get())).lastLoadedUrl)
        assertEquals("REVIEW_SMS", url.getQueryParameter("action"))
        assertEquals("بانک ملت", url.getQueryParameter("bank"))
        assertEquals("۲۵۰٬۰۰۰", url.getQueryParameter("amount"))
        assertEquals("1234", url.getQueryParameter("card"))
        // The ampersand survives because appendQueryParameter encodes it rather than letting it
        // split the parameter.
        assertEquals("raw & text", url.getQueryParameter("sms"))

        // The loan reminder reaches the running activity
        NotificationHelper.showLoanReminderNotification(context, "وام", 0, "100")
        // newIntent goes through onNewIntent, which reloads the page with the new extras.
        activity.newIntent(tappedNotificationIntent(NotificationHelper.CHANNEL_LOANS_ID))
        url = Uri.parse(shadowOf(webView(activity.get())).lastLoadedUrl)
        assertEquals("VIEW_LOANS", url.getQueryParameter("action"))
        // The loan intent has no bank extra, so no bank parameter is appended and the lookup gives
        // null.
        assertEquals(null, url.getQueryParameter("bank"))
    }

    @Test
    fun setDarkModeFollowsThePage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = shadowOf(webView(activity)).getJavascriptInterface("TarazisBridge") as TarazisBridge
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // The test thread is the main looper thread, so the runOnUiThread block runs at once and
        // the assertions that follow see its result.
        bridge.setDarkMode(true)
        assertEquals(android.graphics.Color.BLACK, activity.window.statusBarColor)
        assertFalse(controller.isAppearanceLightStatusBars)
        assertFalse(controller.isAppearanceLightNavigationBars)
        bridge.setDarkMode(false)
        // Both bars always get the same colour, so checking one of them per direction is enough.
        assertEquals(android.graphics.Color.WHITE, activity.window.navigationBarColor)
        assertTrue(controller.isAppearanceLightStatusBars)
        assertTrue(controller.isAppearanceLightNavigationBars)
    }

    @Test
    fun smsPermissionIsRequestedAndNeedsBoth() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = shadowOf(webView(activity)).getJavascriptInterface("TarazisBridge") as TarazisBridge
        bridge.requestSmsPermission()
        // The expected list includes POST_NOTIFICATIONS, which is added only when the SDK level is
        // TIRAMISU or higher.
        assertEquals(
            listOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
        assertFalse(bridge.hasSmsPermission())
        shadowOf(context).grantPermissions(Manifest.permission.READ_SMS)
        // READ_SMS alone is not enough, so hasSmsPermission must need RECEIVE_SMS as well.
        assertFalse(bridge.hasSmsPermission())
        shadowOf(context).grantPermissions(Manifest.permission.RECEIVE_SMS)
        assertTrue(bridge.hasSmsPermission())
    }
}
