package com.welmetro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Padded, rounded surface card; an info card shows a bold title over a smaller body.
@Composable
private fun AnCard(content: @Composable ColumnScope.() -> Unit) {
  // Modifier order matters: the first padding sits outside the background as a margin between
  // cards, the second inside it as content padding. Swapping them would paint the margin too.
  Column(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)
      .background(surf1, RoundedCornerShape(18.dp)).padding(16.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start, content = content)
}

@Composable
private fun InfoCard(title: String, body: String) {
  AnCard {
    Text(title, color = textHi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    // The column adds no spacing between children, so this top padding separates body from title.
    Text(body, color = textLo, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
  }
}
