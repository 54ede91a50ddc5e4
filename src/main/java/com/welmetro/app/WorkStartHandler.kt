/*
 * Callback taking a work start in minutes: passes it to the work start state, saves it as
 * "workStart", then calls recalc.
 */
package com.welmetro.app

import android.content.Context

import androidx.compose.runtime.MutableState

class WorkStartHandler(
	private val context: Context,
	private val wStartState: MutableState<Int>
) : (Int) -> Unit {
	override fun invoke(minutes: Int) {
		updateWorkStart(wStartState, minutes)
		SettingsStore.setMins(context, "workStart", minutes)
		recalc(context)
	}
}
