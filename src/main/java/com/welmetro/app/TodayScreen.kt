/*
 * Builds the Today tab as one scrolling list: a summary card, the readiness check with an optional
 * Health Connect suggestion, today's weather, the day's plan grouped by part of day with done
 * checkboxes, a tomorrow card and a day note. The plan, readiness level, done set, note, tomorrow
 * brief and city are read in remember blocks keyed on PlanBus.version, so they are re-read only
 * when that value changes. Health and weather data load in LaunchedEffect coroutines and are
 * written to state on the main thread. Readiness marks go through setLevel, which stores the level
 * before calling recalc, and checkbox and note edits are saved at once.
 */
package com.welmetro.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.ZoneId

// Вопросы чека готовности; ответ 0 — хорошо, 1 — так себе, 2 — плохо.
private val QUESTIONS = listOf("Сон", "Усталость", "Мышцы и связки", "Утренний пульс", "Настрой")
private val ANSWERS = listOf("хорошо", "так себе", "плохо")

/**
 * Splits the day by hour only: 11:59 is MORNING, 12:00 is DAY, and 18:00 or later is EVENING.
 */
private fun partOf(t: LocalTime) = when {
    t.hour < 12 -> DayPart.MORNING
    t.hour < 18 -> DayPart.DAY
    else -> DayPart.EVENING
}

