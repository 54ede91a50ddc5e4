package com.welmetro.app

import android.content.Context
import androidx.compose.runtime.MutableState

class DutyStartChange(
    private val context: Context,
    private val dStart: MutableState<Int>
) : Function1<Int, Unit> {
    /**
     * recalc gets only the context, so the value is stored before it runs.
     */
    override fun invoke(it: Int) {
        dStart.value = it
        SettingsStore.setMins(context, "dutyStart", it)
        recalc(context)
    }
}
