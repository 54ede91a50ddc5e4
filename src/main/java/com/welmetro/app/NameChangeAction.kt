/*
 * A callback that writes each edited name straight into the shared name state.
 */
package com.welmetro.app

import androidx.compose.runtime.MutableState

internal class NameChangeAction(private val name: MutableState<String>) : (String) -> Unit {
  override fun invoke(value: String) {
    name.value = value
  }
}
