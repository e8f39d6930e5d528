/*
 * Robolectric tests of SmsReceiver that build raw SMS PDUs, deliver them in an SMS_RECEIVED
 * intent, and inspect the notifications it posts. receive reads the tap intent of every posted
 * notification and then cancels them all, so each call sees only its own results. Tracked senders
 * are saved through a TarazisBridge, the same way the page saves them, before the receiver reads
 * them. The cases check amount conversion and formatting, card and bank detection, the joining of
 * multipart messages, and silence for personal messages.
 */
package com.milelin.tarazis.receiver

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.milelin.tarazis.bridge.TarazisBridge
import java.io.ByteArrayOutputStream
import java.io.Serializable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsReceiverTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(manager)

    // A 3GPP SMS-DELIVER PDU in UCS-2, with a concatenation header when the message has several parts
    private fun pdu(sender: String, text: String, part: Int, parts: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // Every part gets the same header bytes except the last two, which carry the part count
        // and the 1-based part number.
        val header = if (parts > 1) byteArrayOf(5, 0, 3, 7, parts.toByte(), part.toByte()) else ByteArray(0)
        val digits = sender.removePrefix("+")
        out.write(0)
        out.write(if (parts > 1) 0x44 else 0x04)
        out.write(digits.length)
        out.write(if (sender.startsWith("+")) 0x91 else 0x81)
        // Digits are padded to an even count with F and each pair is swapped. For example, 12345
        // becomes 12 34 5F, which is written as 21 43 F5.
        digits.padEnd(digits.length + digits.length % 2, 'F').chunked(2).forEach { out.write(it.reversed().toInt(16)) }
        out.write(0)
        out.write(0x08)
        out.write(byteArrayOf(0x62, 0x21, 0x51, 0, 0, 0, 0))
        val body = text.toByteArray(Charsets.UTF_16BE)
        // The length byte counts header and body octets together, since the body is two bytes per
        // character.
        out.write(header.size + body.size)
        out.write(header)
        out.write(body)
        return out.toByteArray()
    }

    // Delivers the parts as one SMS_RECEIVED broadcast and returns the tap intents of what was posted
    private fun receive(sender: String, vararg parts: String): List<Intent> {
        // Parts are numbered from 1, as in the header.
        val pdus = parts.mapIndexed { i, text -> pdu(sender, text, i + 1, parts.size) }.toTypedArray<Any>()
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", pdus as Serializable)
            .putExtra("format", "3gpp")
        SmsReceiver().onReceive(context, intent)
        val posted = notifications.allNotifications.map { shadowOf(it.contentIntent).savedIntent }
        // Cancelling here keeps the next call's list free of this call's notifications.
        manager.cancelAll()
        return posted
    }

    private fun receiveOne(sender: String, text: String) = receive(sender, text).single()

    // Saved as the page saves them
    private fun track(map: String, list: String = "[]") {
        // A no-op callback is enough, because only the storage the receiver reads is used.
        TarazisBridge(context) {}.apply { saveTrackedSendersMap(map); saveTrackedSenders(list) }
    }

    @Test
    fun bankSmsBecomesANotification() {
        track("""[{"address":"9999","bankName":"بانک من"}]""")
        // A toman amount is kept as it is and rendered in Persian digits with a Persian separator.
        val single = receiveOne("9999", "خرید: 120,000 تومان\nکارت ****5678")
        assertEquals("REVIEW_SMS", single.getStringExtra("EXTRA_ACTION"))
        assertEquals("بانک من", single.getStringExtra("EXTRA_BANK"))
        assertEquals("۱۲۰٬۰۰۰", single.getStringExtra("EXTRA_AMOUNT"))
        assertEquals("5678", single.getStringExtra("EXTRA_CARD"))

        // Personal texts, even ones with dates or phone numbers, post nothing.
        assertTrue(receive("09120000000", "سلام، فردا ساعت پنج می‌بینمت").isEmpty())
        assertTrue(receive("09120000000", "جلسه 1403-05-12 با شماره +989121234567").isEmpty())

        val long = "بانک ملت\nبرداشت مبلغ: 2,500,000 ریال\n" to "از کارت ****1234\nمانده: 12,345,678 ریال"
        // Two parts become one notification. The 2,500,000 rial amount is divided by ten to
        // ۲۵۰٬۰۰۰ toman, and the raw text is the parts joined with no separator.
        val joined = receive("8888", long.first, long.second).single()
        assertEquals("بانک ملت", joined.getStringExtra("EXTRA_BANK"))
        assertEquals("۲۵۰٬۰۰۰", joined.getStringExtra("EXTRA_AMOUNT"))
        assertEquals("1234", joined.getStringExtra("EXTRA_CARD"))
        assertEquals(long.first + long.second, joined.getStringExtra("EXTRA_RAW_SMS"))
    }

    @Test
    fun amountRules() {
        // 7777 is only in the plain list, so each bank name below comes from the body or the
        // sender.
        track("[]", """["7777"]""")
        val cases = mapOf(
            "مبلغ ۵۰۰۰۰۰ ریال" to "۵۰٬۰۰۰",          // Persian digits, keyword path in rial
            "مبلغ 50000" to "۵٬۰۰۰",                  // keyword path, no currency from 10000 on
            "مبلغ 5000" to "۵٬۰۰۰",                   // keyword path below it stays
            "واریز +1,500,000" to "۱۵۰٬۰۰۰",          // sign path, no currency from 100000 on
            "-2,000,000 ریال" to "۲۰۰٬۰۰۰",           // sign path in rial
            "+1,500,000 تومان" to "۱٬۵۰۰٬۰۰۰",        // toman stays
            "بلو +1,500,000 ریال" to "۱٬۵۰۰٬۰۰۰",    // Blu Bank amounts are not divided
            "برداشت 500,000 ریال\n1403/05/12-10:20" to "۵۰٬۰۰۰" // a hyphen in a date is no sign
        )
        for ((body, amount) in cases) {
            // The body is the assertion message, so a failing case names itself.
            assertEquals(body, amount, receiveOne("7777", body).getStringExtra("EXTRA_AMOUNT"))
        }
        // A zero amount posts no notification.
        assertTrue(receive("7777", "مبلغ 0 ریال").isEmpty())
    }

    @Test
    fun cardAndBankRules() {
        track("[]", """["7777"]""")
        // Persian digits after the account word come out as ASCII 1234.
        assertEquals("1234", receiveOne("7777", "برداشت 5000 تومان از حساب ۱۲۳۴").getStringExtra("EXTRA_CARD"))
        assertEquals("بلوبانک", receiveOne("7777", "777. +5000 تومان").getStringExtra("EXTRA_CARD"))
        // Without any card number, the card field holds the word "کارت".
        assertEquals("کارت", receiveOne("7777", "+5000 تومان").getStringExtra("EXTRA_CARD"))

        // The first bank in the order wins, then a balance word, then the sender
        assertEquals("بانک ملی ایران", receiveOne("7777", "ملت ملی +5000").getStringExtra("EXTRA_BANK"))
        assertEquals("بانک سامان", receiveOne("7777", "سامان +5000").getStringExtra("EXTRA_BANK"))
        // "سامانه" contains "سامان" yet does not match it, so a bank name must stand as a whole
        // word; the sender is used instead.
        assertEquals("7777", receiveOne("7777", "سامانه +5000").getStringExtra("EXTRA_BANK"))
        assertEquals("بلوبانک سامان", receiveOne("7777", "مانده +5000").getStringExtra("EXTRA_BANK"))
    }

    @Test
    fun trackedSenderRules() {
        // A saved +98 address matches its 0 form, and the first matching entry wins
        track("""[{"address":"+989121234567","bankName":"بانک من"},{"address":"0912","bankName":"دیگر"}]""")
        // "0912" would also match as part of the address, but the earlier entry wins.
        assertEquals("بانک من", receiveOne("09121234567", "ملت +5000").getStringExtra("EXTRA_BANK"))
        // A part of the address matches too; an entry without a name leaves detection to the body
        track("""[{"address":"1234567","bankName":""}]""")
        // The empty name falls through to the body, which names بانک ملت.
        assertEquals("بانک ملت", receiveOne("+989121234567", "ملت +5000").getStringExtra("EXTRA_BANK"))
        // A malformed map counts as no match, and the plain list is still read
        track("""[42,{"address":"09121234567","bankName":"بانک من"}]""", """["0912"]""")
        // The 42 entry makes the whole map count as no match, yet "0912" in the plain list still
        // tracks the sender, so the body decides the bank.
        assertEquals("بانک ملت", receiveOne("09121234567", "ملت +5000").getStringExtra("EXTRA_BANK"))
    }
}
