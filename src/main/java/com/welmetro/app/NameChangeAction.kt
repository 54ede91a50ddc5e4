package com.welmetro.app

import androidx.compose.runtime.MutableState

internal class NameChangeAction(private val name: MutableState<String>) : Function1<String, Unit> {
  /**
   * Stores each edit verbatim; nothing is trimmed or checked here.
   */
  public override fun invoke(it: String) {
    name.value = it
  }
}
