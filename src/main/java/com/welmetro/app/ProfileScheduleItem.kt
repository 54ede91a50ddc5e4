package com.welmetro.app

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement

@Composable fun LazyItemScope.ProfileScheduleItem(activeId: MutableState<String>, context: Context) {
            SectionTitle("Расписание: дни и окна")
            Text("Выбери дни зала и бассейна и ВРЕМЯ, когда реально можешь туда попасть. " +
                "Зал — в своё окно (по умолч. 11:30–13:00, Вт/Чт), бассейн — вечером. " +
                "Если день и бассейн, и зал — приоритет у бассейна. " +
                "Утро — всегда бег.", color = textLo, fontSize = 11.sp) 
            Spacer(Modifier.height(10.dp))
            // Reading activeId here ties the blocks below to the current id. When it changes,
            // every remember(uid) recomputes and the fields re-read SettingsStore instead of
            // keeping the previous id's values.
            val uid = activeId.value
            var gymDays by remember(uid) { mutableStateOf(SettingsStore.gymDays(context)) }
            var poolDays by remember(uid) { mutableStateOf(SettingsStore.poolDays(context)) }
            var offDays  by remember(uid) { mutableStateOf(SettingsStore.offDays(context)) }
            // These four hold the state object itself rather than delegating, so reads and writes
            // go through .value.
            var gymStart = remember(uid) { mutableStateOf(SettingsStore.gymStart(context)) }
            var gymEnd = remember(uid) { mutableStateOf(SettingsStore.gymEnd(context)) }
            var poolStart = remember(uid) { mutableStateOf(SettingsStore.poolStart(context)) }
            var poolEnd = remember(uid) { mutableStateOf(SettingsStore.poolEnd(context)) }
            // Each edit updates local state for the redraw and writes to SettingsStore at once.
            // There is no separate save step, so a value set here is stored before leaving the
            // screen.
            FieldLabel("Дни зала"); DayPicker(gymDays) { gymDays = it; SettingsStore.setGymDays(context, it) }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Start and end are stored independently, and nothing here checks that start comes
                // before end.
                TimeField("Зал с", gymStart.value, Modifier.weight(1f)) { gymStart.value = it; SettingsStore.setGymStart(context, it) }
                TimeField("Зал до", gymEnd.value, Modifier.weight(1f)) { gymEnd.value = it; SettingsStore.setGymEnd(context, it) }
            }
            Spacer(Modifier.height(12.dp))
            FieldLabel("Дни бассейна"); DayPicker(poolDays) { poolDays = it; SettingsStore.setPoolDays(context, it) }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                TimeField("Бассейн с", poolStart.value, Modifier.weight(1f)) { poolStart.value = it; SettingsStore.setPoolStart(context, it) }
                TimeField("Бассейн до", poolEnd.value, Modifier.weight(1f)) { poolEnd.value = it; SettingsStore.setPoolEnd(context, it) }
            }
            Spacer(Modifier.height(12.dp))
            FieldLabel("Выходные (не работаешь, тренируешься когда удобно)")
            DayPicker(offDays) { offDays = it; SettingsStore.setOffDays(context, it) }
            Spacer(Modifier.height(18.dp))
        }
