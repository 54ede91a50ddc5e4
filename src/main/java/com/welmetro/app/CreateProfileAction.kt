/*
 * Creates and saves a starter profile, refreshes the profile list, makes the new profile active,
 * then calls recalc.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal class CreateProfileAction(
  private val context: Context,
  private val profiles: MutableState<List<Profile>>,
  private val activeId: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    // The id is "p" plus the current epoch milliseconds, and every other field gets a fixed
    // starting value.
    val np = Profile("p${System.currentTimeMillis()}", "Друг", "м", 25, 178, 75, "<1", "", "home")
ProfileStore.save(context, np)
profiles.value = ProfileStore.all(context); activeId.value = np.id
recalc(context)
  }
}
