/*
 * Callback taking a lunch start in minutes: passes it to the lunch start state, saves it as
 * "lunchStart", then calls recalc.
 */
package com.welmetro.app

import android.content.Context

import androidx.compose.runtime.MutableState

class LunchStartHandler(
	private val context: Context,
	private val lStartState: MutableState<Int>
) : (Int) -> Unit {
	override fun invoke(minutes: Int) {
		updateLunchStart(lStartState, minutes)
		SettingsStore.setMins(context, "lunchStart", minutes)
		recalc(context)
	}
}
