/*
 * Takes a new duty-start value in minutes, stores it in the shared Compose state, saves it, then
 * recalculates.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.runtime.MutableState

class DutyStartChange(
    private val context: Context,
    private val dStart: MutableState<Int>
) : (Int) -> Unit {
    override fun invoke(minutes: Int) {
        dStart.value = minutes
        SettingsStore.setMins(context, "dutyStart", minutes)
        // Runs last, after the new value is both in state and saved.
        recalc(context)
    }
}
