/*
 * Exposes palette colors under the names that screens use. Each getter reads the current value on
 * every access, and several names share one color, such as accent and green.
 */
package com.welmetro.app

import androidx.compose.ui.graphics.Color

// Имена цветов, которыми пользуются экраны. Геттеры, а не копии: следуют за applyPalette.
// Отдельный файл: в Theme.kt их JVM-геттеры совпали бы с геттерами Green, Amber и др.
val card: Color get() = Surf1
val accent: Color get() = Green
val textMid: Color get() = TextLo
val green: Color get() = Green
val greenDeep: Color get() = GreenDeep
val amber: Color get() = Amber
val surf1: Color get() = Surf1
val surf2: Color get() = Surf2
val textHi: Color get() = TextHi
val textLo: Color get() = TextLo
val onAccent: Color get() = OnAccent
