/*
 * Shows the supplements tab. The stack of chosen ids is loaded from StackStore under
 * PlanBus.version, and toggle flips one id, saves and calls recalc, which bumps the version and
 * reloads the stack from the store. Mix cards edit form, mg per unit and stock, and show a stock
 * forecast from Program.suppStatus. Compatibility pairs for the stack come from SuppRepo.compat,
 * and static program notes and the catalog follow.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Вкладка «Добавки»: мой микс (когда, форма, запас), совместимость, схема программы и каталог. */
@Composable
fun SuppScreen(context: Context) {
    // Микс перечитывается после recalc (правка микса, смена профиля).
    val stack = remember(PlanBus.version) { mutableStateOf(StackStore.load(context)) }
    // Read on every recomposition, not remembered.
    val catalog = SuppRepo.supplements(context)
    // Membership is checked before adding, so an id is never added twice. The change is saved
    // before recalc so the reload reads it.
    val toggle: (String) -> Unit = { id ->
        stack.value = if (id in stack.value) stack.value - id else stack.value + id
        StackStore.save(context, stack.value)
        recalc(context)
    }
    // The mix keeps catalog order, not the order of adding. Stack ids missing from the catalog get
    // no card.
    val mix = catalog.filter { it.id in stack.value }
    val pairs = SuppRepo.compat(context, stack.value)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp)) {
        item { SectionTitle("Мой микс") }
        if (mix.isEmpty()) item {
            Text("Пока пусто — добавь из каталога ниже то, что купил.", color = TextLo, fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 12.dp))
        }
        // The "mix_" and "cat_" prefixes keep lazy keys unique even though the same id appears in
        // both lists.
        items(mix, key = { "mix_" + it.id }) { s -> MixCard(context, s) { toggle(s.id) } }
        if (pairs.isNotEmpty()) {
            item { SectionTitle("Совместимость в миксе") }
            items(pairs) { i ->
                val name = { id: String -> SuppRepo.byId(context, id)?.name ?: id }
                // Blank note or dose parts are dropped, so with both blank the body is empty.
                NoteCard("${name(i.a)} + ${name(i.b)} · ${relLabel(i.rel)}",
                    listOf(i.note, i.dose).filter { it.isNotBlank() }.joinToString("\n"))
            }
        }
        item { SectionTitle("Схема программы") }
        items(Program.supplements) { (title, body) -> NoteCard(title, body) }
        item { SectionTitle("Заметки") }
        items(Program.supplementNotes) { (title, body) -> NoteCard(title, body) }
        item { SectionTitle("Каталог") }
        items(catalog, key = { "cat_" + it.id }) { s -> CatalogCard(s, s.id in stack.value) { toggle(s.id) } }
    }
}

