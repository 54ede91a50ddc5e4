package com.welmetro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Big readiness card: score, band label and the weighting of its inputs.
@Composable
fun ReadinessBigCard(r: AnalyticsReport) {
    AnCard {
        Text("ГОТОВНОСТЬ", color = textLo, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
            // A null readiness shows a dash instead of a number, still followed by " / 100".
            Text(
                r.readiness?.toString() ?: "—",
                color = bandColor(r.readinessBand),
                fontSize = 46.sp,
                fontWeight = FontWeight.Black,
            )
            Text(" / 100", color = textLo, fontSize = 16.sp)
            // Weighted spacer pushes the band chip to the row's right edge.
            Spacer(Modifier.weight(1f))
            // Band strings are matched exactly and case-sensitively; any other value, null
            // included, gives an empty word, so the tinted chip still draws with no label.
            val word = when (r.readinessBand) {
                "GREEN" -> "Готов"
                "YELLOW" -> "Осторожно"
                "RED" -> "Отдых"
                else -> ""
            }
            Box(
                Modifier.background(bandColor(r.readinessBand).copy(alpha = 0.18f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text(word, color = bandColor(r.readinessBand), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
        Text(r.readinessWhy, color = textLo, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        // Fixed caption, not read from r; its weights sum to 100% and only change by editing this
        // text.
        Text(
            "HRV 40% · пульс покоя 25% · сон-ночь 20% · сон-14д 15%",
            color = textLo.copy(alpha = 0.7f), fontSize = 10.sp, modifier = Modifier.padding(top = 4.dp)
        )
    }
}
