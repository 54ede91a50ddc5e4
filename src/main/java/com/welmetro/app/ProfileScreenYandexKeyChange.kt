/*
 * Callback for the key field: each edit is shown, saved in SettingsStore, then announced by
 * bumping PlanBus.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** Смена ключа Яндекс. */
class ProfileScreenYandexKeyChange(private val context: Context, private val yKey: MutableState<String>) : (String) -> Unit {
    override fun invoke(key: String) {
        yKey.value = key; SettingsStore.setYandexKey(context, key); PlanBus.bump()
    }
}
