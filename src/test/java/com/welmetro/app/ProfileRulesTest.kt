/*
 * Pins the rules Program applies to settings and profile data: the weekly session rotation from
 * gymDays, offDays and the equipment flags, the bench one-rep estimate with its working weights
 * and texts, and which stores belong to a profile. Each test changes SettingsStore or ProfileStore
 * and then rereads Program, so every assertion depends on the changes made above it. week()
 * returns the session part of focusFor for the seven days of one BASE-phase week, Monday first.
 */
package com.welmetro.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules behind the Profile settings: the weekly rotation, the bench numbers and texts, per-profile stores. */
@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {
    private val c: Context = ApplicationProvider.getApplicationContext()
    /**
     * 200 days before TEST_DATE, moved to the Monday of that week.
     */
    private val base = Program.TEST_DATE.minusDays(200).with(DayOfWeek.MONDAY)   // a BASE week
    /**
     * Index 0 is Monday and index 6 is Sunday; .second is the day's session text.
     */
    private fun week() = (0L..6).map { Program.focusFor(c, base.plusDays(it)).second }
    /**
     * Joins every event detail of the day into one string, so texts can be found with in.
     */
    private fun plan(d: LocalDate) = Program.planFor(c, d).joinToString { it.detail }

    @Test fun trainingDayRotation() {
        val rest = "восстановление"; val mob = "восстановление + мобильность"; val upper = "жим + верх (зал)"
        val bar = "воркаут: турник + брусья"; val circuit = "жим объём + круговая"; val combat = "рукопашка — кондиции"
        val swim = "плавание (бассейн)"; val lower = "сила ноги + кор"; val tech = "рукопашка — техника"
        // Gym Tue/Thu, pool Sat, rest Sun; the free days take the run ranks in week order.
        assertEquals(listOf(mob, upper, bar, circuit, combat, swim, rest), week())
        // The pool wins over a gym day; without a pool the gym days rotate upper, circuit, lower.
        SettingsStore.toggleDay(c, "gymDays", 6)
        // Toggling day 6 adds Saturday to the gym days, but Saturday stays the pool session.
        assertEquals(swim, week()[5])
        SettingsStore.setHas(c, "pool", false)
        // With no pool, Saturday takes the third gym slot in the rotation, lower body.
        assertEquals(listOf(mob, upper, bar, circuit, combat, lower, rest), week())
        // Only the last off day rests.
        SettingsStore.toggleDay(c, "offDays", 3)
        assertEquals(bar, week()[2])
        // Toggling 7 removes Sunday from the off days. Wednesday is now the last one and rests,
        // and the free days Mon, Fri and Sun take ranks one to three.
        SettingsStore.toggleDay(c, "offDays", 7)
        assertEquals(listOf(mob, upper, rest, circuit, bar, lower, combat), week())
        // Without a gym its days are run days; ranks past the fourth are easy days.
        SettingsStore.setHas(c, "gym", false)
        // With no gym, Tue and Thu join the free days: Mon, Tue, Thu and Fri take ranks one to
        // four, and Sat and Sun, ranks five and six, both get the easy mobility day.
        assertEquals(listOf(mob, bar, rest, combat, tech, mob, mob), week())
        // The hard run is a tempo run in BASE and intervals in BUILD and PEAK.
        assertEquals("пороговый бег", Program.focusFor(c, base).first)
        assertEquals("интервалы (VO2max)", Program.focusFor(c, Program.TEST_DATE.minusDays(30).with(DayOfWeek.MONDAY)).first)
    }

    @Test fun benchEstimateRoundingAndTexts() {
        val tue = base.plusDays(1)
        // With no bench reps entered there is no estimate, and the plan asks for them instead.
        assertNull(Program.benchERM(c))
        assertTrue("Жим лёжа 4×6 (пауза на груди) (задай макс повторов в профиле — посчитаю рабочий вес)" in plan(tue))
        SettingsStore.setBenchReps(c, 10)
        assertEquals(100, Program.benchERM(c))   // 75 × (1 + 10/30)
        ProfileStore.save(c, ProfileStore.active(c).copy(weightKg = 80))
        // 80 × (1 + 10/30) = 106.67, rounded to 107.
        assertEquals(107, Program.benchERM(c))   // 106,67
        assertEquals(10, Program.benchPredictedReps(107, 80))
        // An estimate below the load still predicts 1 repetition.
        assertEquals(1, Program.benchPredictedReps(70, 80))
        assertEquals("16–19", Program.benchGoal(10))
        // Working weights round to 2,5 kg: 107 × 0,72 = 77,04 → 77,5; in BUILD 107 × 0,80 = 85,6 → 85.
        assertTrue("Жим лёжа 4×6 @ 77,5 кг" in plan(tue))
        // 60 days out is a BUILD week, so Tuesday becomes 5×5 at 80 %.
        assertTrue("Жим лёжа 5×5 @ 85 кг" in plan(Program.TEST_DATE.minusDays(60).with(DayOfWeek.TUESDAY)))
        SettingsStore.setHas(c, "bench", false)
        assertTrue("Жим гантелей лёжа 4×8 (нет скамьи — замена гантелями)" in plan(tue))
    }

    @Test fun settingsAreKeptPerProfileWhileWeatherKeysAndPaletteAreShared() {
        // These writes go to the default profile before p2 exists.
        DutyStore.add(c, base)
        SettingsStore.toggleDay(c, "gymDays", 1)
        SettingsStore.setHas(c, "gym", false)
        SettingsStore.setYandexKey(c, "k")
        ThemeStore.save(c, "emerald")
        ProfileStore.save(c, Profile("p2", "Второй", "м", 30, 180, 80, "<1", "", "home"))
        // Saving a new profile switches to it, so duty, gym days and gym flag read as defaults.
        assertEquals(listOf(false, setOf(2, 4), true), listOf(DutyStore.isDuty(c, base), SettingsStore.gymDays(c), SettingsStore.hasGym(c)))
        assertEquals("жим + верх (зал)", Program.focusFor(c, base.plusDays(1)).second)
        // The weather key and the palette are shared, so p2 still sees them.
        assertEquals(listOf("k", "emerald"), listOf(SettingsStore.yandexKey(c), ThemeStore.load(c)))
        ProfileStore.setActive(c, "me")
        // Back on the default profile, its Monday gym toggle and its no-gym flag return.
        assertEquals(listOf(setOf(1, 2, 4), false), listOf(SettingsStore.gymDays(c), SettingsStore.hasGym(c)))
        assertEquals("Наряд (24 ч)", Program.focusFor(c, base).first)
    }
}
