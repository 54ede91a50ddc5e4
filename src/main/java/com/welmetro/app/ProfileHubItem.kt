/*
 * Shows ProfileHub as a list entry and stores each section key it reports into the shared section
 * state.
 */
package com.welmetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ProfileHubItem(private val section: MutableState<String>) {
  @Composable
public operator fun invoke(
  item: LazyItemScope,
) {
    ProfileHub(onOpen = { s ->
  section.value = s
})
  }
}
