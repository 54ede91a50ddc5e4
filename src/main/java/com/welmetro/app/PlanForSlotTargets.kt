/*
 * Builds per-slot values from constructor parameters. The three morning slots get none, and the
 * afternoon and night values are offset from their base and clamped.
 */
package com.welmetro.app

internal class PlanForSlotTargets(val pBreak: Int, val pLunch: Int, val pRec: Int, val cap: Int, val pDinner: Int, val pSleep: Int) : (Slot) -> Int? {
    override fun invoke(slot: Slot): Int? = when (slot) {
            Slot.CAFFEINE_AM, Slot.PRE_AM, Slot.POST_AM -> null
            Slot.BREAKFAST -> pBreak
            Slot.LUNCH -> pLunch
            // The value is floored at 0, so pRec 10 gives 0 rather than -5.
            Slot.PRE_PM -> (pRec - 15).coerceAtLeast(0)
            // The value is capped at cap, so pRec 1000 with cap 1050 gives 1050 rather than 1075.
            Slot.POST_PM -> (pRec + 75).coerceAtMost(cap)
            Slot.DINNER -> pDinner
            Slot.NIGHT -> (pSleep - 15).coerceAtLeast(0)
        }
}
