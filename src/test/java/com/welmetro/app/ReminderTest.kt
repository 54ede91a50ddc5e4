/*
 * Checks AlarmScheduler and the notification path under Robolectric's AlarmManager and
 * NotificationManager shadows. Event alarms carry the title as an extra and no action, while the
 * daily rebuild alarm carries the REBUILD action, so the tests split scheduled alarms by their
 * action. fire triggers one alarm and then drains the main looper, so the receiver's work is done
 * before anything is asserted.
 */
package com.welmetro.app

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

/** Reminders through the app's own start: alarms per event still ahead, notifications, the midnight rebuild. */
@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val c: Application = ApplicationProvider.getApplicationContext()
    /**
     * !! fails fast if the service is absent.
     */
    private val am = c.getSystemService(AlarmManager::class.java)!!
    private val nm = c.getSystemService(NotificationManager::class.java)!!
    /**
     * The PendingIntent's saved intent carries the action and the title extra the receiver reads.
     */
    private fun intent(a: ScheduledAlarm) = shadowOf(a.operation).savedIntent
    /**
     * Converts in the default zone, as local alarm times are converted, so the millisecond values
     * can be compared.
     */
    private fun ms(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private fun fire(a: ScheduledAlarm) { shadowOf(am).fireAlarm(a); shadowOf(Looper.getMainLooper()).idle() }

    @Test fun todaysEventsAheadAreScheduledAndFiringOnePostsIt() {
        val noon = LocalDate.now().atTime(12, 0)
        AlarmScheduler.scheduleToday(c, noon)
        // Only events strictly after noon count as ahead.
        val ahead = Program.planFor(c, noon.toLocalDate()).filter { it.time.isAfter(LocalTime.NOON) }
        val events = shadowOf(am).scheduledAlarms.filter { intent(it).action == null }
        // Sorted "millis title" strings compare the two sets without depending on order, while
        // duplicates still count.
        assertEquals(ahead.map { "${ms(it.time.atDate(noon.toLocalDate()))} ${it.title}" }.sorted(),
            events.map { "${it.triggerAtTime} ${intent(it).getStringExtra("title")}" }.sorted())
        // Firing any one event alarm should post exactly one notification with its title.
        fire(events[0])
        val n = shadowOf(nm).allNotifications.single()
        assertEquals(intent(events[0]).getStringExtra("title"), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(Notifications.CHANNEL_ID, n.channelId)
        assertTrue(nm.getNotificationChannel(Notifications.CHANNEL_ID) != null)
    }

    @Test fun rebuildReschedulesAndShowsNothing() {
        // The rebuild alarm is already scheduled before any call, by the app's own start.
        val (rebuild, events) = shadowOf(am).scheduledAlarms.partition { intent(it).action == "com.welmetro.app.REBUILD" }
        // Event alarms are cancelled, so those present after the rebuild must come from it.
        events.forEach { am.cancel(it.operation!!) }
        fun ahead() = Program.planFor(c, LocalDate.now()).count { it.time.isAfter(LocalTime.now()) }
        // Counted before firing; since the clock only moves on, the count of events ahead can only
        // fall.
        val day = LocalDate.now(); val before = ahead()
        fire(rebuild.single())
        val after = ahead()
        val (again, rescheduled) = shadowOf(am).scheduledAlarms.partition { intent(it).action == "com.welmetro.app.REBUILD" }
        // The next rebuild is at 00:05 of the following day; either date is accepted in case
        // midnight passes during the test.
        assertTrue(again.single().triggerAtTime in listOf(day, LocalDate.now()).map { ms(it.plusDays(1).atTime(0, 5)) })
        // The rescheduled count must lie between the counts taken after and before the rebuild.
        assertTrue(rescheduled.size in after..before)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }
}
