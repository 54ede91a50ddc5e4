/*
 * Flips one weekday in the stored pool days, then reloads the saved set into state before recalc
 * runs.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** Тумблер дня бассейна. */
class ProfileScreenPoolDayToggle(private val context: Context, private val poolD: MutableState<Set<Int>>) : (Int) -> Unit {
    override fun invoke(day: Int) {
        SettingsStore.toggleDay(context, "poolDays", day)
        // The set is read back from storage instead of being changed in place.
        poolD.value = SettingsStore.poolDays(context)
        recalc(context)
    }
}
