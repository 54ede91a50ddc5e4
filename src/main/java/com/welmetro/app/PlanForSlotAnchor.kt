package com.welmetro.app

/**
 * Minutes from midnight. A ds of 420 gives breakfast at 345; a ds of 360 clamps it to 315.
 */
internal class PlanForSlotAnchor(val ds: Int) : (Slot) -> Int? {
    override fun invoke(slot: Slot): Int? = when (slot) {
            // Завтрак за 75 минут до ds, но не раньше 05:15; обед 13:30; ужин 19:00.
            Slot.BREAKFAST -> (ds - 75).coerceAtLeast(315)
            Slot.LUNCH -> 13 * 60 + 30
            Slot.DINNER -> 19 * 60
            else -> null
        }
}
