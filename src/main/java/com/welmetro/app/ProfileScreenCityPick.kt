/*
 * Callback for picking a listed city: the name is fixed at construction, then shown, saved and
 * announced through PlanBus.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** Выбор города. */
class ProfileScreenCityPick(private val nm: String, private val context: Context, private val city: MutableState<String>) : () -> Unit {
    override fun invoke() {
        city.value = nm; SettingsStore.setCity(context, nm); PlanBus.bump()
    }
}
