/*
 * Callback taking a lunch end in minutes: passes it to the lunch end state, saves it as
 * "lunchEnd", then calls recalc.
 */
package com.welmetro.app

import android.content.Context

import androidx.compose.runtime.MutableState

class LunchEndHandler(
	private val context: Context,
	private val lEndState: MutableState<Int>
) : (Int) -> Unit {
	override fun invoke(minutes: Int) {
		updateLunchEnd(lEndState, minutes)
		SettingsStore.setMins(context, "lunchEnd", minutes)
		recalc(context)
	}
}
