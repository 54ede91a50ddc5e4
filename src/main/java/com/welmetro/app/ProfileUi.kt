/*
 * Provides the shared Compose pieces of the profile screens, all colored from the current palette
 * values. Most take a caller-owned value and report changes through a callback, leaving storage to
 * the caller. DutyCalendar and onEquipToggle write to stores themselves and call recalc, which
 * bumps PlanBus. The bump in turn makes screens keyed on PlanBus.version reload their data.
 * editedProfile and the update* setters only move form state into a Profile or state object,
 * without saving anything.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth

/** Общие элементы экрана профиля. */

private val DOW_SHORT = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")
/**
 * Indexed by monthValue - 1, so January is 0.
 */
private val RU_MONTHS = listOf(
    "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
    "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"
)

@Composable
fun SectionTitle(text: String) {
    Text(text, color = TextHi, fontSize = 15.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 8.dp))
}

@Composable
fun FieldLabel(text: String) {
    Text(text, color = TextLo, fontSize = 11.sp, modifier = Modifier.padding(bottom = 4.dp))
}

/** Время в минутах от полуночи; тап открывает выбор часов и минут, onPick получает минуты. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimeField(label: String, minutes: Int, modifier: Modifier, onPick: (Int) -> Unit) {
    // Dialog visibility is local to this field and starts closed.
    var open by remember { mutableStateOf(false) }
    Column(modifier) {
        FieldLabel(label)
        Box(
            Modifier.fillMaxWidth().background(Surf1, RoundedCornerShape(14.dp))
                .border(1.dp, Surf2, RoundedCornerShape(14.dp))
                .clickable { open = true }.padding(horizontal = 14.dp, vertical = 12.dp)
        ) {
            // Example: 545 minutes shows "09:05".
            Text("%02d:%02d".format(minutes / 60, minutes % 60), color = TextHi, fontSize = 16.sp)
        }
    }
    if (open) {
        // Created each time the dialog opens and seeded from the current minutes, so an earlier
        // cancelled edit is not kept.
        val st = rememberTimePickerState(minutes / 60, minutes % 60, is24Hour = true)
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton({ open = false; onPick(st.hour * 60 + st.minute) }) { Text("Готово") }
            },
            dismissButton = { TextButton({ open = false }) { Text("Отмена") } },
            title = { Text(label) },
            text = { TimePicker(st) }
        )
    }
}

/** Кнопка сегмента: выбранная — акцентом. */
@Composable
fun SegBtn(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The weight or width comes from the caller's modifier, so a row of these shares space evenly.
    Box(
        modifier.background(if (selected) Green else Surf2, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = if (selected) OnAccent else TextHi, fontSize = 12.sp, maxLines = 1)
    }
}

/** Числовое поле; текст отдаётся как введён. */
@Composable
fun NumField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier) {
    Column(modifier) {
        FieldLabel(label)
        OutlinedTextField(
            value, onChange, Modifier.fillMaxWidth(), singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            shape = RoundedCornerShape(14.dp)
        )
    }
}

/** Дни недели 1=Пн..7=Вс; тап по дню отдаёт его номер. */
@Composable
fun DayPicker(selected: Set<Int>, onToggle: (Int) -> Unit) {
    // Position i is reported as day i + 1, so "Пн" is 1 and "Вс" is 7. Whether the day is added or
    // removed is up to the caller.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        DOW_SHORT.forEachIndexed { i, d ->
            SegBtn(d, (i + 1) in selected, Modifier.weight(1f)) { onToggle(i + 1) }
        }
    }
}

@Composable
fun PillButton(text: String, modifier: Modifier, destructive: Boolean = false, onClick: () -> Unit) {
    // RoundedCornerShape(50) is a 50 percent corner radius, giving a pill. destructive swaps to a
    // Surf2 fill with the theme's error text color.
    Button(
        onClick, modifier, shape = RoundedCornerShape(50),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (destructive) Surf2 else Green,
            contentColor = if (destructive) MaterialTheme.colorScheme.error else OnAccent
        )
    ) { Text(text, fontWeight = FontWeight.Bold, maxLines = 1) }
}

