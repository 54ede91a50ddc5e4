/*
 * Callback for the gym start time in minutes: it shows and saves the value under "gymStart", then
 * calls recalc last.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** Старт зала. */
class ProfileScreenGymStartChange(private val context: Context, private val gStart: MutableState<Int>) : (Int) -> Unit {
    override fun invoke(minutes: Int) {
        gStart.value = minutes; SettingsStore.setMins(context, "gymStart", minutes); recalc(context)
    }
}
