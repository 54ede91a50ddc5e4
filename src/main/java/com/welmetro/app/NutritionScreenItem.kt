/*
 * Builds the header of a lazy nutrition list in Compose. It reads the user's profile through a
 * MutableState shared with the caller, then shows the computed targets from the NutritionTarget
 * and today's calories and carbs from Program.todayNutrition. A row of segment buttons, one per
 * diet style, writes the chosen style back. Each tap updates the shared state, saves the profile
 * with ProfileStore and then calls Program.syncPlan, in that order.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// Header item of the nutrition list: targets, today's plan, diet style picker and its description.
@Composable
internal fun LazyItemScope.NutritionHeaderItem(
    context: Context,
    t: NutritionTarget,
    profileState: MutableState<Profile>,
    styles: List<DietStyle>,
    style: DietStyle,
) {
    // Delegating to profileState means each read below tracks that state and each assignment
    // replaces its value, so the caller and this header see the same profile.
    var profile by profileState
    Text(
        "Профиль: ${profile.name} · ${profile.weightKg} кг",
        color = textLo, fontSize = 12.sp,
    )
    Spacer(Modifier.height(6.dp))
    Column(
        Modifier.fillMaxWidth().background(greenDeep, RoundedCornerShape(14.dp)).padding(12.dp),
    ) {
        Text("Твои ориентиры (расчёт по профилю)",
            color = textHi, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        Spacer(Modifier.height(6.dp))
        // Target numbers are printed as they arrive, with no rounding or unit conversion here.
        Text(
            "${t.calories} ккал · белок ${t.protein} г · " +
                "углеводы ${t.carbs} г · жиры ${t.fat} г",
            color = amber, fontSize = 13.sp,
        )
        Text(
            "Вода ~${t.waterMl} мл · вес-ориентир ${t.weightRange}",
            color = textLo, fontSize = 12.sp,
        )
    }
    Spacer(Modifier.height(10.dp))
    // This runs on every recomposition with the current date, so a day change shows up on the next
    // recomposition. Only calories and carbs are passed, so protein and fat stay at the target
    // values, as the «как в ориентирах» line says.
    val nd = Program.todayNutrition(context, LocalDate.now(), t.calories, t.carbs)
    Column(Modifier.fillMaxWidth().background(surf1, RoundedCornerShape(16.dp)).padding(12.dp)) {
        Text(
            "Сегодня · ${nd.label}",
            color = amber,
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
        )
        Text(
            "${nd.calories} ккал · углеводы ${nd.carbs} г (белок/жиры — как в ориентирах)",
            color = textHi, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp),
        )
        Text(nd.note, color = textLo, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
    }
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Modifier.weight(1f) splits the row width evenly, so with three styles each button gets a
        // third of the width left after the 6 dp gaps. A button is shown selected when its key
        // equals profile.dietStyle, and if no key matches, none is selected.
        styles.forEach { s ->
            SegBtn(
                s.title, s.key == profile.dietStyle,
                Modifier.weight(1f),
            ) {
                // The new style goes into the shared state first and is then saved, and syncPlan
                // is called only after the save has returned.
                profile = profile.copy(dietStyle = s.key)
                ProfileStore.save(context, profile)
                Program.syncPlan(context)
            }
        }
    }
    Spacer(Modifier.height(10.dp))
    Box(
        Modifier.fillMaxWidth().background(surf1, RoundedCornerShape(14.dp)).padding(12.dp),
    ) {
        // The description comes from the style parameter, not from profile.dietStyle, so it
        // changes only when the caller passes a different style.
        Text(style.about, color = textHi, fontSize = 12.sp)
    }
    SectionTitle("Меню дня")
}
