/*
 * Fixed lookup giving four slots a constant minute value and every other slot null.
 */
package com.welmetro.app

internal val fixedSlots: ((Slot) -> Int?) = { s ->
        when (s) {
            Slot.BREAKFAST -> 540; Slot.LUNCH -> 780; Slot.DINNER -> 1200; Slot.NIGHT -> 1335
            else -> null
        }
    }
