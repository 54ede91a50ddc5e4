/*
 * On the REBUILD action it reschedules today's alarms and stops. Any other intent shows a
 * notification built from its title and detail extras.
 */
package com.welmetro.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "com.welmetro.app.REBUILD") { AlarmScheduler.scheduleToday(context); return }
        val title = intent.getStringExtra("title") ?: "Напоминание"
        val detail = intent.getStringExtra("detail") ?: ""
        Notifications.show(context, title, detail)
    }
}
