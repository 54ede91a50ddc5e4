/*
 * Callback taking a work end in minutes: passes it to the work end state, saves it as "workEnd",
 * then calls recalc.
 */
package com.welmetro.app

import android.content.Context

import androidx.compose.runtime.MutableState

class WorkEndHandler(
	private val context: Context,
	private val wEndState: MutableState<Int>
) : (Int) -> Unit {
	override fun invoke(minutes: Int) {
		updateWorkEnd(wEndState, minutes)
		SettingsStore.setMins(context, "workEnd", minutes)
		recalc(context)
	}
}
