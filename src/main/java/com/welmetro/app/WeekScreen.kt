/*
 * Builds the Week tab as one scrolling list: seven day cards, the training phases, test targets,
 * Cooper test notes with the active profile's norm, and the test-day plan. Sessions, targets,
 * profile, Cooper data and norm are loaded in remember blocks keyed on PlanBus.version. The open
 * day index is plain state, so it survives those reloads. Only one day card is expanded at a time,
 * and tapping it again collapses it.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/** Вкладка «Неделя»: сетка недели, фазы, цели сдачи, тест Купера и план дня сдачи. */
@Composable
fun WeekScreen(context: Context) {
    val version = PlanBus.version
    // Not remembered, so the today border and the phase rows use the date of the latest
    // recomposition.
    val today = LocalDate.now()
    val week = remember(version) { Program.weekSessions(context) }
    val targets = remember(version) { Program.testTargets(context) }
    val profile = remember(version) { ProfileStore.active(context) }
    val cooper = remember(version) { CooperRepo.load(context) }
    val norm = remember(version) { CooperRepo.normFor(context, profile.sex, profile.age) }
    val open = remember { mutableIntStateOf(-1) }   // раскрытый день
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp)) {
        item { SectionTitle("Эта неделя") }
        // A card counts as today when its index equals dayOfWeek.value - 1, so index 0 is matched
        // on Monday; a tap opens that day, or sets -1 to close it if it is already open.
        itemsIndexed(week) { i, s ->
            DayCard(s, i == today.dayOfWeek.value - 1, open.intValue == i) { open.intValue = if (open.intValue == i) -1 else i }
        }
        item { SectionTitle("Фазы подготовки") }
        // The current phase gets a dark green fill and a green border; the other rows have a
        // transparent border so every row keeps the same size.
        items(Program.phaseRows(today)) { r ->
            Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)
                .background(if (r.isCurrent) GreenDeep else Surf1, RoundedCornerShape(14.dp))
                .border(1.dp, if (r.isCurrent) Green else Color.Transparent, RoundedCornerShape(14.dp)).padding(12.dp)) {
                Row {
                    Text(r.name + if (r.isCurrent) " · сейчас" else "", Modifier.weight(1f), color = TextHi, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(r.range, color = Amber, fontSize = 12.sp)
                }
                Text(r.about, color = TextLo, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
        item {
            // The title prints the test date as day.month.year, with two-digit day and month.
            SectionTitle("Нормативы · %02d.%02d.%d".format(Program.TEST_DATE.dayOfMonth, Program.TEST_DATE.monthValue, Program.TEST_DATE.year))
            Row(Modifier.fillMaxWidth().padding(bottom = 8.dp).background(Surf1, RoundedCornerShape(14.dp)).padding(12.dp)) {
                // Each target takes an equal-width column, so all targets share one row however
                // many there are.
                targets.forEach { t ->
                    Column(Modifier.weight(1f)) {
                        Text(t.label, color = TextLo, fontSize = 10.sp)
                        Text(t.value, color = TextHi, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        item { SectionTitle("Тест Купера") }
        item { NoteCard("Суть", cooper.overview) }
        item { NoteCard("Как проводить", cooper.howTo) }
        item { NoteCard("Снаряжение", cooper.equipment) }
        item { NoteCard("Формула VO₂max", cooper.vo2maxFormula) }
        item { NoteCard("Советы", cooper.protocolTips.joinToString("\n") { "• $it" }) }
        // levels is null when no norm exists for the profile's sex and age, and the card then says
        // that there is no norm for that age.
        item {
            // Норматив по полу и возрасту активного профиля.
            val levels = norm?.let { listOf("Отлично" to it.excellent, "Хорошо" to it.good,
                "Удовлетворительно" to it.average, "Ниже среднего" to it.belowAvg, "Плохо" to it.poor) }
            NoteCard(norm?.let { "Твой норматив (${it.sex}, ${it.ageRange})" } ?: "Норматив",
                levels?.joinToString("\n") { (l, v) -> "$l: $v м" } ?: "Для возраста ${profile.age} норматива нет.")
        }
        // Each variant becomes one card, with its description, how-to and scoring on separate
        // lines.
        items(cooper.variants) { v -> NoteCard("Вариант: ${v.name}", listOf(v.description, v.howTo, v.scoring).joinToString("\n")) }
        // Alternatives are name and reason pairs, printed as bullet lines.
        item { NoteCard("Альтернативы", cooper.alternatives.joinToString("\n") { (n, r) -> "• $n — $r" }) }
        item { NoteCard("Как улучшить", cooper.improveTips.joinToString("\n") { "• $it" }) }
        item { SectionTitle("День сдачи") }
        // testDay holds title and body pairs, and each pair gets one card.
        items(Program.testDay) { (title, body) -> NoteCard(title, body) }
    }
}

// День недели: отметка наряда/отдыха или нагрузка, AM и PM; тап раскрывает описание.
@Composable
private fun DayCard(s: Program.DaySession, isToday: Boolean, open: Boolean, onClick: () -> Unit) {
    // Rest days use the Surf2 background, and today's card gets a green border.
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)
        .background(if (s.rest) Surf2 else Surf1, RoundedCornerShape(14.dp))
        .border(1.dp, if (isToday) Green else Color.Transparent, RoundedCornerShape(14.dp))
        .clickable(onClick = onClick).padding(12.dp)) {
        Row {
            Text(s.name, Modifier.weight(1f), color = TextHi, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // On a rest day the top-right slot shows the morning title in place of the load label.
            Text(if (s.rest) s.amTitle else Program.loadLabel(s.load), color = if (s.rest) Amber else TextLo, fontSize = 11.sp)
        }
        // Rest days always show the morning detail and have no Утро line, while training days show
        // that detail only when the card is open.
        if (s.rest) Text(s.amDetail, color = TextLo, fontSize = 11.sp)
        else Text("Утро · ${s.amTitle}", color = TextHi, fontSize = 12.sp)
        if (open && !s.rest) Text(s.amDetail, color = TextLo, fontSize = 11.sp)
        Text("${s.pmWhen} · ${s.pmTitle}", color = TextHi, fontSize = 12.sp)
        // The evening detail appears only while the card is open.
        if (open) Text(s.pmDetail, color = TextLo, fontSize = 11.sp)
    }
}
