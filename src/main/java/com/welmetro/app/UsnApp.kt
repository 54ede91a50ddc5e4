/*
 * At process start, creates the notification channel, then schedules today's alarms, before any
 * activity runs.
 */
package com.welmetro.app

import android.app.Application

//  Приложение: канал уведомлений.
// ════════════════════════════════════════════════════════════════════════════════

class UsnApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Notifications.createChannel(this)
        AlarmScheduler.scheduleToday(this)
    }
}
