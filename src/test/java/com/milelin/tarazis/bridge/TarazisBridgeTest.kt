/*
 * Robolectric tests of TarazisBridge, taken from the activity's WebView just as the page reaches
 * it. Two fake content providers replace phone data. SmsStore serves SMS rows and follows only the
 * address filter and newest-first sort that the bridge uses. MediaStoreFake records each insert
 * and routes every opened Uri to one temp file. The tests check what the bridge returns or leaves
 * behind: JSON strings, stored settings, toasts, vibration patterns, notifications, HTTP replies
 * and the saved download. A local HttpServer stands in for the remote end of postJson.
 */
package com.milelin.tarazis.bridge

import android.Manifest
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.Vibrator
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.WebView
import com.milelin.tarazis.MainActivity
import com.milelin.tarazis.notification.NotificationHelper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The phone's SMS store: columns _id, address, body, date; honours `address = ?` and `date DESC`. */
class SmsStore : ContentProvider() {
    /**
     * Each row is (address, body, date); tests fill it after the provider is set up.
     */
    val rows = mutableListOf<Triple<String, String, Long>>()
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        // Any other selection returns every row; with the address selection, selectionArgs must be
        // non-null or the non-null assertion throws.
        var found = rows.filter { selection != "address = ?" || it.first == selectionArgs!![0] }
        // Any other sort order keeps insertion order.
        if (sortOrder == "date DESC") found = found.sortedByDescending { it.third }
        return MatrixCursor(arrayOf("_id", "address", "body", "date")).apply {
            // _id is the row's index in this result, so it is not stable across queries.
            found.forEachIndexed { i, (address, body, date) -> addRow(arrayOf<Any>(i, address, body, date)) }
        }
    }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

/** MediaStore: each insert is kept, and its Uri opens one file. */
class MediaStoreFake : ContentProvider() {
    val inserted = mutableListOf<ContentValues>()
    /**
     * The one temp file shared by all inserts; openFile ignores the Uri and always opens it.
     */
    val file: File = File.createTempFile("download", ".bin")
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        inserted += values!!
        // The first insert returns the given Uri with "/1" appended, the second with "/2", and so
        // on.
        return Uri.withAppendedPath(uri, inserted.size.toString())
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null
    override fun getType(uri: Uri) = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class TarazisBridgeTest {
    /**
     * JUnit creates a new instance per test, so each test gets a fresh activity and bridge.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    // The bridge as the page sees it
    private val bridge = shadowOf(webView).getJavascriptInterface("TarazisBridge") as TarazisBridge

    /**
     * Only READ_SMS is granted; the SMS reading calls below succeed with that alone.
     */
    private fun grantReadSms() = shadowOf(activity.application).grantPermissions(Manifest.permission.READ_SMS)

    @Test
    fun pageLearnsItsHost() {
        assertTrue(bridge.isAndroidApp())
        assertEquals("1.0.0", bridge.getAppVersion())
    }

    @Test
    fun showToastShowsItsText() {
        bridge.showToast("ذخیره شد")
        assertEquals("ذخیره شد", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun eachHapticHasItsPattern() {
        val vibrator = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        bridge.triggerHaptic("click")
        // A click is a single 12 ms vibration. Unknown types fall back to a single 15 ms one, as
        // the last case shows.
        assertEquals(12, vibrator.milliseconds)
        bridge.triggerHaptic("success")
        // Pattern arrays begin with a zero delay before the first vibration.
        assertArrayEquals(longArrayOf(0, 15, 60, 25), vibrator.pattern)
        bridge.triggerHaptic("warning")
        assertArrayEquals(longArrayOf(0, 30, 40, 30), vibrator.pattern)
        bridge.triggerHaptic("other")
        assertEquals(15, vibrator.milliseconds)
    }

    @Test
    fun postNotificationRemindsOfALoan() {
        bridge.postNotification("وام مسکن", "1,000,000")
        // single asserts that one postNotification call posts exactly one notification.
        val notification = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals(NotificationHelper.CHANNEL_LOANS_ID, notification.channelId)
        assertTrue(shadowOf(notification).contentText.contains("وام مسکن"))
        assertEquals("VIEW_LOANS", shadowOf(notification.contentIntent).savedIntent.getStringExtra("EXTRA_ACTION"))
    }

    @Test
    fun conversationsAreOneThreadPerSenderBanksFirst() {
        val sms = Robolectric.setupContentProvider(SmsStore::class.java, "sms")
        sms.rows += listOf(
            Triple("+989121234567", "سلام", 500L), Triple("+989121234567", "خوبی", 100L),
            Triple("mellat", "ok", 300L),
            Triple("0935", "سلام", 900L), Triple("0935", "واریز 5000", 200L),
            Triple("0936", "سلام", 800L)
        )
        // Without READ_SMS the bridge answers with an error object instead of throwing.
        assertEquals("PERMISSION_DENIED", JSONObject(bridge.getSmsConversations()).getString("error"))

        grantReadSms()
        // The saved 0-form address also matches the stored +98 form, so that thread takes the
        // saved name.
        assertTrue(bridge.saveTrackedSendersMap("""[{"address":"09121234567","bankName":"بانک من"}]"""))
        val threads = JSONObject(bridge.getSmsConversations()).getJSONArray("threads")
        val seen = (0 until threads.length()).map { threads.getJSONObject(it) }
            .map { listOf(it.getString("address"), it.getInt("count"), it.getBoolean("isBank"), it.getString("bankName")) }
        // Threads group by address, with count as the number of messages. Banks come first,
        // ordered by newest date: 0935 at 900 is a bank through its deposit message, then +98… at
        // 500 and mellat at 300. Non-bank 0936 comes last even though its date of 800 is newer.
        assertEquals(listOf(
            listOf("0935", 2, true, "0935"),
            listOf("+989121234567", 2, true, "بانک من"),
            listOf("mellat", 1, true, "بانک ملت"),
            listOf("0936", 1, false, "0936")
        ), seen)
    }

    @Test
    fun recentMessagesAreNewestFirstWithinTheLimit() {
        val sms = Robolectric.setupContentProvider(SmsStore::class.java, "sms")
        // 25 messages from "bank" dated 1 to 25, plus one from another sender, which the address
        // filter must drop.
        sms.rows += (1..25L).map { Triple("bank", "پیام $it", it) } + Triple("other", "x", 99L)
        grantReadSms()
        fun dates(limit: Int) = JSONObject(bridge.getRecentMessagesFromSender("bank", limit)).getJSONArray("messages")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it).getLong("date") } }
        assertEquals(listOf(25L, 24L, 23L), dates(3))
        // A limit of 0 yields the newest 20, dates 25 down to 6.
        assertEquals((25L downTo 6L).toList(), dates(0))
        // A limit of 51 also yields 20, the same as 0.
        assertEquals(20, dates(51).size)
    }

