package com.welmetro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Sleep summary card: a header row with the sleep label,
// a row of three sleep metrics, and a bar chart of the last 14 entries.
@Composable fun SleepCard(r: AnalyticsReport) {
    AnCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Сон", color = textHi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // Only the exact label "в балансе" gets green; every other label, including any
            // spelling or case variant, falls back to amber.
            Text(r.sleepLabel, color = if (r.sleepLabel == "в балансе") Color(0xFF8FD694) else amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Missing values show "—". format() uses the default locale, so 7.25 may render as
            // "7,3 ч" rather than "7.3 ч".
            MetricMini("Среднее (14д)", r.sleepMean14?.let { "%.1f ч".format(it) } ?: "—", Modifier.weight(1f))
            MetricMini("Долг сна", r.sleepDebt?.let { "%.1f ч".format(it) } ?: "—", Modifier.weight(1f))
            // Fixed text, not read from the report.
            MetricMini("Норма", "8 ч", Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        // takeLast passes the whole series when it has fewer than 14 entries.
        BarRow(r.sleepSeries.takeLast(14), Color(0xFF8A7CFF), Modifier.fillMaxWidth().height(40.dp))
    }
}
