package com.welmetro.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ProfileScheduleItem(
private val activeId: MutableState<String>,
private val context: Context
) {
    /**
     * Extension on LazyItemScope so the section can sit inside a lazy list item. Reading
     * activeId.value here makes a profile switch reload all four times.
     */
    @Composable
    fun LazyItemScope.Content() {
                SectionTitle("Рабочий день")
                Text(
                    "Тайминг подстраивает тренировки и приёмы пищи. В рабочие дни утро — до работы, силовая/вечер — после, обед на работе. Меняй время — план и напоминания пересчитываются сразу.",
                    color = textLo, fontSize = 11.sp
                )
                Spacer(Modifier.height(10.dp))
                // Times are re-read from the store whenever the active profile changes
                val wStart  = remember(activeId.value) { mutableStateOf(SettingsStore.workStart(context)) }
                val wEnd    = remember(activeId.value) { mutableStateOf(SettingsStore.workEnd(context)) }
                val lStart  = remember(activeId.value) { mutableStateOf(SettingsStore.lunchStart(context)) }
                val lEnd    = remember(activeId.value) { mutableStateOf(SettingsStore.lunchEnd(context)) }
                // Weights of 1f split the row evenly between the two fields.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each handler receives the same state its field shows. The store is re-read
                    // only when the profile changes, so an edit reaches the screen only through
                    // that state.
                    TimeField("На работу к", wStart.value, Modifier.weight(1f), WorkStartChange(context, wStart))
                    TimeField("Домой к", wEnd.value, Modifier.weight(1f), WorkEndChange(context, wEnd))
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    TimeField("Обед с", lStart.value, Modifier.weight(1f), LunchStartChange(context, lStart))
                    TimeField("Обед до", lEnd.value, Modifier.weight(1f), LunchEndChange(context, lEnd))
                }
                Spacer(Modifier.height(18.dp))
    }
}
