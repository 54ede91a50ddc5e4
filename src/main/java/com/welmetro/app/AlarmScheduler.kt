/*
 * Turns today's plan into wakeup alarms. Every event still ahead of now gets a broadcast to
 * ReminderReceiver that carries its title and detail, and the event's index is the request code.
 * The number of alarms set is saved in prefs, so the next run can cancel indices it no longer
 * uses. One more alarm, under code -1 with the REBUILD action, fires at 00:05 tomorrow. recalc
 * bumps PlanBus before rescheduling.
 */
package com.welmetro.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.LocalDateTime
import java.time.ZoneId

//  Напоминания: будильник на каждое ещё не прошедшее событие плана дня.
// ════════════════════════════════════════════════════════════════════════════════

object AlarmScheduler {
    private const val REBUILD = "com.welmetro.app.REBUILD"

    /** Ставит будильники на события сегодняшнего плана и пересборку после полуночи. */
    fun scheduleToday(context: Context, now: LocalDateTime = LocalDateTime.now()) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val prefs = context.getSharedPreferences("usn_alarms", Context.MODE_PRIVATE)
        // Only events strictly after now stay, so an event at the current instant is skipped.
        val events = Program.planFor(context, now.toLocalDate()).filter { it.time.atDate(now.toLocalDate()).isAfter(now) }
        events.forEachIndexed { i, e ->
            val intent = Intent(context, ReminderReceiver::class.java)
                .putExtra("title", e.title).putExtra("detail", e.detail)
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis(e.time.atDate(now.toLocalDate())), pending(context, i, intent))
        }
        // Будильники прошлого расчёта сверх нынешнего числа событий снимаются.
        for (i in events.size until prefs.getInt("count", 0))
            // PendingIntent matching ignores extras, so a bare intent with the old code finds the
            // old alarm. For example, 5 stored and 3 now cancels codes 3 and 4.
            am.cancel(pending(context, i, Intent(context, ReminderReceiver::class.java)))
        prefs.edit().putInt("count", events.size).apply()
        val rebuild = Intent(context, ReminderReceiver::class.java).setAction(REBUILD)
        // Code -1 cannot collide with event codes, which start at 0.
        am.set(AlarmManager.RTC_WAKEUP, millis(now.toLocalDate().plusDays(1).atTime(0, 5)), pending(context, -1, rebuild))
    }

    /**
     * FLAG_UPDATE_CURRENT puts the new extras into an existing PendingIntent, so a reused index
     * carries the new event's text.
     */
    private fun pending(context: Context, code: Int, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun millis(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
}

/** После любой смены настроек: экраны перечитывают план, напоминания пересчитываются. */
fun recalc(context: Context) {
    PlanBus.bump()
    AlarmScheduler.scheduleToday(context)
}
