/*
 * A callback that sets the shared sex state to the literal "ж".
 */
package com.welmetro.app

import androidx.compose.runtime.MutableState

internal class SetFemaleSexAction(private val sex: MutableState<String>) : () -> Unit {
  override fun invoke() {
    sex.value = "ж"
  }
}
