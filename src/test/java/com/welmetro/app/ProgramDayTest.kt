/*
 * Pins the daily plan Program builds for fixed dates in one week, with default settings: readiness
 * bands, duty days and the day after, deload and readiness softening of hard days, midday and
 * evening timing, supplement and custom reminder slots, and the tomorrow brief. plan() formats
 * each event as its time and title, so assertions compare plain strings. amTitle picks the morning
 * session title. Stores written in one test do not carry over, as each Robolectric test gets a
 * fresh application.
 */
package com.welmetro.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules the Сегодня tab rests on, for fixed dates (test date 19.06.2026, default settings). */
@RunWith(RobolectricTestRunner::class)
class ProgramDayTest {
    private val c: Application = ApplicationProvider.getApplicationContext()
    private val deloadMon = LocalDate.of(2026, 5, 4)   // 46 days out: deload week
    private val mon = LocalDate.of(2026, 5, 11)        // hard run day, evening session
    private val tue = LocalDate.of(2026, 5, 12)        // gym day at 11:30
    private val wed = LocalDate.of(2026, 5, 13)        // medium day
    private val sun = LocalDate.of(2026, 5, 17)        // rest day
    /**
     * LocalTime prints as HH:mm when seconds are zero, which is why the strings read "07:00 …".
     */
    private fun plan(d: LocalDate) = Program.planFor(c, d).map { "${it.time} ${it.title}" }
    /**
     * first throws if the day has no morning session.
     */
    private fun amTitle(d: LocalDate) = Program.planFor(c, d).first { it.title.startsWith("Утро · ") }.title

    @Test fun readinessBands() {
        // Each case fits a band by the sum of the answers: 0–2 is GREEN, 3–5 is YELLOW and 6 is
        // RED; for example, 2, 1, 1, 1 sums to 5.
        val cases = mapOf(listOf(0, 0, 0, 0, 0) to "GREEN", listOf(1, 1, 0, 0, 0) to "GREEN",
            listOf(1, 1, 1, 0, 0) to "YELLOW", listOf(2, 2, 0, 0, 0) to "YELLOW", listOf(2, 1, 1, 1, 0) to "YELLOW",
            listOf(2, 2, 2, 0, 0) to "RED", listOf(1, 1, 1, 1, 1, 1) to "RED")
        // The answers are the failure message, so a broken case names itself.
        for ((answers, level) in cases) assertEquals("$answers", level, Program.readinessLevel(answers))
    }

    @Test fun dutyAndTheDayAfter() {
        DutyStore.add(c, mon)
        val duty = Program.planFor(c, mon)
        assertTrue(plan(mon).containsAll(listOf("07:00 Подъём перед нарядом", "08:30 Заступаешь в наряд (8:30)")))
        // A duty day holds no training event at all.
        assertTrue(duty.none { it.type == EventType.TRAINING })
        // The day after replaces Tuesday's gym session with light recovery from the duty's end.
        assertTrue(plan(tue).containsAll(listOf("10:45 Сменился с наряда (10:45)", "11:15 Завтрак после наряда",
            "17:00 Лёгкое восстановление · восстановительная трусца")))
        // The midday session is gone on the day after a duty.
        assertTrue(plan(tue).none { it.contains("День · ") })
        assertEquals("наряд (24 ч)", Program.loadFor(c, mon))
        assertEquals("после наряда — восстановление", Program.loadFor(c, tue))
    }

