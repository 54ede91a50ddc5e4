/*
 * Wraps one DayPlan as a slot function that hands each lookup to Program.slotMin.
 */
package com.welmetro.app

internal class PlanForSlotMinutes(val dp: Program.DayPlan) : (Slot) -> Int? {
    override fun invoke(slot: Slot): Int? = Program.slotMin(dp, slot)
}
