/*
 * Draws the active profile's summary as a lazy list entry: an avatar, then a column with the name,
 * the goal and one stats line, all on a rounded greenDeep card. Fixed spacing follows the card.
 */
package com.welmetro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ProfileHeaderItem(private val active: Profile) {
  @Composable
public operator fun invoke(
  item: LazyItemScope,
) {
    // Padding comes after background, so the 14dp inset lies inside the coloured card, not around
    // it.
    Row(Modifier.fillMaxWidth().background(greenDeep, RoundedCornerShape(18.dp)).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically){
          Avatar(active.name, 54.dp, 20.sp, green, onAccent)
          Spacer(Modifier.width(12.dp))
          // Weight 1f gives the text column all the width left after the 54dp avatar and the 12dp
          // spacer.
          Column(Modifier.weight(1f)){
            Text(active.name, fontSize=18.sp, fontWeight=FontWeight.Bold, color=textHi)
            // A blank goal, including one that is only whitespace, shows a fixed placeholder.
            // maxLines keeps a long goal on a single line.
            Text(if(active.goal.isBlank())"Цель не задана" else active.goal, fontSize=12.sp, color=amber, maxLines=1)
            Text("${active.sex} · ${active.age} лет · ${active.heightCm}/${active.weightKg} · стаж ${active.experience}", fontSize=11.sp, color=textLo)
          }
        }
// This spacer sits outside the Row, so it adds an 18dp gap below the card.
Spacer(Modifier.height(18.dp))
  }
}
