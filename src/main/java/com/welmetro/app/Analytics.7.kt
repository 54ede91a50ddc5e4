package com.welmetro.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// HRV card: the HRV band, the today, baseline and variation metrics,
// and a trend sparkline of recent values.
@Composable
private fun HrvCard(r: AnalyticsReport) {
    AnCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("HRV (восстановление)", color = textHi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // The weighted spacer pushes the band label to the right edge.
            Spacer(Modifier.weight(1f))
            // Only a below-norm band is red; above-norm shares the in-norm green, and any other
            // band text falls back to textLo.
            val cl = when (r.hrvBand) { "в норме" -> Color(0xFF8FD694); "ниже нормы" -> Color(0xFFFF6A5B); "выше нормы" -> Color(0xFF8FD694); else -> textLo }
            Text(r.hrvBand, color = cl, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.padding(top = 8.dp)) {
            // A missing value shows a dash. "%.0f" rounds to whole milliseconds, so 42.6 shows as
            // "43 мс".
            MetricMini("Сегодня", r.hrvToday?.let { "%.0f мс".format(it) } ?: "—", Modifier.weight(1f))
            MetricMini("Норма (7д)", r.hrvBaseline?.let { "%.0f мс".format(it) } ?: "—", Modifier.weight(1f))
            // "%%" prints a literal percent sign, so a CV of 12.4 shows as "12%".
            MetricMini("Разброс CV", r.hrvCv?.let { "%.0f%%".format(it) } ?: "—", Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        // Non-positive readings are treated as gaps before filling.
        Sparkline(
            fillGaps(r.hrvSeries.takeLast(30).map { if (it <= 0.0) Double.NaN else it }),
            Color(0xFF57D6E6),
            Modifier.fillMaxWidth().height(40.dp)
        )
    }
}
