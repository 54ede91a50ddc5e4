/*
 * Callback for a typed city name: it sets the shown state, saves it in SettingsStore, then bumps
 * PlanBus last.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** Смена города. */
class ProfileScreenCityChange(private val context: Context, private val city: MutableState<String>) : (String) -> Unit {
    override fun invoke(name: String) {
        city.value = name; SettingsStore.setCity(context, name); PlanBus.bump()
    }
}
