/*
 * Renders the profile form as one lazy-list item and binds every input directly to `MutableState`
 * holders supplied by the caller. Each keystroke or segment tap writes straight into those states,
 * so the caller sees edits without any callback. Sex and training experience are stored as short
 * codes, and each segment button is shown as selected by comparing its code with the current
 * state.
 */
package com.welmetro.app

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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Implementing the composable function type lets an instance be passed wherever item content is
 * expected; the seven states belong to the caller.
 */
internal class ProfileScreenItemContent(
    private val name: MutableState<String>, private val goal: MutableState<String>,
    private val sex: MutableState<String>, private val age: MutableState<String>,
    private val height: MutableState<String>, private val weight: MutableState<String>,
    private val exp: MutableState<String>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionTitle("О себе")
        Column(
            Modifier.fillMaxWidth().background(surf1, RoundedCornerShape(16.dp)).padding(14.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            FieldLabel("Имя")
            OutlinedTextField(name.value, NameChangeAction(name), Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(14.dp))
            Spacer(Modifier.height(10.dp))
            FieldLabel("Пол")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Selection depends only on the stored codes "м" and "ж", so any other stored
                // value leaves both buttons unselected.
                SegBtn("Мужской", sex.value == "м", Modifier.weight(1f), SetMaleSexAction(sex))
                SegBtn("Женский", sex.value == "ж", Modifier.weight(1f), SetFemaleSexAction(sex))
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Values stay as strings, and nothing on this screen parses them into numbers.
                NumField("Возраст", age.value, { age.value = it }, Modifier.weight(1f))
                NumField("Рост, см", height.value, { height.value = it }, Modifier.weight(1f))
                NumField("Вес, кг", weight.value, { weight.value = it }, Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
            FieldLabel("Стаж тренировок")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Each pair maps a stored code to its shorter label. Tapping the "1–3" label (en
                // dash) stores "1-3" (hyphen), so code and label must not be swapped.
                listOf("<1" to "<1 г", "1-3" to "1–3", "3+" to "3+", "разряд" to "разр.").forEach { (v, l) ->
                    SegBtn(l, exp.value == v, Modifier.weight(1f)) { exp.value = v }
                }
            }
            Spacer(Modifier.height(10.dp))
            FieldLabel("Цель")
            OutlinedTextField(
                goal.value, { goal.value = it }, Modifier.fillMaxWidth(),
                placeholder = { Text("Ваша цель") },
                singleLine = true, shape = RoundedCornerShape(14.dp)
            )
        }
        // This gap sits outside the card and separates it from the next list item.
        Spacer(Modifier.height(18.dp))
    }
}
