/*
 * Creates one high-importance reminder channel and posts notifications to it. On Android 8 and
 * later, createChannel must run before show, because a notification posted to a channel that does
 * not exist is not displayed. Each show call takes a fresh id from an in-memory counter, so
 * notifications stack instead of replacing one another.
 */
package com.welmetro.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat

object Notifications {
    const val CHANNEL_ID = "usn_reminders"
    /**
     * Starts at 2000 and resets whenever the process restarts, so ids can repeat across runs.
     */
    private var counter = 2000

    fun createChannel(context: Context) {
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Напоминания УСН",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Тренировки, еда, добавки и гидратация по расписанию"
            enableVibration(true)
        }
        mgr.createNotificationChannel(channel)
    }

    fun show(context: Context, title: String, detail: String) {
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val n: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(detail)
            .setStyle(NotificationCompat.BigTextStyle().bigText(detail))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        mgr.notify(counter++, n)
    }
}
