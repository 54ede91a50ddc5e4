/*
 * Renders a titled, sideways-scrolling strip with one swatch per PALETTES entry. Each swatch shows
 * the palette's background with dots for its accent and secondary colors. Clicking a swatch runs
 * the handler PaletteClick builds from onTheme and that palette. No selection state is kept here,
 * so the highlight moves only when the caller passes a new themeKey.
 */
package com.welmetro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// palette picker
@Composable
internal fun LazyItemScope.ProfileThemeItem(
    onTheme: (String) -> Unit,
    themeKey: String,
) {
    SectionTitle("Оформление")
    // Sideways scrolling lets any number of palettes fit without wrapping. Top alignment keeps the
    // equal-sized swatch boxes level even if titles differ in height.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        PALETTES.forEach { p ->
            Column(
                Modifier.clickable(onClick = PaletteClick(onTheme, p)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The palette whose key equals themeKey gets a 2dp border in its own accent color,
                // and every other palette gets a 1dp surf2 border.
                Box(
                    Modifier.size(54.dp, 38.dp)
                        .background(Color(p.bg), RoundedCornerShape(10.dp))
                        .border(
                            if (p.key == themeKey) 2.dp else 1.dp,
                            if (p.key == themeKey) Color(p.accent) else surf2,
                            RoundedCornerShape(10.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Box(Modifier.size(12.dp).background(Color(p.accent), CircleShape))
                        Box(Modifier.size(12.dp).background(Color(p.secondary), CircleShape))
                    }
                }
                Spacer(Modifier.height(4.dp))
                // The title color follows the same key match as the border: textHi when selected,
                // textLo otherwise.
                Text(
                    p.title, color = if (p.key == themeKey) textHi else textLo,
                    fontSize = 10.sp
                )
            }
        }
    }
    // The gap separates this section from the next list item.
    Spacer(Modifier.height(18.dp))
}