/** Круг с первой буквой имени. */
@Composable
fun Avatar(name: String, size: Dp, fontSize: TextUnit, bg: Color, color: Color) {
    Box(Modifier.size(size).background(bg, CircleShape), contentAlignment = Alignment.Center) {
        // An empty name gives an empty string, so the circle is blank.
        Text(name.take(1).uppercase(), color = color, fontSize = fontSize, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun EquipChip(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier.background(if (selected) GreenDeep else Surf1, RoundedCornerShape(14.dp))
            .border(1.dp, if (selected) Green else Surf2, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Text((if (selected) "✓ " else "") + label, color = if (selected) TextHi else TextLo, fontSize = 12.sp, maxLines = 1)
    }
}

/**
 * Month view of the active profile's duty dates; a tap adds or removes the date in DutyStore, then
 * recalc. The dates are re-read on every PlanBus bump, so a profile switch shows that profile's dates.
 */
@Composable
fun DutyCalendar(context: Context) {
    // Reading PlanBus.version here makes each bump recompose this calendar and re-key the dates
    // below.
    val version = PlanBus.version
    var dates by remember(version) { mutableStateOf(DutyStore.all(context)) }
    // Not keyed on the version, so the shown month stays put across profile switches.
    var month by remember { mutableStateOf(YearMonth.now()) }
    val today = LocalDate.now()
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton({ month = month.minusMonths(1) }) { Text("‹", color = TextHi, fontSize = 18.sp) }
        Text("${RU_MONTHS[month.monthValue - 1]} ${month.year}", Modifier.weight(1f),
            color = TextHi, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        TextButton({ month = month.plusMonths(1) }) { Text("›", color = TextHi, fontSize = 18.sp) }
    }
    Row(Modifier.fillMaxWidth()) {
        DOW_SHORT.forEach { Text(it, Modifier.weight(1f), color = TextLo, fontSize = 10.sp, textAlign = TextAlign.Center) }
    }
    Spacer(Modifier.height(4.dp))
    // Leading blanks put the 1st under its weekday; the last week is padded to seven cells.
    val cells = List(month.atDay(1).dayOfWeek.value - 1) { null } + (1..month.lengthOfMonth()).map { month.atDay(it) }
    // Example: a 31-day month starting on Wednesday (value 3) gets 2 blanks and 33 cells. That
    // makes five weeks, and the last one gets 2 trailing blanks.
    cells.chunked(7).forEach { week ->
        Row(Modifier.fillMaxWidth()) {
            (week + List(7 - week.size) { null }).forEach { d ->
                if (d == null) Spacer(Modifier.weight(1f))
                else {
                    // Dates are held as ISO strings, so the match is on d.toString().
                    val duty = d.toString() in dates
                    Box(
                        Modifier.weight(1f).padding(2.dp).height(34.dp)
                            .background(if (duty) Green else Surf2, RoundedCornerShape(8.dp))
                            .border(1.dp, if (d == today) Amber else Color.Transparent, RoundedCornerShape(8.dp))
                            .clickable {
                                // The store is changed first, the local set is re-read from it,
                                // and then recalc updates alarms and other screens.
                                if (duty) DutyStore.remove(context, d) else DutyStore.add(context, d)
                                dates = DutyStore.all(context)
                                recalc(context)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(d.dayOfMonth.toString(), color = if (duty) OnAccent else TextHi, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/** Разделы профиля; onOpen получает название раздела. */
@Composable
fun ProfileHub(onOpen: (String) -> Unit) {
    // onOpen receives the title string exactly as written here, so the caller must match these
    // titles to open a section.
    listOf(
        "О себе" to "имя, пол, возраст, рост, вес, цель",
        "Расписание" to "работа, обед, дни и окна зала и бассейна",
        "Наряды" to "даты нарядов и время смены",
        "Снаряжение" to "что есть для тренировок",
        "Жим" to "максимум повторов на своём весе",
        "Погода" to "город и ключи прогноза",
        "Оформление" to "цветовая палитра",
        "Сервер" to "адрес, вход, синхронизация, обновления"
    ).forEach { (title, hint) ->
        Row(
            Modifier.fillMaxWidth().background(Surf1, RoundedCornerShape(14.dp))
                .clickable { onOpen(title) }.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = TextHi, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(hint, color = TextLo, fontSize = 11.sp)
            }
            Text("›", color = TextLo, fontSize = 18.sp)
        }
        Spacer(Modifier.height(8.dp))
    }
    Spacer(Modifier.height(10.dp))
}

/** Профиль с полями из формы; нечисловой ввод оставляет прежнее число. */
fun editedProfile(
    active: Profile, name: MutableState<String>, sex: MutableState<String>, age: MutableState<String>,
    height: MutableState<String>, weight: MutableState<String>, exp: MutableState<String>,
    goal: MutableState<String>
): Profile = active.copy(
    name = name.value, sex = sex.value,
    age = age.value.toIntOrNull() ?: active.age,
    heightCm = height.value.toIntOrNull() ?: active.heightCm,
    weightKg = weight.value.toIntOrNull() ?: active.weightKg,
    experience = exp.value, goal = goal.value
)

/** Есть ли снаряжение по ключу, с теми же умолчаниями, что у SettingsStore.has*. */
fun eqOn(c: Context, k: String): Boolean = when (k) {
    "gym" -> SettingsStore.hasGym(c)
    "bench" -> SettingsStore.hasBench(c)
    "pool" -> SettingsStore.hasPool(c)
    "bike" -> SettingsStore.hasBike(c)
    "dumbbells" -> SettingsStore.hasDumbbells(c)
    "bar" -> SettingsStore.hasBar(c)
    "dips" -> SettingsStore.hasDips(c)
    "vest" -> SettingsStore.hasVest(c)
    "rope" -> SettingsStore.hasRope(c)
    else -> SettingsStore.has(c, k, false)
}

/** Flips one equipment flag: saved under its key, shown through eq, then recalc. */
fun onEquipToggle(k: String, c: Context, eq: MutableState<Map<String, Boolean>>) {
    // A missing key counts as off, so the first toggle of an unknown item turns it on.
    val on = eq.value[k] != true
    SettingsStore.setHas(c, k, on)
    // Assigning a new map, not changing the old one, is what makes the state observe the change.
    eq.value = eq.value + (k to on)
    recalc(c)
}

/**
 * These setters only assign the form state. Nothing here saves or recalcs.
 */
fun updateWorkStart(s: MutableState<Int>, v: Int) { s.value = v }
fun updateWorkEnd(s: MutableState<Int>, v: Int) { s.value = v }
fun updateLunchStart(s: MutableState<Int>, v: Int) { s.value = v }
fun updateLunchEnd(s: MutableState<Int>, v: Int) { s.value = v }
fun updatePoolEnd(s: MutableState<Int>, v: Int) { s.value = v }
fun updateOffDays(s: MutableState<Set<Int>>, v: Set<Int>) { s.value = v }
