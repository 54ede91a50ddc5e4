package com.welmetro.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Load card: the ACWR, monotony and status metrics in a row, then the load bar
// chart over the last 28 entries and its explanatory note.
@Composable
private fun LoadCard(r: AnalyticsReport) {
    AnCard {
        Text("Нагрузка", color = TextHi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.padding(top = 8.dp)) {
            // A null ratio shows a dash instead of a number; String.format uses the default
            // locale, so the decimal separator may be a comma.
            MetricMini("ACWR (7:28)", r.acwr?.let { "%.2f".format(it) } ?: "—",
                modifier = Modifier.weight(1f))
            MetricMini("Монотонность", r.monotony?.let { "%.1f".format(it) } ?: "—",
                modifier = Modifier.weight(1f))
            // Status has no numeric value, so the label goes in sub and gets a slightly wider
            // slot.
            MetricMini("Статус", "", sub = r.acwrLabel,
                modifier = Modifier.weight(1.2f))
        }
        Spacer(Modifier.height(8.dp))
        // takeLast keeps at most the 28 newest entries; a shorter series is drawn whole, so the
        // chart can cover fewer than 28 bars.
        BarRow(r.loadSeries.takeLast(28), color = Green,
            modifier = Modifier.fillMaxWidth().height(40.dp))
        Text("Нагрузка = длительность × вес вида спорта. ACWR — ориентир, не диагноз: " +
                "смотри вместе с HRV и сном.",
            modifier = Modifier.padding(top = 6.dp),
            color = TextLo.copy(alpha = 0.75f), fontSize = 10.sp)
    }
}
