/*
 * Exposes native Android features to JavaScript running in a WebView: theme and toast feedback,
 * haptics, notifications, SMS permission checks and SMS reading, string storage in shared
 * preferences, a JSON POST helper and saving files to Downloads. Reading SMS takes two steps:
 * getSmsConversations groups recent messages by sender and flags likely bank senders, then
 * getRecentMessagesFromSender fetches one sender's messages. The sender-to-bank map written by
 * saveTrackedSendersMap is read back by getSmsConversations and overrides keyword detection, so
 * both rely on the same preferences file and key. Most methods report failure as JSON with a
 * success flag or a false result instead of throwing into the page.
 */
package com.milelin.tarazis.bridge

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.milelin.tarazis.MainActivity
import com.milelin.tarazis.notification.NotificationHelper
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript bridge exposing native capabilities to the web frontend.
 */
class TarazisBridge(
    private val context: Context,
    private val onPermissionRequested: () -> Unit
) {

    /**
     * Always returns true, so the page can tell that these native methods are available.
     */
    @JavascriptInterface
    fun isAndroidApp(): Boolean {
        return true
    }

    @JavascriptInterface
    fun getAppVersion(): String {
        // The version is a fixed string and is not read from the installed package.
        return "1.0.0"
    }

    @JavascriptInterface
    fun setDarkMode(isDark: Boolean) {
        // Only a MainActivity context can restyle the system bars; with any other context the call
        // does nothing.
        if (context is MainActivity) {
            context.updateSystemBarsForTheme(isDark)
        }
    }

    @JavascriptInterface
    fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun triggerHaptic(type: String) {
        // The safe cast returns early without vibrating when the service is missing or is not a
        // Vibrator.
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        // Any unrecognised type, including an empty string, falls through to a 15 ms single pulse.
        when (type) {
            "click" -> {
                vibrator.vibrate(VibrationEffect.createOneShot(12, VibrationEffect.DEFAULT_AMPLITUDE))
            }
            "success" -> {
                // Timings alternate off and on in milliseconds: no delay, 15 ms buzz, 60 ms pause,
                // 25 ms buzz; repeat index -1 plays the pattern once.
                val pattern = longArrayOf(0, 15, 60, 25)
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
            }
            "warning" -> {
                // Same layout as success: two 30 ms buzzes with a 40 ms pause between them.
                val pattern = longArrayOf(0, 30, 40, 30)
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
            }
            else -> {
                vibrator.vibrate(VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        }
    }

    @JavascriptInterface
    fun postNotification(title: String, message: String) {
        // Reuses the loan reminder notification path and always passes 0 as its third argument.
        NotificationHelper.showLoanReminderNotification(
            context,
            title,
            0,
            message
        )
    }

    @JavascriptInterface
    fun requestSmsPermission() {
        // Only invokes the constructor callback and returns nothing, so the page learns the
        // outcome by calling hasSmsPermission afterwards.
        onPermissionRequested()
    }

    @JavascriptInterface
    fun hasSmsPermission(): Boolean {
        val receive = ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
        val read = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
        // Both RECEIVE_SMS and READ_SMS must be granted; holding only one yields false.
        return receive && read
    }

    @JavascriptInterface
    fun getSmsConversations(): String {
        // Only READ_SMS is checked here; the denial JSON keeps the same shape as a success, with
        // an empty threads array.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            return """{"success":false,"error":"PERMISSION_DENIED","threads":[]}"""
        }

        try {
            // Rows come back newest first, which later steps rely on for snippets and dates.
            val uri = Uri.parse("content://sms")
            val projection = arrayOf("_id", "address", "body", "date")
            val sortOrder = "date DESC"

            val cursor = context.contentResolver.query(uri, projection, null, null, sortOrder)
            // Using LinkedHashMap to preserve unique contacts order
            val uniqueSendersMap = LinkedHashMap<String, JSONObject>()

            // Load saved sender-to-bank mappings from shared preferences
            val prefs = context.getSharedPreferences("tarazban_sms_prefs", Context.MODE_PRIVATE)
            // The stored value is expected to be a JSON array of objects with address and
            // bankName; a missing key yields an empty array.
            val savedBanksJson = prefs.getString("tracked_senders_map", "[]") ?: "[]"
            val savedBanksMap = mutableMapOf<String, String>()
            // Malformed JSON stops parsing silently, keeping entries already added before the
            // failing one.
            try {
                val arr = JSONArray(savedBanksJson)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val address = obj.optString("address", "").trim()
                    val bankName = obj.optString("bankName", "").trim()
                    if (address.isNotEmpty() && bankName.isNotEmpty()) {
                        // Each saved entry is indexed twice, lowercased and normalised, so either
                        // form of an incoming address matches; "+989121234567" is stored under
                        // itself and under "09121234567".
                        savedBanksMap[address.lowercase()] = bankName
                        val cleanedAddr = address
                            .replace("+98", "0")
                            .replace("+", "")
                            .lowercase()
                        savedBanksMap[cleanedAddr] = bankName
                    }
                }
            } catch (_: Exception) {}

            // A null cursor skips the scan, and the method still reports success with an empty
            // thread list.
            cursor?.use { cursor ->
                val addressIndex = cursor.getColumnIndex("address")
                val bodyIndex = cursor.getColumnIndex("body")
                val dateIndex = cursor.getColumnIndex("date")

                var count = 0
                // The cap counts scanned rows, not senders; rows skipped for a null or blank
                // address still count toward the 500.
                val maxCheck = 500 // Scan recent 500 messages to discover unique senders

                while (cursor.moveToNext() && count < maxCheck) {
                    count++
                    val address = cursor.getString(addressIndex) ?: continue
                    val body = cursor.getString(bodyIndex) ?: ""
                    val date = cursor.getLong(dateIndex)

                    val rawAddress = address.trim()
                    if (rawAddress.isEmpty()) continue

                    // Normalisation swaps the "+98" prefix for "0", drops other plus signs and
                    // lowercases, matching how saved addresses were normalised.
                    val cleanedAddress = rawAddress
                        .replace("+98", "0")
                        .replace("+", "")
                        .lowercase()

                    val lowerAddress = rawAddress.lowercase()
                    
                    // The lowercased raw form is tried first, then the normalised one; a saved
                    // mapping always wins over keyword detection.
                    val savedBankName = savedBanksMap[lowerAddress] ?: savedBanksMap[cleanedAddress]
                    
                    // A saved mapping marks the sender as a bank even when no keyword matches.
                    val isBank = savedBankName != null || isPotentialBankSms(rawAddress, body)
                    val bankName = savedBankName ?: detectBankName(rawAddress, body)

                    // Threads are keyed by the trimmed raw address, so "+98912…" and "0912…" form
                    // separate threads even when both map to the same saved bank.
                    if (!uniqueSendersMap.containsKey(rawAddress)) {
                        val threadObj = JSONObject().apply {
                            put("address", rawAddress)
                            // Because rows arrive newest first, the first row seen sets the
                            // snippet and date, giving the latest message: 120 characters with
                            // newlines flattened to spaces.
                            put("snippet", body.take(120).replace("\n", " "))
                            put("date", date)
                            put("count", 1)
                            put("isBank", isBank)
                            put("bankName", bankName)
                        }
                        uniqueSendersMap[rawAddress] = threadObj
                    } else {
                        val existingThread = uniqueSendersMap[rawAddress]!!
                        existingThread.put("count", existingThread.getInt("count") + 1)
                        // Older messages can only promote a thread to bank, never demote it, and
                        // bankName is replaced only at that promotion; a non-bank latest message
                        // followed by an older message with transaction terms yields isBank true
                        // and the older message's bank name.
                        if (!existingThread.getBoolean("isBank") && isBank) {
                            existingThread.put("isBank", true)
                            existingThread.put("bankName", bankName)
                        }
                    }
                }
            }

            val resultArray = JSONArray()
            // Bank threads come first, then newest date within each group; this replaces the map's
            // insertion order.
            val sortedThreads = uniqueSendersMap.values.sortedWith(compareByDescending<JSONObject> { it.getBoolean("isBank") }.thenByDescending { it.getLong("date") })
            for (thread in sortedThreads) {
                resultArray.put(thread)
            }

            return JSONObject().apply {
                put("success", true)
                put("threads", resultArray)
            }.toString()

        } catch (e: Exception) {
            // Any exception during the query or scan yields success false with the exception text
            // or a generic fallback, and empty threads.
            return JSONObject().apply {
                put("success", false)
                put("error", e.localizedMessage ?: "Query Failed")
                put("threads", JSONArray())
            }.toString()
        }
    }

    @JavascriptInterface
    fun getRecentMessagesFromSender(senderAddress: String, limit: Int): String {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            return """{"success":false,"error":"PERMISSION_DENIED","messages":[]}"""
        }

        try {
            val uri = Uri.parse("content://sms")
            val projection = arrayOf("_id", "address", "body", "date")
            // The match is exact on the address column with a bound argument, so the caller must
            // pass the address exactly as stored, such as a thread address from
            // getSmsConversations.
            val selection = "address = ?"
            val selectionArgs = arrayOf(senderAddress)
            val sortOrder = "date DESC"

            val cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)
            val resultArray = JSONArray()

            // Limits outside 1 to 50, including zero and negatives, fall back to 20; a request for
            // 100 returns at most 20 messages.
            val validLimit = if (limit in 1..50) limit else 20

            cursor?.use { cursor ->
                val bodyIndex = cursor.getColumnIndex("body")
                val dateIndex = cursor.getColumnIndex("date")

                var count = 0
                while (cursor.moveToNext() && count < validLimit) {
                    count++
                    val body = cursor.getString(bodyIndex) ?: ""
                    val date = cursor.getLong(dateIndex)

                    val item = JSONObject().apply {
                        put("body", body)
                        put("date", date)
                        // The address echoes the argument rather than being read from the row.
                        put("address", senderAddress)
                    }
                    resultArray.put(item)
                }
            }

            return JSONObject().apply {
                put("success", true)
                put("messages", resultArray)
            }.toString()

        } catch (e: Exception) {
            return JSONObject().apply {
                put("success", false)
                put("error", e.localizedMessage ?: "Query Failed")
                put("messages", JSONArray())
            }.toString()
        }
    }

    @JavascriptInterface
    fun saveTrackedSenders(sendersJson: String): Boolean {
        // True means the edit was queued, since apply writes asynchronously; the string is stored
        // as given without any JSON validation.
        return try {
            val prefs = context.getSharedPreferences("tarazban_sms_prefs", Context.MODE_PRIVATE)
            prefs.edit().putString("tracked_senders", sendersJson).apply()
            true
        } catch (e: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun getTrackedSenders(): String {
        val prefs = context.getSharedPreferences("tarazban_sms_prefs", Context.MODE_PRIVATE)
        // Returns "[]" when nothing has been saved yet.
        return prefs.getString("tracked_senders", "[]") ?: "[]"
    }

    @JavascriptInterface
    fun saveTrackedSendersMap(mapJson: String): Boolean {
        return try {
            val prefs = context.getSharedPreferences("tarazban_sms_prefs", Context.MODE_PRIVATE)
            // getSmsConversations parses this value, using only array entries that have non-blank
            // address and bankName.
            prefs.edit().putString("tracked_senders_map", mapJson).apply()
            true
        } catch (e: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun getTrackedSendersMap(): String {
        val prefs = context.getSharedPreferences("tarazban_sms_prefs", Context.MODE_PRIVATE)
        return prefs.getString("tracked_senders_map", "[]") ?: "[]"
    }

    /**
     * Bank SMS identification based on sender and content keywords.
     */
    private fun isPotentialBankSms(address: String, body: String): Boolean {
        // A substring hit in the lowercased address returns true at once, before the body is
        // examined.
        val cleanAddress = address.lowercase()
        if (cleanAddress.contains("blu") || cleanAddress.contains("bank") || 
            cleanAddress.contains("mellat") || cleanAddress.contains("melli") ||
            cleanAddress.contains("saman") || cleanAddress.contains("bsi") ||
            cleanAddress.contains("bpi") || cleanAddress.contains("pasargad") ||
            cleanAddress.contains("parsian") || cleanAddress.contains("resalat") ||
            cleanAddress.contains("tejarat") || cleanAddress.contains("shahr") ||
            cleanAddress.contains("ayandeh")
        ) {
            return true
        }

        // Lowercasing affects only Latin text such as "pos"; Persian keywords match as written,
        // and any single term is enough.
        val cleanBody = body.lowercase()
        val hasBankTerms = cleanBody.contains("مبلغ") || 
                           cleanBody.contains("برداشت") || 
                           cleanBody.contains("واریز") || 
                           cleanBody.contains("مانده") ||
                           cleanBody.contains("بانک") ||
                           cleanBody.contains("777.") ||
                           cleanBody.contains("پاسارگاد") ||
                           cleanBody.contains("کارت به کارت") ||
                           cleanBody.contains("پایا") ||
                           cleanBody.contains("ساتنا") ||
                           cleanBody.contains("pos")

        return hasBankTerms
    }

    /**
     * Extracts bank name for structured categorization.
     */
    private fun detectBankName(address: String, body: String): String {
        // Address and body are joined with a space so a keyword in either matches; branches are
        // tested top to bottom, the first hit wins, and when none hits the raw address is returned
        // as the bank name.
        val combined = "$address $body"
        return when {
            combined.contains("777.") || combined.contains("بلو") || combined.contains("blu", ignoreCase = true) -> "بلوبانک سامان"
            combined.contains("پاسارگاد") || combined.contains("bpi", ignoreCase = true) || combined.contains("pasargad", ignoreCase = true) -> "بانک پاسارگاد"
            combined.contains("ملی") || combined.contains("بام") -> "بانک ملی ایران"
            combined.contains("ملت") || combined.contains("mellat", ignoreCase = true) -> "بانک ملت"
            // Because && binds tighter than ||, the plain Persian name in the third test counts
            // only when the longer word beginning with it is absent; the Latin and two-word forms
            // match unconditionally.
            combined.contains("بانک سامان") || combined.contains("saman", ignoreCase = true) || combined.contains("سامان") && !combined.contains("سامانه") -> "بانک سامان"
            combined.contains("صادرات") || combined.contains("bsi", ignoreCase = true) -> "بانک صادرات"
            combined.contains("رسالت") -> "بانک قرض\u200cالحسنه رسالت"
            combined.contains("تجارت") -> "بانک تجارت"
            combined.contains("پارسیان") -> "بانک پارسیان"
            combined.contains("سپه") -> "بانک سپه"
            combined.contains("رفاه") -> "بانک رفاه کارگران"
            combined.contains("کشاورزی") -> "بانک کشاورزی"
            combined.contains("مهر ایران") || combined.contains("مهرایران") -> "بانک قرض\u200cالحسنه مهر ایران"
            combined.contains("آینده") -> "بانک آینده"
            combined.contains("شهر") -> "بانک شهر"
            combined.contains("سینا") -> "بانک سینا"
            combined.contains("مسکن") -> "بانک مسکن"
            combined.contains("اسنپ") -> "اسنپ\u200cپی (اقساطی)"
            else -> address
        }
    }

    /**
     * Native HTTP POST bridge.
     * Performs the POST request natively via HttpURLConnection
     * and returns the response string back to the Javascript frontend.
     */
    @JavascriptInterface
    fun postJson(targetUrl: String, jsonBody: String): String {
        // Declared outside the try so the finally block can disconnect even when a failure happens
        // after the connection opens.
        var connection: HttpURLConnection? = null
        return try {
            val url = URL(targetUrl)
            // A malformed URL or a non-HTTP scheme throws here, and the catch turns it into JSON
            // error output.
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.doInput = true
            // Connecting and reading each wait up to 15 seconds before a timeout exception ends up
            // in the catch.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "Tarazban-Android-Native/1.0.0")

            // Write Payload
            connection.outputStream.use { os ->
                val input = jsonBody.toByteArray(StandardCharsets.UTF_8)
                // The payload is encoded as UTF-8 to match the charset declared in the
                // Content-Type header.
                os.write(input, 0, input.size)
                os.flush()
            }

            // Read response
            val responseCode = connection.responseCode
            // Reading responseCode completes the request; 2xx responses are read from inputStream.
            val stream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                // Error responses use errorStream; when that is null, inputStream throws for an
                // error status and the catch returns the JSON error.
                connection.errorStream ?: connection.inputStream
            }

            // The response body is returned verbatim whatever the status, so the page sees server
            // text but never the status code itself.
            BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { br ->
                br.readText()
            }
        } catch (e: Exception) {
            // Built with JSONObject so quotes in the exception message are escaped
            JSONObject().apply {
                // Built with JSONObject so quotes in the exception message are escaped; the
                // message carries a Persian prefix for display.
                put("success", false)
                put("error", "خطا در برقراری ارتباط اینترنتی نیتیو: ${e.localizedMessage ?: "Network Exception"}")
            }.toString()
        } finally {
            // Runs after both success and failure, releasing the connection either way.
            connection?.disconnect()
        }
    }

    @JavascriptInterface
    fun downloadFile(fileName: String, contentBase64: String, mimeType: String): Boolean {
        return try {
            // Invalid Base64 throws here and goes to the catch, which shows an error toast and
            // returns false.
            val bytes = Base64.decode(contentBase64, Base64.DEFAULT)

            // Below Android 10 the file is written straight into the public Downloads directory;
            // newer versions go through MediaStore.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val file = File(downloadsDir, fileName)
                val baseDir = downloadsDir.canonicalFile
                // The canonical parent must be exactly the Downloads directory, so "../x.pdf" or
                // "sub/x.pdf" is rejected and ends in the error toast and false.
                if (file.canonicalFile.parentFile != baseDir) {
                    throw IllegalArgumentException("Invalid file name: $fileName")
                }
                // An existing file with the same name is overwritten.
                file.writeBytes(bytes)
                if (context is MainActivity) {
                    // Toasts are posted to the UI thread and appear only when the context is a
                    // MainActivity.
                    context.runOnUiThread {
                        Toast.makeText(context, "فایل در پوشه دانلودها ذخیره شد: $fileName", Toast.LENGTH_LONG).show()
                    }
                }
                true
            } else {
                // Android 10+: insert into MediaStore Downloads
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                // A null insert result returns false without showing any toast.
                val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                if (uri != null) {
                    context.contentResolver.openOutputStream(uri)?.use { outStream ->
                        outStream.write(bytes)
                        outStream.flush()
                    }
                    if (context is MainActivity) {
                        context.runOnUiThread {
                            Toast.makeText(context, "فایل در پوشه دانلودها ذخیره شد: $fileName", Toast.LENGTH_LONG).show()
                        }
                    }
                    true
                } else {
                    false
                }
            }
        } catch (ex: Exception) {
            // The error toast appears only for a MainActivity context, but false is returned
            // either way.
            if (context is MainActivity) {
                context.runOnUiThread {
                    Toast.makeText(context, "خطا در ذخیره فایل: ${ex.localizedMessage}", Toast.LENGTH_LONG).show()
                }
            }
            false
        }
    }
}
