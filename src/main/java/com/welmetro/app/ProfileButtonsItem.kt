/*
 * Renders a row with a save button and, when more than one profile exists, a delete button,
 * followed by a spacer. Each handler writes through ProfileStore, reloads the stored profiles into
 * profilesState, sets activeIdState and then calls recalc.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ProfileButtonsItem(
    private val context: Context,
    private val active: Profile,
    private val nameState: MutableState<String>,
    private val sexState: MutableState<String>,
    private val ageState: MutableState<String>,
    private val heightState: MutableState<String>,
    private val weightState: MutableState<String>,
    private val expState: MutableState<String>,
    private val goalState: MutableState<String>,
    private val profilesState: MutableState<List<Profile>>,
    private val activeIdState: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both buttons use weight 1, so they split the row evenly, and save fills it alone
            // when delete is hidden.
            PillButton("Сохранить профиль", Modifier.weight(1f)) {
                // The saved profile is built on the active profile plus the seven edited field
                // texts.
                val p = editedProfile(active, nameState, sexState, ageState, heightState, weightState, expState, goalState)
                ProfileStore.save(context, p)
                profilesState.value = ProfileStore.all(context)
                // The saved profile's id becomes active, so it stays selected after a reload.
                activeIdState.value = p.id
                recalc(context)
            }
            // Deleting is only offered while another profile remains
            if (profilesState.value.size > 1) {
                PillButton("Удалить", Modifier.weight(1f), destructive = true) {
                    ProfileStore.delete(context, active.id)
                    profilesState.value = ProfileStore.all(context)
                    // After deletion the active id is read back from the store rather than chosen
                    // here.
                    activeIdState.value = ProfileStore.activeId(context)
                    recalc(context)
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
