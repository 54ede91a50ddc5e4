/*
 * Flips one weekday in the stored gym days, reloads the whole set into state, then calls recalc.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** Тумблер дня зала. */
class ProfileScreenGymDayToggle(private val context: Context, private val gymD: MutableState<Set<Int>>) : (Int) -> Unit {
    override fun invoke(day: Int) {
        SettingsStore.toggleDay(context, "gymDays", day)
        // Reading the set back keeps the shown days equal to what SettingsStore actually holds.
        gymD.value = SettingsStore.gymDays(context)
        recalc(context)
    }
}
