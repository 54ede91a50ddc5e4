/*
 * Switches the active profile when invoked: it saves the choice, updates the observed id, then
 * runs recalc.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ActivateProfileAction(
  private val context: Context,
  private val profile: Profile,
  private val activeId: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    ProfileStore.setActive(context, profile.id)
activeId.value = profile.id
recalc(context)
  }
}
