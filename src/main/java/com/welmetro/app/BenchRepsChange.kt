/*
 * Applies a bench reps edit to screen state, saved settings, then recalculation.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal class BenchRepsChange(private val context: Context, private val benchReps: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        benchReps.value = v
        // Blank or non-numeric text is saved as 0.
        SettingsStore.setBenchReps(context, v.toIntOrNull() ?: 0)
        recalc(context)
    }
}
