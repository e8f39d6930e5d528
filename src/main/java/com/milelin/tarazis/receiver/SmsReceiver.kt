/*
 * Turns incoming SMS broadcasts into bank-transaction notifications. onReceive joins the message
 * parts and passes the text and the sender to parseAndNotify. That method checks the sender
 * against two lists kept in shared preferences and drops any message that is neither from a
 * tracked sender nor contains a banking keyword. It then pulls out an amount, a card or account
 * label and a bank name. The amount is divided by ten in some cases and formatted for the fa-IR
 * locale, and NotificationHelper shows it together with the unmodified message text.
 */
package com.milelin.tarazis.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.milelin.tarazis.notification.NotificationHelper
import java.text.NumberFormat
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONArray

class SmsReceiver : BroadcastReceiver() {
    /**
     * Only the SMS-received action is handled; any other intent is ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Telephony.Sms.Intents.SMS_RECEIVED_ACTION) {
            // Each SmsMessage is one PDU. All PDUs of one intent are the parts of one message from
            // one sender, so their bodies are joined in order and parsed once.
            val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
            // Null part bodies are skipped, and if nothing is left the message is dropped by the
            // emptiness check below.
            val body = messages.mapNotNull { it.messageBody }.joinToString("")
            if (body.isNotEmpty()) {
                // The sender comes from the first part, and a missing address becomes an empty
                // string.
                val rawSender = messages[0].originatingAddress ?: ""
                parseAndNotify(context, body, rawSender)
            }
        }
    }

    /**
     * The digit-normalized copy is used for all parsing, while rawBody is passed to the
     * notification unchanged.
     */
    private fun parseAndNotify(context: Context, rawBody: String, sender: String = "") {
        // Normalize Persian digits to Latin digits
        val body = rawBody.replace('\u06f0', '0').replace('\u06f1', '1').replace('\u06f2', '2').replace('\u06f3', '3')
            .replace('\u06f4', '4').replace('\u06f5', '5').replace('\u06f6', '6').replace('\u06f7', '7')
            .replace('\u06f8', '8').replace('\u06f9', '9')

        // Load configured tracked senders
        val prefs = context.getSharedPreferences("tarazban_sms_prefs", Context.MODE_PRIVATE)
        // A missing key or a null value falls back to an empty array, so the loop below runs zero
        // times.
        val senderConfigsJson = prefs.getString("tracked_senders_map", "[]") ?: "[]"
        var matchedBankName: String? = null
        var isTrackedSender = false

        try {
            val jsonArray = JSONArray(senderConfigsJson)
            val senderTrimmed = sender.trim()
            // The +98 prefix becomes 0 and other plus signs are dropped, so "+989121234567" and
            // "09121234567" compare equal.
            val senderNoPlus = senderTrimmed.replace("+98", "0").replace("+", "")
            
            for (i in 0 until jsonArray.length()) {
                val json = jsonArray.getJSONObject(i)
                val addr = json.optString("address", "").trim()
                val name = json.optString("bankName", "").trim()
                val addrNoPlus = addr.replace("+98", "0").replace("+", "")
                
                if (addr.isNotEmpty()) {
                    // There are four tests: an exact match ignoring case, equal normalized numbers
                    // when those are non-empty, or either string containing the other. The first
                    // matching entry wins, and an entry with a blank bankName still marks the
                    // sender as tracked but leaves the name to keyword detection.
                    if (senderTrimmed.equals(addr, ignoreCase = true) ||
                        (senderNoPlus.isNotEmpty() && senderNoPlus == addrNoPlus) ||
                        senderTrimmed.contains(addr, ignoreCase = true) ||
                        addr.contains(senderTrimmed, ignoreCase = true)) {
                        isTrackedSender = true
                        matchedBankName = if (name.isNotEmpty()) name else null
                        break
                    }
                }
            }
        } catch (e: Exception) {
            // Any parse failure, such as malformed JSON or a non-object element, counts as no
            // match, so the plain list below is still tried.
            isTrackedSender = false
            matchedBankName = null
        }

        // Fall back to the plain list of tracked senders if not found in the map
        if (!isTrackedSender) {
            // Entries in this list are plain strings. A match here marks the sender as tracked but
            // never supplies a bank name.
            val trackedSendersJson = prefs.getString("tracked_senders", "[]") ?: "[]"
            try {
                val jsonArray = JSONArray(trackedSendersJson)
                for (i in 0 until jsonArray.length()) {
                    val trackedSender = jsonArray.getString(i).trim()
                    if (trackedSender.isNotEmpty()) {
                        // Unlike the map loop, this compares against the untrimmed sender.
                        if (sender.contains(trackedSender, ignoreCase = true) || trackedSender.contains(sender, ignoreCase = true)) {
                            isTrackedSender = true
                            break
                        }
                    }
                }
            } catch (e: Exception) {
                // Ignore
            }
        }

        // Filter to avoid processing general text messages.
        // Process if it's from a tracked sender OR if it contains strict banking keywords!
        val bankingKeywords = listOf("مبلغ", "برداشت", "واریز", "خرید", "انتقال", "مانده", "موجودی", "777.", "پاسارگاد")
        val hasBankKeyword = bankingKeywords.any { body.contains(it) }

        // A tracked sender skips the keyword test, and an untracked one passes if any single
        // keyword appears in the normalized body.
        if (!isTrackedSender && !hasBankKeyword) {
            return // Completely ignore normal / promotional / non-bank SMS!
        }

        // Extract amount directly: Look for number following + or -, where the sign follows no
        // digit, so a date or time such as "1403/05/12-10:20" gives no amount
        val amountPattern = Pattern.compile("(?<![0-9])([+-])[\\s:]*([0-9,]+)")
        // Only the first signed number is used. Spaces and colons may sit between the sign and the
        // digits, so "-: 250,000" gives 250000.
        val matcher = amountPattern.matcher(body)
        var amount: Long = 0

        if (matcher.find()) {
            // A number too long for Long becomes 0, which stops parsing at the amount check.
            amount = matcher.group(2)?.replace(",", "")?.toLongOrNull() ?: 0L
            // Convert rial amounts to toman, except for Blu Bank messages
            if (!body.contains("777.") && !body.contains("بلو") && !body.contains("blu")) {
                // Example: "+1,500,000" with neither currency word is 1500000, which is at least
                // 100000, so it becomes 150000. "+50,000" stays 50000. A body containing the rial
                // word is always divided.
                if (body.contains("ریال") || (!body.contains("تومان") && amount >= 100000)) {
                    amount /= 10
                }
            }
        } else {
            // Fallback for keyword-driven amounts
            val simpleAmountPattern = Pattern.compile("(?:مبلغ|برداشت|واریز|خرید)[\\s:]*([0-9,]+)", Pattern.CASE_INSENSITIVE)
            // This runs only when no signed number exists. The digits must follow one of four
            // keywords, with only spaces or colons in between.
            val simpleAmountMatcher = simpleAmountPattern.matcher(body)
            if (simpleAmountMatcher.find()) {
                amount = simpleAmountMatcher.group(1)?.replace(",", "")?.toLongOrNull() ?: 0L
                // This path uses a lower threshold and has no Blu exemption, so a bare 20000
                // becomes 2000.
                if (body.contains("ریال") || (!body.contains("تومان") && amount >= 10000)) {
                    amount /= 10
                }
            }
        }

        // A value of zero covers three cases: no match, an unparsable number, and a small rial
        // amount truncated by integer division (5 rial becomes 0).
        if (amount <= 0) return // No number found, stop

        // 1. Extract Card/Account Name or Last 4 Digits
        val cardPattern = Pattern.compile("(?:کارت|حساب|به|از)[\\s:]*[*\u2022xX]*([0-9]{4})\\b", Pattern.CASE_INSENSITIVE)
        // A keyword, optional masking characters such as "*", "•" or "x", and then exactly four
        // digits ending at a word boundary; "**1234" gives "1234".
        val cardMatcher = cardPattern.matcher(body)
        val accountName = if (cardMatcher.find()) {
            // Group 1 is not optional in the pattern, so after a successful find the elvis branch
            // is not reached.
            cardMatcher.group(1) ?: "\u06f8\u06f6\u06f4\u06f2"
        } else if (body.contains("777.")) {
            "بلوبانک"
        } else {
            "کارت"
        }

        // 2. Detect Iranian Banks (Prioritize Tracked Sender bank name if found)
        val bankName = matchedBankName ?: when {
            // The first true branch wins, so a body that names two banks gets the earlier label.
            body.contains("777.") || body.contains("بلو") || body.contains("blu") -> "بلوبانک سامان"
            body.contains("پاسارگاد") || body.contains("bpi") || body.contains("pasargad") -> "بانک پاسارگاد"
            body.contains("ملی") || body.contains("بام") -> "بانک ملی ایران"
            body.contains("ملت") || body.contains("mellat") -> "بانک ملت"
            // Because && binds tighter than ||, only the last test excludes the longer compound
            // word; the first two tests match on their own.
            body.contains("بانک سامان") || body.contains("saman") || body.contains("سامان") && !body.contains("سامانه") -> "بانک سامان"
            body.contains("رسالت") -> "بانک قرض\u200cالحسنه رسالت"
            body.contains("صادرات") || body.contains("bsi") -> "بانک صادرات"
            body.contains("تجارت") -> "بانک تجارت"
            body.contains("پارسیان") -> "بانک پارسیان"
            body.contains("سپه") -> "بانک سپه"
            body.contains("رفاه") -> "بانک رفاه کارگران"
            body.contains("کشاورزی") -> "بانک کشاورزی"
            body.contains("مهر ایران") || body.contains("\u0645\u0647\u0631\u0627\u06cc\u0631\u0627\u0646") -> "بانک قرض\u200cالحسنه مهر ایران"
            body.contains("آینده") -> "بانک آینده"
            body.contains("شهر") -> "بانک شهر"
            body.contains("سینا") -> "بانک سینا"
            body.contains("مسکن") -> "بانک مسکن"
            body.contains("اسنپ") -> "اسنپ\u200cپی (اقساطی)"
            // Balance wording with no recognised bank word lands here. Past this point, the sender
            // address itself becomes the bank label.
            body.contains("مانده") || body.contains("موجودی") -> "بلوبانک سامان"
            sender.isNotEmpty() -> sender
            else -> "بانک عامل"
        }

        // Format amount
        val formattedAmount = NumberFormat.getNumberInstance(Locale("fa", "IR")).format(amount)

        // Trigger customized notification
        NotificationHelper.showSmsNotification(context, bankName, formattedAmount, accountName, rawBody)
    }
}