/** Вкладка «Сегодня»: сводка, чек готовности, погода, план дня с отметками, завтра и заметка. */
@Composable
fun TodayScreen(context: Context) {
    val version = PlanBus.version
    // Kept with the other version-keyed values, so the date stays the one read at the last version
    // change even after midnight passes.
    val today = remember(version) { LocalDate.now() }
    val plan = remember(version) { Program.planFor(context, today) }
    val level = remember(version) { ReadinessStore.level(context, today) }
    // Done ids are stored per date under the ISO date string and held in a local var, so checkbox
    // taps recompose without re-reading the store.
    var done by remember(version) { mutableStateOf(DoneStore.load(context, today.toString())) }
    var note by remember(version) { mutableStateOf(DayNoteStore.note(context, today)) }
    val tomorrow = remember(version) { Program.tomorrowBrief(context, today) }
    val city = remember(version) { SettingsStore.city(context) }
    // Not keyed on version, so the answers survive plan reloads; each starts at 0 and is indexed
    // by its question's position in QUESTIONS.
    val answers = remember { mutableStateListOf(0, 0, 0, 0, 0) }
    val snapshot = remember { mutableStateOf<HealthSnapshot?>(null) }
    // Keyed on city, so a new city resets the text to the placeholder while the effect below
    // fetches again.
    val weather = remember(city) { mutableStateOf("…") }
    // Состояние пишется на главном потоке: под тестовым диспетчером Compose корутина после IO
    // продолжается на потоке IO, и перекомпоновка ушла бы туда же.
    LaunchedEffect(Unit) { HealthRepo.snapshot(context).let { withContext(Dispatchers.Main) { snapshot.value = it } } }
    LaunchedEffect(city) {
        val w = WeatherRepo.week(context, city)
        val day = w?.days?.find { it.date == today }
        val run = WeatherRepo.runNote(day)
        // Источник, температура сейчас (если он её даёт) и сегодняшние мин…макс.
        val head = w?.let { listOfNotNull(it.source, it.nowTemp?.let { t -> "сейчас $t°" },
            day?.let { d -> "${d.cond} ${d.tMin ?: "?"}…${d.tMax ?: "?"}°".trim() }).joinToString(" · ") }
        // The text joins up to three lines: the head, the run note when it is not blank, and
        // WeatherRepo.lastError when it is set, with the fallback shown if all are missing; for
        // source S, now 3, cond ясно, min -2 and max 5 the head reads S · сейчас 3° · ясно -2…5°,
        // and a missing min or max prints as ?.
        val text = listOfNotNull(head, run.ifBlank { null }, WeatherRepo.lastError).joinToString("\n")
            .ifBlank { "Нет прогноза на сегодня" }
        withContext(Dispatchers.Main) { weather.value = text }
    }
    // Напоминания приходят уведомлениями: с Android 13 на них нужно разрешение.
    val notifPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Runs only on API 33 or later and only while the permission is missing; the launcher's result
    // callback is empty, so a refusal changes nothing on this screen.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // Used by both the check button and the Health Connect accept button, so both paths store
    // today's level before recalc runs.
    val setLevel: (String) -> Unit = { l -> ReadinessStore.set(context, today, l); recalc(context) }
    // Read on every recomposition and not remembered, so the row highlighting moves on only when
    // the screen recomposes.
    val now = LocalTime.now()
    // Идёт последнее из наступивших событий; всё раньше него — прошло.
    val current = plan.lastOrNull { !it.time.isAfter(now) }?.time

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp)) {
        item {
            Text("План на день", color = TextHi, fontSize = 22.sp, fontWeight = FontWeight.Black)
            // days is negative once the test date has passed, which switches the text to сдача
            // прошла; a value of 0 still shows до сдачи 0 дн.
            val days = Program.daysToTest(today)
            val (am, pm) = Program.focusFor(context, today)
            TodayCard {
                // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so the array is indexed
                // 0..6; the date prints day then month, for example 05.03.
                Text("${Program.RU_DOW_FULL[today.dayOfWeek.value - 1]}, %02d.%02d".format(today.dayOfMonth, today.monthValue),
                    color = Amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("Фаза: ${Program.phaseFor(today).rus} · " + if (days >= 0) "до сдачи $days дн." else "сдача прошла",
                    color = TextHi, fontSize = 13.sp)
                Text("Нагрузка: ${Program.loadFor(context, today)}", color = TextHi, fontSize = 13.sp)
                Text("Фокус: $am · $pm", color = TextHi, fontSize = 13.sp)
                if (Program.isDeloadWeek(today)) Text("🔻 Разгрузочная неделя", color = Green, fontSize = 13.sp)
            }
        }
        item {
            TodayCard {
                SectionTitle(Program.readinessTitle(level ?: ""))
                if (level != null) Text(Program.readinessAdvice(level), color = TextLo, fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 8.dp))
                // Each question row shows the three answers as segments, and a tap writes that
                // answer's index into answers at the question's position.
                QUESTIONS.forEachIndexed { q, text ->
                    Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(text, color = TextLo, fontSize = 11.sp, modifier = Modifier.weight(1.2f))
                        ANSWERS.forEachIndexed { a, label ->
                            SegBtn(label, answers[q] == a, Modifier.weight(1f)) { answers[q] = a }
                        }
                    }
                }
                // The level is computed from the current answers only at the moment the button is
                // tapped.
                PillButton("Отметить готовность", Modifier.fillMaxWidth()) { setLevel(Program.readinessLevel(answers)) }
                // This block is shown only once the snapshot has loaded and is not null.
                snapshot.value?.let { s ->
                    val suggested = HealthRepo.suggestLevel(s)
                    Text("Health Connect: ${Program.readinessTitle(suggested)}", color = TextHi, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
                    // Each metric is left out when it is null, and a baseline appears in brackets
                    // only next to its own metric; steps are always listed.
                    Text(listOfNotNull(s.sleepH?.let { "сон %.1f ч".format(it) },
                        s.restingHr?.let { "пульс покоя $it" + (s.restingBaseline?.let { b -> " (база $b)" } ?: "") },
                        s.hrvMs?.let { "HRV %.0f мс".format(it) + (s.hrvBaseline?.let { b -> " (база %.0f)".format(b) } ?: "") },
                        "шаги ${s.steps}").joinToString(" · "), color = TextLo, fontSize = 12.sp)
                    // Start instants are shown in the device time zone with the seconds dropped,
                    // so 07:05:42 prints as 07:05.
                    s.workouts.sortedWith(HcWorkoutStartComparator()).forEach { w ->
                        Text("${w.name} ${w.start.atZone(ZoneId.systemDefault()).toLocalTime().withSecond(0).withNano(0)} · ${w.minutes} мин",
                            color = TextLo, fontSize = 12.sp)
                    }
                    PillButton("Принять", Modifier.padding(top = 6.dp)) { setLevel(suggested) }
                }
            }
        }
        item {
            TodayCard {
                FieldLabel(if (city.isBlank()) "Погода" else "Погода · $city")
                Text(weather.value, color = TextHi, fontSize = 13.sp)
            }
        }
        // Parts appear in DayPart declaration order, and a part with no events gets neither a
        // title nor rows.
        for (part in DayPart.values()) {
            val rows = plan.filter { partOf(it.time) == part }
            if (rows.isEmpty()) continue
            item { SectionTitle(part.rus) }
            items(rows) { e ->
                val state = when {
                    current == null || e.time.isAfter(now) -> RowState.FUTURE
                    e.time == current -> RowState.ACTIVE
                    else -> RowState.PAST
                }
                // A tap adds or removes the id and saves the whole set for today straight away.
                PlanRow(e, state, e.id in done) { on ->
                    done = if (on) done + e.id else done - e.id
                    DoneStore.save(context, today.toString(), done)
                }
            }
        }
        item {
            TodayCard {
                SectionTitle("Завтра · ${tomorrow.weekday}")
                if (tomorrow.special.isNotBlank()) Text(tomorrow.special, color = Green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("Подъём ${tomorrow.wake}", color = TextHi, fontSize = 13.sp)
                Text("${tomorrow.amFocus} · ${tomorrow.pmFocus}", color = TextHi, fontSize = 13.sp)
                Text(tomorrow.purpose, color = TextLo, fontSize = 12.sp)
            }
        }
        item {
            // Every keystroke updates the field and also writes the note through
            // Program.setDayNote.
            OutlinedTextField(note, { note = it; Program.setDayNote(context, today, it) }, Modifier.fillMaxWidth(),
                label = { Text("Заметка к дню") }, shape = RoundedCornerShape(14.dp))
        }
    }
}

