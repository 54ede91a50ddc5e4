/*
 * Renders the bench-press test block of the profile list: a title, a hint, a reps field and, when
 * an estimate exists, a summary line. The typed reps live in local Compose state seeded from
 * SettingsStore, and each edit goes to BenchRepsChange. Body weight comes from the active profile.
 * The summary line shows Program.benchERM, the reps predicted at that weight and the goal for the
 * test.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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

/** Блок жима лёжа в профиле. */
@Composable
fun LazyItemScope.ProfileScreenBenchItem(context: Context, activeId: MutableState<String>) {
                SectionTitle("Жим лёжа (тест)")
                Text("На сдаче жмёшь штангу СВОИМ весом на максимум повторов. " +
                    "Введи свой текущий максимум — приложение посчитает рабочие веса в зале и цель к сдаче. " +
                    "Жим — Вт/Чт в зале.", color = textLo, fontSize = 11.sp)
                Spacer(Modifier.height(10.dp))
                // Keyed on the active profile id, so switching profiles reloads the stored value;
                // a stored 0 shows as an empty field instead of "0".
                val benchReps = remember(activeId.value) { mutableStateOf(SettingsStore.benchReps(context).let { if (it == 0) "" else it.toString() }) }
                val version = PlanBus.version
                // Re-read only when PlanBus.version changes, so a bump elsewhere refreshes the
                // weight in the label and in the prediction.
                val bw = remember(version) { ProfileStore.active(context).weightKg }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    NumField("Жим на $bw кг, макс повт.", benchReps.value, BenchRepsChange(context, benchReps), Modifier.weight(1f))
                }
                // Empty or non-numeric text gives 0, so for example "" or "abc" hides the summary
                // line.
                val reps = benchReps.value.toIntOrNull() ?: 0
                if (reps > 0) {
                    // The estimate is read from context, not from the typed text, and a null
                    // result hides the line.
                    val erm = Program.benchERM(context)
                    if (erm != null) {
                        val benchPredictedReps = Program.benchPredictedReps(erm, bw)
                        val goalReps = Program.benchGoal(reps)
                        Text("Оценка 1ПМ ≈ $erm кг · прогноз $benchPredictedReps повт. на своём весе · цель к сдаче $goalReps повт.", color = green, fontSize = 11.sp,
                        modifier = Modifier.padding(top = 6.dp))
                    }
                }
                Spacer(Modifier.height(18.dp))
}
