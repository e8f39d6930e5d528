/*
 * Builds and posts the app's two kinds of system notifications: a banking-SMS alert that reopens
 * MainActivity with the bank, amount, card and raw message as extras, and an installment due-date
 * reminder that asks MainActivity to show loans. Each show method first registers both channels,
 * then wraps a MainActivity intent in a PendingIntent, builds the notification on the matching
 * channel ID and posts it. Request codes and notification IDs come from the current clock, so each
 * call adds a separate notification rather than replacing the last one.
 */
package com.milelin.tarazis.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import com.milelin.tarazis.MainActivity
import com.milelin.tarazis.R

object NotificationHelper {
    /**
     * The builders below must use these same ID constants, because on Android 8+ a notification
     * posted to a channel ID that was never created is not shown.
     */
    const val CHANNEL_SMS_ID = "tarazis_sms_alerts"
    const val CHANNEL_SMS_NAME = "هشدارهای پیامک بانکی"
    
    const val CHANNEL_LOANS_ID = "tarazis_loan_reminders"
    const val CHANNEL_LOANS_NAME = "یادآور سررسید اقساط"

    // Create notification channels (required for Android 8.0+)
    fun initNotificationChannels(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channel 1: Real-time SMS notifications
        val smsChannel = NotificationChannel(
            CHANNEL_SMS_ID,
            CHANNEL_SMS_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "اطلاع‌رسانی فوری شناسایی پیامک تراکنش بانکی جهت تعیین بابت"
            enableLights(true)
            lightColor = Color.parseColor("#7C1ED4") // purple
            enableVibration(true)
            // The pattern alternates off and on durations in milliseconds: start at once, buzz
            // 150, pause 80, buzz 150.
            vibrationPattern = longArrayOf(0, 150, 80, 150)
        }

        // Channel 2: Loan reminders
        val loanChannel = NotificationChannel(
            CHANNEL_LOANS_ID,
            CHANNEL_LOANS_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "هشدارهای نزدیک شدن به تاریخ سررسید اقساط و وام‌ها"
            enableLights(true)
            lightColor = Color.parseColor("#9333EA")
            enableVibration(true)
        }

        // Creating a channel whose ID already exists does not reset it, and only its name and
        // description can change later, so the lights, vibration and importance set above apply
        // only on first creation.
        notificationManager.createNotificationChannel(smsChannel)
        notificationManager.createNotificationChannel(loanChannel)
    }

    // Show a system notification for a banking SMS
    fun showSmsNotification(
        context: Context,
        bankName: String,
        amountText: String,
        cardNumber: String,
        rawSms: String
    ) {
        // Channels are registered on every call so this works even if nothing created them
        // earlier, and repeating the creation changes nothing.
        initNotificationChannels(context)

        // Open app on tap
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // These key strings must stay in step with the code that reads them back from this
            // intent.
            putExtra("EXTRA_ACTION", "REVIEW_SMS")
            putExtra("EXTRA_BANK", bankName)
            putExtra("EXTRA_AMOUNT", amountText)
            putExtra("EXTRA_CARD", cardNumber)
            putExtra("EXTRA_RAW_SMS", rawSms)
        }

        // PendingIntents with the same target and request code count as one, whatever their
        // extras, so with FLAG_UPDATE_CURRENT a fixed code would overwrite the extras of an
        // earlier SMS alert still on screen. The clock value is truncated from Long to Int and may
        // be negative.
        val pendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // On Android 8+ the sound, vibration and priority come from the channel, and the values
        // set on this builder apply only to older versions.
        val builder = NotificationCompat.Builder(context, CHANNEL_SMS_ID)
            .setSmallIcon(R.mipmap.ic_launcher) // App launcher icon
            .setContentTitle("ترازبان • تراکنش بانکی جدید ($bankName)")
            .setContentText("مبلغ $amountText تومان از کارت $cardNumber برداشت شد. جهت ثبت در دفاتر لمس کنید.")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("تراکنش پیامکی از $bankName دریافت گردید.\nمبلغ: $amountText تومان\nشماره کارت: $cardNumber\nبرای تایید دسته‌بندی و بابت هزینه لمس فرمایید.")
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setColor(Color.parseColor("#7C1ED4"))
            .setSound(soundUri)
            .setVibrate(longArrayOf(0, 150, 80, 150))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Time-based notification ID
        val notificationId = System.currentTimeMillis().toInt()
        // A fresh ID per call keeps earlier SMS alerts in the shade instead of replacing them.
        notificationManager.notify(notificationId, builder.build())
    }

    // Show loan reminder alert
    fun showLoanReminderNotification(context: Context, loanTitle: String, daysLeft: Int, amountFormatted: String) {
        initNotificationChannels(context)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("EXTRA_ACTION", "VIEW_LOANS")
        }

        // The +1 keeps this request code apart from one taken by an SMS notification in the same
        // millisecond.
        val pendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt() + 1,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Only exactly zero selects the due-today text. Any other value, negative ones included,
        // uses the countdown text, so daysLeft = 3 puts 3 in the message.
        val remindText = if (daysLeft == 0) "سررسید پرداخت قسط «$loanTitle» امروز است! مبلغ: $amountFormatted تومان" else "تنها $daysLeft روز تا موعد پرداخت قسط «$loanTitle» مانده است ($amountFormatted تومان)"

        val builder = NotificationCompat.Builder(context, CHANNEL_LOANS_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("ترازیس • یادآور سررسید اقساط")
            .setContentText(remindText)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setColor(Color.parseColor("#7C1ED4"))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The +2 keeps this ID from matching an SMS notification ID taken in the same millisecond,
        // which would replace that alert.
        notificationManager.notify(System.currentTimeMillis().toInt() + 2, builder.build())
    }
}
