package com.welmetro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* ───── Карточка: Физическая подготовка (VO₂max, формула Купера) ───── */
@Composable
private fun FitnessCard(r: AnalyticsReport) {
    AnCard {
        Text("Фитнес", color = textHi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
            // Null metrics show a dash. VO₂max rounds to whole units, e.g. 47.6 prints "48".
            MetricMini("VO₂max", r.vo2max?.let { "%.0f".format(it) } ?: "—", Modifier.weight(1f))
            // Weight 1.3 of 3.3 gives this column about 39% of the row, room for the longer label.
            MetricMini("≈ Купер 12 мин", r.cooperEstM?.let { "$it м" } ?: "—", Modifier.weight(1.3f))
            MetricMini("Тренировок 90д", "${r.workoutDays}", Modifier.weight(1f))
        }
        Text(
            "Оценка Купера по VO₂max (формула Купера). Реальный результат зависит от техники бега и погоды.",
            color = textLo.copy(alpha = 0.75f), fontSize = 10.sp, modifier = Modifier.padding(top = 6.dp)
        )
    }
}

/* ───── Общий мини-блок метрики (подпись, крупное значение и необязательная строка ниже) ───── */
@Composable
private fun MetricMini(label: String, value: String, modifier: Modifier = Modifier, sub: String? = null, valueColor: Color? = null) {
    Column(modifier.padding(end = 6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, color = textLo, fontSize = 10.sp)
        // A blank value drops the large line, so the sub line sits right under the label.
        if (value.isNotBlank()) Text(value, color = valueColor ?: textHi, fontSize = 17.sp, fontWeight = FontWeight.Black)
        // An empty but non-null sub still adds a line with its 2 dp gap.
        if (sub != null) Text(sub, color = textHi, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 2.dp))
    }
}
