package com.welmetro.app

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Handles toggling a single off day.
 */
class OffDayToggleHandler(
	private val context: Context,
	private val offDaysState: MutableState<Set<Int>>
) : (Int) -> Unit {
	/**
	 * Toggles the day in the stored "offDays" setting, reloads the off days into the state
	 * and recalculates.
	 */
	override fun invoke(day: Int) {
		// The store does the toggle; the state is then reloaded from it so both hold the same set.
		SettingsStore.toggleDay(context, "offDays", day)
		updateOffDays(offDaysState, SettingsStore.offDays(context))
		recalc(context)
	}
}
