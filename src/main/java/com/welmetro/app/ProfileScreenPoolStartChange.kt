package com.welmetro.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** Старт бассейна. */
class ProfileScreenPoolStartChange(private val context: Context, private val pStart: MutableState<Int>) : (Int) -> Unit {
    /**
     * The value is in minutes, saved under "poolStart", then the plan is recalculated.
     */
    override fun invoke(it: Int) {
        pStart.value = it; SettingsStore.setMins(context, "poolStart", it); recalc(context)
    }
}