    @Test fun deloadAndYellowSoftenOnlyHardDays() {
        assertEquals("Утро · интервалы (VO2max)", amTitle(mon))
        // deloadMon lies in a deload week, so its hard run becomes easy aerobic running.
        assertTrue(Program.isDeloadWeek(deloadMon))
        assertEquals("Утро · лёгкий аэробный бег", amTitle(deloadMon))
        // YELLOW softens Monday's hard run but leaves Wednesday's long run as planned.
        ReadinessStore.set(c, mon, "YELLOW"); ReadinessStore.set(c, wed, "YELLOW")
        assertEquals("Утро · лёгкий аэробный бег", amTitle(mon))
        assertEquals("средний (снижено по готовности)", Program.loadFor(c, mon))
        assertEquals("Утро · длинный бег / тест Купера", amTitle(wed))
        ReadinessStore.set(c, wed, "RED")
        // RED replaces the day with rest and mobility at 11:00.
        assertTrue("11:00 Красный день — отдых + лёгкая мобильность" in plan(wed))
    }

    @Test fun middayAndEveningSessions() {
        assertTrue("11:30 День · сила: жим + верх (зал)" in plan(tue))
        // The pre-gym snack is dropped because the 11:30 session is within 45 minutes of the first
        // snack.
        assertTrue(plan(tue).none { it.contains("Перекус перед залом") })   // within 45 min of the first snack
        assertTrue("18:30 Вечер · восстановление + мобильность + прехаб связок" in plan(mon))
        assertTrue("16:00 Перекус перед вечером" in plan(mon))
    }

    @Test fun customRemindersAndSupplementSlotsPerBranch() {
        StackStore.save(c, setOf("caffeine", "whey-protein", "magnesium", "creatine-monohydrate"))
        // Reminders live in the active profile's usn_reminders prefs under rem_<date>, as
        // hour|minute|title, and commit writes them synchronously.
        val reminders = PerProfile.prefs(c, "usn_reminders").edit()
        for (d in listOf(mon, tue, sun)) reminders.putStringSet("rem_$d", setOf("12|34|Позвонить тренеру"))
        reminders.commit()
        // Custom reminders come out as SUPPLEMENT events, so they show up among the slots here.
        fun extras(d: LocalDate) = Program.planFor(c, d).filter { it.type == EventType.SUPPLEMENT }.map { "${it.time} ${it.title}" }.toSet()
        assertEquals(setOf("05:45 Кофеин (только утром)", "07:10 Добавки после утра", "07:15 Добавки с завтраком",
            "12:34 Позвонить тренеру", "19:50 Добавки после вечера", "22:15 Добавки на ночь"), extras(mon))
        // Sunday has no sessions, so only breakfast, at the later 09:00, the reminder and the
        // night slot remain.
        assertEquals(setOf("09:00 Добавки с завтраком", "12:34 Позвонить тренеру", "22:15 Добавки на ночь"), extras(sun))
        DutyStore.add(c, mon)
        // On a duty day only breakfast remains, and the custom reminder is dropped as well.
        assertEquals(setOf("07:15 Добавки с завтраком"), extras(mon))
        // After the duty, slots move: breakfast at 11:15 and the evening and night slots earlier.
        assertEquals(setOf("11:15 Добавки с завтраком", "12:34 Позвонить тренеру", "18:15 Добавки после вечера",
            "21:15 Добавки на ночь"), extras(tue))
    }

    @Test fun tomorrowBriefPutsDutyFirst() {
        DutyStore.add(c, tue)
        assertEquals("Завтра НАРЯД", Program.tomorrowBrief(c, mon).special)
        // Wake time is 8:30 minus 1.5 h, which gives 07:00.
        assertEquals(LocalTime.of(7, 0), Program.tomorrowBrief(c, mon).wake)   // 1.5 h before the 8:30 start
        assertEquals("После наряда", Program.tomorrowBrief(c, tue).special)
        // With duties on both Tue and Wed, Tuesday's brief announces duty rather than recovery.
        DutyStore.add(c, wed)   // a second duty in a row is still duty, not the day after
        assertEquals("Завтра НАРЯД", Program.tomorrowBrief(c, tue).special)
        // A day with no duty on it or on the day before gives an empty special.
        assertEquals("", Program.tomorrowBrief(c, LocalDate.of(2026, 5, 15)).special)
    }
}
