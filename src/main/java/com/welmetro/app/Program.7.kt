package com.welmetro.app

import android.content.Context
import java.time.LocalTime

class Program {

    private enum class Pm { UPPER, COMBAT, LOWER, TECHCOMBAT, CIRCUIT, CORE, SWIM, MOBILITY, REST, BARWORK }

    // ─────────────────────────── Your day plan ───────────────────────

    private fun fmt(min: Int) = "%d:%02d".format(min / 60, min % 60)

    /** PM training time: pool start for a swim, gym start for gym strength days when a gym is available,
     *  otherwise 18:30 on off-days or 30 minutes after work ends. Clamped to 05:00–20:30. */
    private fun pmTimeFor(c: Context, pm: Pm, isOff: Boolean): Int {
        val raw = when {
            pm == Pm.SWIM -> SettingsStore.poolStart(c)
            pm in listOf(Pm.UPPER, Pm.LOWER, Pm.CIRCUIT) && SettingsStore.hasGym(c) -> SettingsStore.gymStart(c)
            isOff -> 18 * 60 + 30
            else -> SettingsStore.workEnd(c) + 30
        }
        // Example: work ending 20:30 gives 21:00, which is clamped to 20:30.
        return raw.coerceIn(5 * 60, 20 * 60 + 30)
    }

    /** Work day: morning PT three hours before work (not before 05:00); work, lunch and
     *  the PM session come from the settings; sleep at 22:30. */
    private fun workDayPlan(c: Context, pmTrain: Int): DayPlan {
        val workStart = SettingsStore.workStart(c)
        val workEnd = SettingsStore.workEnd(c)
        val lunch = SettingsStore.lunchStart(c)
        // Example: work at 09:00 gives 06:00; work at 07:00 would give 04:00, so it is raised to
        // 05:00.
        val amTrain = (workStart - 3 * 60).coerceAtLeast(5 * 60)
        // Sessions starting before 15:00 count as midday; later ones as evening.
        return if (pmTrain < 15 * 60) {
            // Midday session: snack 90 min before it, dinner 2.5 h after work ends.
            DayPlan(
                amTrain - 15,
                amTrain,
                amTrain + 70,
                amTrain + 75,
                workStart + 60,
                lunch,
                maxOf(pmTrain - 90, workStart + 30),
                pmTrain - 20,
                pmTrain,
                pmTrain + 80,
                workEnd + 150,
                22 * 60 + 30,
            )
        } else {
            // Evening: snack 150 min before (not earlier than lunch + 2 h), dinner 20 min after
            // the 80-min session. Example: 18:30 gives snack 16:00, dinner 20:10.
            DayPlan(
                amTrain - 15,
                amTrain,
                amTrain + 70,
                amTrain + 75,
                workStart + 60,
                lunch,
                maxOf(pmTrain - 150, lunch + 2 * 60),
                pmTrain - 20,
                pmTrain,
                pmTrain + 80,
                pmTrain + 100,
                22 * 60 + 30,
            )
        }
    }

    /** Off-day: fixed morning anchors, PM session at the given time, sleep at 22:30. */
    private fun offDayPlan(pmTrain: Int): DayPlan {
        // Midday session: snack 90 min before it (not before 10:00), dinner at 21:00.
        return if (pmTrain < 15 * 60) {
            DayPlan(
                7 * 60 + 30,
                8 * 60,
                9 * 60 + 10,
                9 * 60 + 15,
                12 * 60,
                13 * 60,
                maxOf(pmTrain - 90, 10 * 60),
                pmTrain - 20,
                pmTrain,
                pmTrain + 80,
                21 * 60,
                22 * 60 + 30,
            )
        } else {
            // Evening: snack 150 min before (not before 15:00), dinner 20 min after the session
            // ends.
            DayPlan(
                7 * 60 + 30,
                8 * 60,
                9 * 60 + 10,
                9 * 60 + 15,
                12 * 60,
                13 * 60,
                maxOf(pmTrain - 150, 15 * 60),
                pmTrain - 20,
                pmTrain,
                pmTrain + 80,
                pmTrain + 100,
                22 * 60 + 30,
            )
        }
    }

    /**
     * Times are minutes from midnight. Caffeine goes 15 min and the pre-workout 10 min before AM
     * training; the night slot is 15 min before sleep.
     */
    internal fun slotMin(dp: DayPlan, slot: Slot): Int = when (slot) {
        Slot.CAFFEINE_AM -> dp.amTrain - 15
        Slot.PRE_AM -> dp.amTrain - 10
        Slot.POST_AM -> dp.postAm
        Slot.BREAKFAST -> dp.breakfast
        Slot.LUNCH -> dp.lunch
        Slot.PRE_PM -> dp.preEve
        Slot.POST_PM -> dp.postPm
        Slot.DINNER -> dp.dinner
        Slot.NIGHT -> dp.sleep - 15
    }

    private fun appendSupps(context: Context, list: MutableList<ScheduleEvent>, caffeine: Boolean, slotMin: (Slot) -> Int?) {
        val stack = StackStore.load(context)
        // An empty stack gives a single 07:30 hint event and no schedule.
        if (stack.isEmpty()) {
            list += ScheduleEvent(
                LocalTime.of(7, 30), EventType.SUPPLEMENT, "Добавки не выбраны",
                "Открой «Добавки → Мой микс» и добавь то, что купил — точное расписание приёма появится здесь."
            )
            return
        }
        // LinkedHashMap keeps slots in the order they first appear across the stack, so events are
        // added in that order.
        val bySlot = LinkedHashMap<Slot, MutableList<String>>()
        for (id in stack) {
            val s = SuppRepo.byId(context, id) ?: continue
            for ((slot, dose) in SuppPlan.scheduleFor(id, s)) {
                if (slot == Slot.CAFFEINE_AM && !caffeine) continue
                // Slots the caller maps to null are dropped for this day.
                if (slotMin(slot) == null) continue
                val base = if (dose.isBlank()) s.name else "${s.name} — $dose"
                // Optional unit form for the dose, appended in parentheses.
                val units = SuppDose.unitsLabel(context, id, dose)
                bySlot.getOrPut(slot) { mutableListOf() } += if (units != null) "$base ($units)" else base
            }
        }
        for ((slot, items) in bySlot) {
            val m = slotMin(slot) ?: continue
            if (items.isEmpty()) continue
            // LocalTime.of needs m in 0..1439; the hour is m / 60 and the minute is m % 60.
            list += ScheduleEvent(
                LocalTime.of(m / 60, m % 60), EventType.SUPPLEMENT,
                SuppPlan.slotTitle(slot), items.joinToString(" · ")
            )
        }
    }

}
