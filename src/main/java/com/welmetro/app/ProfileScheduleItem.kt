/*
 * Builds two sections of a profile screen as lazy-list item content: a training schedule (gym
 * days, pool days, days off, and the gym and pool time windows) and a work day (work hours and
 * lunch window). Both follow the same pattern. Each value lives in a local mutable state seeded
 * from SettingsStore and is shown in a DayPicker or TimeField. It is also handed, with the
 * Context, to a handler object built for that one field. The states are remembered against the
 * active profile id, so switching profiles drops them and reads the store again.
 */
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

/**
 * Must be called with a LazyItemScope receiver, for example inside an item block of a LazyColumn.
 * Each picker or time field gets the same state instance as its handler, so whatever the handler
 * writes into that state is what the next recomposition displays.
 */
@Composable fun LazyItemScope.ProfileScheduleItem(activeId: MutableState<String>, context: Context) {
            SectionTitle("Расписание: дни и окна")
            Text("Выбери дни зала и бассейна и ВРЕМЯ, когда реально можешь туда попасть. " +
                "Зал — в своё окно (по умолч. 11:30–13:00, Вт/Чт), бассейн — вечером. " +
                "Если день и бассейн, и зал — приоритет у бассейна. " +
                "Утро — всегда бег.", color = textLo, fontSize = 11.sp) 
            Spacer(Modifier.height(10.dp))
            // uid is the remember key for all seven states below. When it changes, for example on
            // a switch to another profile id, every block reruns and loads that profile's values.
            // Otherwise, values edited on screen survive recomposition.
            val uid = activeId.value
            val gymDays = remember(uid) { mutableStateOf(SettingsStore.gymDays(context)) }
            val poolDays = remember(uid) { mutableStateOf(SettingsStore.poolDays(context)) }
            val offDays  = remember(uid) { mutableStateOf(SettingsStore.offDays(context)) }
            val gymStart = remember(uid) { mutableStateOf(SettingsStore.gymStart(context)) }
            val gymEnd = remember(uid) { mutableStateOf(SettingsStore.gymEnd(context)) }
            val poolStart = remember(uid) { mutableStateOf(SettingsStore.poolStart(context)) }
            val poolEnd = remember(uid) { mutableStateOf(SettingsStore.poolEnd(context)) }
            FieldLabel("Дни зала"); DayPicker(gymDays.value, ProfileScreenGymDayToggle(context, gymDays))
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                TimeField("Зал с", gymStart.value, Modifier.weight(1f), ProfileScreenGymStartChange(context, gymStart))
                TimeField("Зал до", gymEnd.value, Modifier.weight(1f), ProfileScreenGymEndChange(context, gymEnd))
            }
            Spacer(Modifier.height(12.dp))
            FieldLabel("Дни бассейна"); DayPicker(poolDays.value, ProfileScreenPoolDayToggle(context, poolDays))
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                TimeField("Бассейн с", poolStart.value, Modifier.weight(1f), ProfileScreenPoolStartChange(context, poolStart))
                TimeField("Бассейн до", poolEnd.value, Modifier.weight(1f), PoolEndMinutesHandler(context, poolEnd))
            }
            Spacer(Modifier.height(12.dp))
            FieldLabel("Выходные (не работаешь, тренируешься когда удобно)")
            // Days off reuse the same DayPicker as gym and pool days but, unlike them, get no time
            // window.
            DayPicker(offDays.value, OffDayToggleHandler(context, offDays))
            Spacer(Modifier.height(18.dp))
        }

/**
 * Keeps the profile id state and Context as constructor fields, so Content needs no parameters.
 * One instance follows profile switches because activeId.value is read again on every composition.
 */
class ProfileWorkdayItem(
private val activeId: MutableState<String>,
private val context: Context
) {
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
                // Both fields carry weight 1f, so each takes half of the row after the 8.dp gap.
                // The lunch row below uses the same layout.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    TimeField("На работу к", wStart.value, Modifier.weight(1f), WorkStartHandler(context, wStart))
                    TimeField("Домой к", wEnd.value, Modifier.weight(1f), WorkEndHandler(context, wEnd))
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    TimeField("Обед с", lStart.value, Modifier.weight(1f), LunchStartHandler(context, lStart))
                    TimeField("Обед до", lEnd.value, Modifier.weight(1f), LunchEndHandler(context, lEnd))
                }
                Spacer(Modifier.height(18.dp))
    }
}
