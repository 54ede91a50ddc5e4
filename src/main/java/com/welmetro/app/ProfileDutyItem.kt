/*
 * Renders the duty section of a profile list: a title, help text, start and end time pickers, and
 * a duty calendar. Both times are read from SettingsStore and cached in Compose state keyed on the
 * active profile id, so switching profiles reloads them. A picked end time updates the state, is
 * saved under "dutyEnd", and then recalc is called. Start-time changes are handed to
 * DutyStartChange together with the shared state object.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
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

/**
 * Implements a composable function type over LazyItemScope, so an instance can be passed wherever
 * a lazy-list item content lambda is expected.
 */
internal class ProfileDutyItem(
    private val activeId: MutableState<String>,
    private val context: Context,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionTitle("Наряды (24 ч без тренировок)")
        Text("Отмечай дни наряда тапом по календарю (можно сразу на месяц вперёд). Заступаешь утром, сменяешься на следующий день — и этот следующий день авто-становится выходным с лёгким восстановлением. Наряд можно ставить и на выходной — учитывается.", color = textLo, fontSize = 11.sp)
        Spacer(Modifier.height(10.dp))

        // Duty times are reloaded whenever the active profile changes.
        val dStart = remember(activeId.value) { mutableStateOf(SettingsStore.dutyStart(context)) }
        // The end time is a delegated var written only by the lambda below, while dStart stays a
        // MutableState object because DutyStartChange needs the state itself to update it.
        var dEnd by remember(activeId.value) { mutableStateOf(SettingsStore.dutyEnd(context)) }
        // Both fields use weight(1f), so they split the row width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            TimeField("Заступаешь в", dStart.value, Modifier.weight(1f), onPick = DutyStartChange(context, dStart))
            // recalc runs after the store write, so anything it reads from settings already sees
            // the new end time.
            TimeField("Сменяешься в", dEnd, Modifier.weight(1f), onPick = {
                dEnd = it; SettingsStore.setMins(context, "dutyEnd", it); recalc(context)
            })
        }
        // Notes that the end time falls on the day after the duty day.
        Text("«Сменяешься» — время на следующий день после наряда.", color = textLo, fontSize = 10.sp, modifier = Modifier.padding(top = 4.dp))
        Spacer(Modifier.height(10.dp))
        // The calendar sits inside a padded surf1 panel with rounded corners.
        Column(Modifier.fillMaxWidth().background(surf1, RoundedCornerShape(16.dp)).padding(12.dp)) {
            DutyCalendar(context)
        }
        Spacer(Modifier.height(18.dp))
    }
}
