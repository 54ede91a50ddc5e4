/*
 * A callback that sets the shared sex state to the literal "м".
 */
package com.welmetro.app

import androidx.compose.runtime.MutableState

internal class SetMaleSexAction(private val sex: MutableState<String>) : () -> Unit {
  override fun invoke() {
    sex.value = "м"
  }
}
