package com.welmetro.app

import androidx.compose.runtime.MutableState

internal class SetFemaleSexAction(private val sex: MutableState<String>) : Function0<Unit> {
  /**
   * Writes "ж", the counterpart of SetMaleSexAction's "м".
   */
  public override fun invoke() {
    sex.value = "ж"
  }
}
