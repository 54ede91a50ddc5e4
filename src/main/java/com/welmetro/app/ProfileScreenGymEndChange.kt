/*
 * Callback for the gym end time in minutes: it shows and saves the value under "gymEnd", then
 * calls recalc.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** Конец зала. */
class ProfileScreenGymEndChange(private val context: Context, private val gEnd: MutableState<Int>) : (Int) -> Unit {
    override fun invoke(minutes: Int) {
        gEnd.value = minutes; SettingsStore.setMins(context, "gymEnd", minutes); recalc(context)
    }
}
