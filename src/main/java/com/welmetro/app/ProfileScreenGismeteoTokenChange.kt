/*
 * Callback for the token field: each edit is shown, saved in SettingsStore, then announced by
 * bumping PlanBus.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** Смена токена Gismeteo. */
class ProfileScreenGismeteoTokenChange(private val context: Context, private val gToken: MutableState<String>) : (String) -> Unit {
    override fun invoke(token: String) {
        gToken.value = token; SettingsStore.setGismeteoToken(context, token); PlanBus.bump()
    }
}
