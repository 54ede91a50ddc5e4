/*
 * Tests the supplement rules without the UI. SuppRepo.compat finds interaction pairs in the
 * shipped catalog, and SuppDose turns dose text into milligrams and into unit counts based on the
 * form stored in SuppFormStore. SuppPlan.scheduleFor maps an id or a timing phrase to plan slots.
 * Program combines the schedule, the day kind from DutyStore and the stock in SuppStockStore into
 * a daily amount, days left and a reorder date.
 */
package com.welmetro.app

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SuppRulesTest {
    private val c: Context = ApplicationProvider.getApplicationContext()

    /**
     * Builds a catalog entry in which only timing varies; a null timing becomes an empty string,
     * and the dose is "1 г" so the slot's dose text is predictable.
     */
    private fun supp(timing: String?) = Supp("x", "X", emptyList(), "HEALTH", "", "1 г", timing ?: "", "", "",
        "WEAK", "", "разрешён", emptyList(), "", "")

    @Test fun compatFindsEachPairOnceInEitherDirection() {
        val hits = SuppRepo.compat(c, setOf("caffeine", "l-theanine", "iron", "creatine-monohydrate"))
        // Each pair is compared as an unordered set, so either direction counts, and the size
        // check of 2 proves no pair is reported twice.
        assertEquals(setOf(setOf("caffeine", "l-theanine") to "SYNERGY", setOf("iron", "caffeine") to "SEPARATE"),
            hits.map { setOf(it.a, it.b) to it.rel }.toSet())
        assertEquals(2, hits.size)
        // Creatine has no interaction with caffeine, so the result is empty.
        assertEquals(emptyList<Interaction>(), SuppRepo.compat(c, setOf("caffeine", "creatine-monohydrate")))
    }

    @Test fun doseToMgAndUnitsLabel() {
        // The expected parse takes the first number, uses the lower bound of a range, accepts a
        // comma decimal and a leading ~, ignores text in brackets, and scales г by 1000 and мкг by
        // 1/1000; for example, "~1,5 г" gives 1.5 × 1000 = 1500.
        assertEquals(5000.0, SuppDose.doseToMg("5 г (с углеводами)")!!, 0.0)
        assertEquals(2000.0, SuppDose.doseToMg("2-3 г")!!, 0.0)
        assertEquals(200.0, SuppDose.doseToMg("200–400 мг")!!, 0.0)
        assertEquals(0.5, SuppDose.doseToMg("500 мкг")!!, 0.0)
        assertEquals(1500.0, SuppDose.doseToMg("~1,5 г")!!, 0.0)
        // Per-kilogram doses, international units and plain instructions give null instead of a
        // number.
        for (d in listOf("0,2–0,3 г/кг", "1000–2000 МЕ", "по инструкции")) assertNull(d, SuppDose.doseToMg(d))

        assertNull(SuppDose.unitsLabel(c, "magnesium", "1200 мг"))  // no form yet
        SuppFormStore.setForm(c, "magnesium", "cap")
        assertNull(SuppDose.unitsLabel(c, "magnesium", "1200 мг"))  // no mg per unit yet
        SuppFormStore.setMg(c, "magnesium", 500)
        // 1200 / 500 = 2.4 capsules shows ≈2; 300 / 500 = 0.6 is below one capsule, so the label
        // says to split.
        assertEquals("≈2 капс", SuppDose.unitsLabel(c, "magnesium", "1200 мг"))
        assertEquals("<1 капс — раздели", SuppDose.unitsLabel(c, "magnesium", "300 мг"))
        SuppFormStore.setForm(c, "magnesium", "tab")
        // For tablets, 400 / 500 = 0.8 rounds to ≈1.
        assertEquals("≈1 таб", SuppDose.unitsLabel(c, "magnesium", "400 мг"))
        SuppFormStore.setForm(c, "magnesium", "powder")
        // Powder has no countable unit, so there is no label.
        assertNull(SuppDose.unitsLabel(c, "magnesium", "1200 мг"))
    }

    @Test fun scheduleForFallsBackOnTiming() {
        assertEquals(listOf(Slot.PRE_PM to "500–2000 мг"), SuppPlan.scheduleFor("l-tyrosine", SuppRepo.byId(c, "l-tyrosine")))
        // A sleep phrase wins over "после тренировки" and gives NIGHT. A training phrase alone
        // gives POST_PM, matched regardless of case. Any other phrase, or no entry at all, falls
        // to BREAKFAST.
        assertEquals(listOf(Slot.NIGHT to "1 г"), SuppPlan.scheduleFor("x", supp("после тренировки, перед сном")))
        assertEquals(listOf(Slot.NIGHT to "1 г"), SuppPlan.scheduleFor("x", supp("за 30 мин до сна")))
        assertEquals(listOf(Slot.POST_PM to "1 г"), SuppPlan.scheduleFor("x", supp("После тренировки")))
        assertEquals(listOf(Slot.BREAKFAST to "1 г"), SuppPlan.scheduleFor("x", supp("утром")))
        assertEquals(listOf(Slot.BREAKFAST to ""), SuppPlan.scheduleFor("x", null))
        // A mapped id ignores the catalog entry's timing.
        assertEquals(listOf(Slot.POST_AM to "25–30 г", Slot.POST_PM to "30–40 г"), SuppPlan.scheduleFor("whey-protein", supp("на ночь")))
    }

    @Test fun dailyAmountOnDutyPostDutyAndRestDays() {
        val whey = SuppRepo.byId(c, "whey-protein")!!
        val mag = SuppRepo.byId(c, "magnesium")!!
        // Without a stored form, the daily amount is 0.
        assertEquals(0.0, Program.suppDailyAmount(c, "whey-protein", whey, LocalDate.of(2026, 9, 9)), 0.0)  // no form
        SuppFormStore.setForm(c, "whey-protein", "powder")
        SuppFormStore.setForm(c, "magnesium", "cap"); SuppFormStore.setMg(c, "magnesium", 200)
        // Defaults: Sunday is the rest day; Wednesday 2026-09-09 a run day. Duty on Monday 2026-09-07.
        DutyStore.add(c, LocalDate.of(2026, 9, 7))
        val days = listOf(LocalDate.of(2026, 9, 7), LocalDate.of(2026, 9, 8), LocalDate.of(2026, 9, 13), LocalDate.of(2026, 9, 9))
        // Whey uses the lower bound of each slot: 0 on the duty day, 30 on the day after, 0 on the
        // Sunday rest day, and 25 + 30 = 55 on the Wednesday run day.
        assertEquals(listOf(0.0, 30.0, 0.0, 55.0), days.map { Program.suppDailyAmount(c, "whey-protein", whey, it) })
        // Magnesium is one 200 mg capsule on every day except the duty day.
        assertEquals(listOf(0.0, 1.0, 1.0, 1.0), days.map { Program.suppDailyAmount(c, "magnesium", mag, it) })
    }

    @Test fun suppStatusRoundsAndDatesReorder() {
        // Creatine (breakfast) and magnesium (night) are taken every day without duty, so today's weekday doesn't matter.
        val today = LocalDate.now()
        assertNull(Program.suppStatus(c, "creatine-monohydrate"))  // no form
        SuppFormStore.setForm(c, "creatine-monohydrate", "powder")
        assertNull(Program.suppStatus(c, "creatine-monohydrate"))  // no stock
        SuppStockStore.set(c, "creatine-monohydrate", 32, today)
        Program.suppStatus(c, "creatine-monohydrate")!!.run {
            // 32 g at 5 g a day lasts 6 full days (6.4 rounded down), and the reorder date is 3
            // days before that.
            assertEquals(listOf(32.0, 5.0), listOf(remaining, avgDaily)); assertEquals(6, daysLeft); assertEquals(today.plusDays(3), reorderBy)
            assertEquals("г", unit)
        }
        SuppStockStore.set(c, "creatine-monohydrate", 32, today.minusDays(2))
        // Stock entered two days ago has been drawn down by 2 × 5 g, leaving 22 g, which is 4
        // days; the reorder date falls 1 day from now.
        Program.suppStatus(c, "creatine-monohydrate")!!.run { assertEquals(22.0, remaining, 0.0); assertEquals(today.plusDays(1), reorderBy) }
        SuppStockStore.set(c, "creatine-monohydrate", 12, today)
        // 12 g is 2 days, so 3 days earlier would fall in the past; the reorder date is held at
        // today.
        assertEquals(today, Program.suppStatus(c, "creatine-monohydrate")!!.reorderBy)

        SuppFormStore.setForm(c, "magnesium", "cap")
        SuppStockStore.set(c, "magnesium", 30, today)
        // 200 mg a night: 80 mg capsules are 2.5, rounded up to 3; 300 mg capsules are 0.67, taken as one.
        SuppFormStore.setMg(c, "magnesium", 80)
        // 30 capsules taken 3 a night last 10 days.
        assertEquals(10, Program.suppStatus(c, "magnesium")!!.daysLeft)
        SuppFormStore.setMg(c, "magnesium", 300)
        // 30 capsules taken 1 a night last 30 days.
        assertEquals(30, Program.suppStatus(c, "magnesium")!!.daysLeft)
    }
}