    @Test
    fun trackedSendersRoundTrip() {
        // Nothing is stored yet, so the getter returns an empty JSON array.
        assertEquals("[]", bridge.getTrackedSenders())
        assertTrue(bridge.saveTrackedSenders("""["9999"]"""))
        assertEquals("""["9999"]""", bridge.getTrackedSenders())
        val map = """[{"address":"9999","bankName":"بانک من"}]"""
        assertTrue(bridge.saveTrackedSendersMap(map))
        // The map is returned exactly as saved.
        assertEquals(map, bridge.getTrackedSendersMap())
    }

    @Test
    fun postJsonReturnsTheReplyOrAnError() {
        // Port 0 lets the system choose a free port, read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val request = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val ok = exchange.requestURI.path == "/ok"
            // The ok path wraps the raw request body in an echo object; any other path answers
            // 400.
            val reply = if (ok) """{"echo":$request}""" else """{"error":"bad"}"""
            exchange.sendResponseHeaders(if (ok) 200 else 400, reply.toByteArray().size.toLong())
            exchange.responseBody.use { it.write(reply.toByteArray()) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            assertEquals("""{"echo":{"a":1}}""", bridge.postJson("$base/ok", """{"a":1}"""))
            // A 400 reply's body is still returned as it is.
            assertEquals("""{"error":"bad"}""", bridge.postJson("$base/fail", "{}"))
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
        // With the server stopped the connection fails, and postJson returns a JSON object with
        // success false.
        assertFalse(JSONObject(bridge.postJson("$base/ok", "{}")).getBoolean("success"))
    }

    @Test
    fun downloadFileSavesToDownloads() {
        // The "media" authority routes MediaStore inserts to the fake.
        val media = Robolectric.setupContentProvider(MediaStoreFake::class.java, "media")
        assertTrue(bridge.downloadFile("report.csv", "YSxi", "text/csv"))
        // The Base64 argument is decoded before it is written, so the file holds the plain text.
        assertEquals("a,b", media.file.readText())
        val values = media.inserted.single()
        assertEquals("report.csv", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // The file goes to the Download folder under MediaStore's relative path.
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("فایل در پوشه دانلودها ذخیره شد: report.csv", ShadowToast.getTextOfLatestToast())

        // Input that is not Base64 returns false and shows an error toast instead of throwing.
        assertFalse(bridge.downloadFile("bad.csv", "not base64!", "text/csv"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("خطا در ذخیره فایل"))
    }
}
