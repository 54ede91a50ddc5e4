/*
 * Callback for the pool start time in minutes: it shows and saves the value under "poolStart",
 * then calls recalc last.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** Старт бассейна. */
class ProfileScreenPoolStartChange(private val context: Context, private val pStart: MutableState<Int>) : (Int) -> Unit {
    override fun invoke(minutes: Int) {
        pStart.value = minutes; SettingsStore.setMins(context, "poolStart", minutes); recalc(context)
    }
}