/** Пункт микса: слоты приёма с дозой и штуками, форма и мг в 1 шт, остаток и когда заказать. */
@Composable
private fun MixCard(context: Context, s: Supp, onRemove: () -> Unit) {
    // The version re-keys form, mg and status so they re-read after any recalc.
    val version = PlanBus.version
    val form = remember(s.id, version) { mutableStateOf(SuppFormStore.form(context, s.id)) }
    // A stored value of 0 or less shows as an empty field.
    val mg = remember(s.id, version) { mutableStateOf(SuppFormStore.mg(context, s.id).takeIf { it > 0 }?.toString() ?: "") }
    // Not keyed on the version, so typed stock survives recalcs until it is recorded.
    val stock = remember(s.id) { mutableStateOf("") }
    val status = remember(s.id, version) { mutableStateOf(Program.suppStatus(context, s.id)) }
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp).background(Surf1, RoundedCornerShape(14.dp)).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(s.name, Modifier.weight(1f), color = TextHi, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            TextButton(onRemove) { Text("Убрать", color = Amber) }
        }
        for ((slot, dose) in SuppPlan.scheduleFor(s.id, s)) {
            val (h, m) = SuppPlan.slotTime(slot)
            // Example: slot time (8, 0) shows as "08:00 · " followed by the slot title.
            Text("%02d:%02d · %s".format(h, m, SuppPlan.slotTitle(slot)), color = Amber, fontSize = 12.sp)
            val units = SuppDose.unitsLabel(context, s.id, dose)
            // A blank dose and a null units label are both dropped.
            Text(listOfNotNull(dose.ifBlank { null }, units).joinToString(" · "), color = TextHi, fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 4.dp))
        }
        FieldLabel("Форма")
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            listOf("cap" to "Капсулы", "tab" to "Таблетки", "powder" to "Порошок").forEach { (k, t) ->
                SegBtn(t, form.value == k, Modifier.weight(1f)) {
                    // Store first, then local state, then recalc, so other screens and alarms see
                    // the new form.
                    SuppFormStore.setForm(context, s.id, k); form.value = k; recalc(context)
                }
            }
        }
        // Only capsules and tablets have an mg field. Non-numeric text is saved as 0, and every
        // keystroke recalcs.
        if (form.value == "cap" || form.value == "tab") NumField("Мг в 1 шт", mg.value, { v ->
            mg.value = v; SuppFormStore.setMg(context, s.id, v.toIntOrNull() ?: 0); recalc(context)
        }, Modifier.fillMaxWidth().padding(top = 8.dp))
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Bottom) {
            // Powder stock is in grams, other forms in pieces.
            NumField("Остаток сейчас, " + if (form.value == "powder") "г" else "шт", stock.value, { stock.value = it }, Modifier.weight(1f))
            PillButton("Записать", Modifier.padding(start = 8.dp, bottom = 4.dp)) {
                // Non-numeric stock is ignored without a message. A valid number is saved with
                // today's date.
                stock.value.toIntOrNull()?.let {
                    SuppStockStore.set(context, s.id, it, LocalDate.now())
                    // The status is refreshed directly, since recording stock does not call
                    // recalc.
                    status.value = Program.suppStatus(context, s.id)
                }
            }
        }
        val st = status.value
        // null means form or stock is missing, and a null daysLeft means the weekly schedule uses
        // none.
        val text = when {
            st == null -> "Укажи форму и остаток — посчитаю, на сколько хватит."
            st.daysLeft == null -> "Остаток ≈%.0f %s; по графику недели не расходуется.".format(st.remaining, st.unit)
            else -> "Остаток ≈%.0f %s, %.1f %s в день. Хватит на %d дн. · заказать до %s".format(st.remaining, st.unit,
                st.avgDaily, st.unit, st.daysLeft, st.reorderBy?.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")))
        }
        Text(text, color = if (st == null) TextLo else TextHi, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
    }
}

/** Карточка каталога: категория, доказательность, WADA, доза, время, безопасность; в микс или из него. */
@Composable
private fun CatalogCard(s: Supp, inMix: Boolean, onToggle: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp).background(Surf1, RoundedCornerShape(14.dp)).padding(12.dp)) {
        Text(s.name, color = TextHi, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text("${catLabel(s.cat)} · доказательность: ${evidenceLabel(s.evidence)} · WADA: ${s.wada}", color = TextLo, fontSize = 11.sp)
        Text("Доза: ${s.dose}\nКогда: ${s.timing}", color = TextHi, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        // The safety line appears only when it has text.
        if (s.safety.isNotBlank()) Text("Безопасность: ${s.safety}", color = TextLo, fontSize = 12.sp)
        // Shown as destructive while the item is in the mix.
        PillButton(if (inMix) "Убрать из микса" else "В микс", Modifier.padding(top = 6.dp), destructive = inMix, onClick = onToggle)
    }
}

// Коды из supplements.json (cat, evidence, rel) по-русски; незнакомый код показывается как есть.
private fun catLabel(c: String) = when (c) {
    "CREATINE" -> "Креатин"; "PROTEIN" -> "Протеин"; "PREWORKOUT" -> "Предтрен"; "AMINO" -> "Аминокислоты"
    "HYDRATION" -> "Электролиты"; "HEALTH" -> "Здоровье"; "JOINTS" -> "Суставы"; "MINERALS" -> "Минералы"
    "BUFFER" -> "Буферы и нитраты"; "SLEEP" -> "Сон и стресс"; else -> c
}

private fun evidenceLabel(e: String) = when (e) {
    "STRONG" -> "сильная"; "MODERATE" -> "средняя"; "WEAK" -> "слабая"; else -> e
}

private fun relLabel(r: String) = when (r) {
    "SYNERGY" -> "вместе лучше"; "SEPARATE" -> "разнести по времени"; "DUPLICATE" -> "дублируют друг друга"; else -> r
}
