package com.welmetro.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Маленькая шина события "план обновился".
 *
 * EN: [bump] increments the observable [version], so composables that read it re-compose.
 * RU: [bump] увеличивает наблюдаемую [version], и читающие её composable перекомпонуются.
 */
object PlanBus {
    var version by mutableStateOf(0)
    /**
     * Readers only need the value to change; its size carries no other meaning.
     */
    fun bump() { version++ }
}
