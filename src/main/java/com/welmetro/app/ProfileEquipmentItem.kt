/*
 * Renders a profile's equipment section as a two-column grid of toggle chips. Each key's flag is
 * loaded through eqOn into one state map, which is rebuilt whenever the active profile id changes.
 * Each chip click passes its key, the context and that map to onEquipToggle.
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileEquipmentItem(private val activeId: MutableState<String>,
        private val context: Context) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionTitle("Снаряжение (что есть)")
        // Pairs of storage key and shown label; this order fixes the chip order in the grid.
        val keys = listOf(
            "gym" to "Зал (штанга)",
            "bench" to "Скамья (жим)",
            "pool" to "Бассейн",
            "bike" to "Велосипед",
            "dumbbells" to "Гантели",
            "bar" to "Турник",
            "dips" to "Брусья",
            "vest" to "Жилет",
            "rope" to "Скакалка"
        )

        // Equipment flags are re-read whenever the active profile changes
        val eq = remember(activeId.value) {
            mutableStateOf(keys.associate { (k, _) -> k to eqOn(context, k) })
        }
        keys.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { (k, label) ->
                    EquipChip(
                        label = label,
                        selected = eq.value[k] == true,
                        modifier = Modifier.weight(1f),
                        onClick = { onEquipToggle(k, context, eq) }
                    )
                }
                // Nine keys leave a last row of one chip, so this spacer takes the empty half and
                // that chip keeps half width.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
            Spacer(Modifier.height(8.dp))
        }

        // Larger gap separating this section from the next list item.
        Spacer(Modifier.height(18.dp))
    }
}
