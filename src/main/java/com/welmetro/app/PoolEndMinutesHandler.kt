package com.welmetro.app

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Handles a new pool end time given in minutes.
 */
class PoolEndMinutesHandler(
	private val context: Context,
	private val pEndState: MutableState<Int>
) : (Int) -> Unit {
	/**
	 * Passes the minutes to the state, saves them as "poolEnd" in the settings and recalculates.
	 */
	override fun invoke(minutes: Int) {
		updatePoolEnd(pEndState, minutes)
		SettingsStore.setMins(context, "poolEnd", minutes)
		// recalc gets only the context, not the minutes, so it runs last, after the setting is
		// saved.
		recalc(context)
	}
}