// Строка плана: отметка «сделано», время, заголовок; тап по тексту раскрывает описание.
@Composable
private fun PlanRow(e: ScheduleEvent, state: RowState, done: Boolean, onDone: (Boolean) -> Unit) {
    // The open flag is local to the composed row and starts collapsed.
    var open by remember { mutableStateOf(false) }
    val active = state == RowState.ACTIVE
    // Past rows dim their time and title, while the active row gets the Surf2 background, a green
    // time and a bold title.
    val main = if (state == RowState.PAST) TextLo else TextHi
    Row(Modifier.fillMaxWidth().padding(bottom = 6.dp)
        .background(if (active) Surf2 else Surf1, RoundedCornerShape(14.dp)).padding(6.dp),
        verticalAlignment = Alignment.Top) {
        // The checkbox is tagged with the event id so that tests can find it.
        Checkbox(done, onDone, Modifier.testTag(e.id), colors = CheckboxDefaults.colors(checkedColor = Green, checkmarkColor = OnAccent, uncheckedColor = TextLo))
        Text(e.time.toString(), color = if (active) Green else main, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.width(48.dp).padding(top = 12.dp))
        Column(Modifier.weight(1f).clickable { open = !open }.padding(top = 12.dp, end = 6.dp)) {
            Text(e.title, color = main, fontSize = 13.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
            // A collapsed row shows at most two lines of detail.
            Text(e.detail, color = TextLo, fontSize = 11.sp, maxLines = if (open) Int.MAX_VALUE else 2)
        }
    }
}

@Composable
private fun TodayCard(content: @Composable ColumnScope.() -> Unit) {
    // Shared card layout: full width, a top gap, a rounded Surf1 background and inner padding
    // around a column holding the given content.
    Column(Modifier.fillMaxWidth().padding(top = 8.dp).background(Surf1, RoundedCornerShape(14.dp)).padding(12.dp), content = content)
}
