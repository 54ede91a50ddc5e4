/*
 * Keeps the app's colors in mutable top-level values that applyPalette overwrites from one entry
 * of PALETTES, and that appColors then reads into a dark Material color scheme. applyPalette has
 * to run before appColors for the chosen palette to appear, because appColors builds a fresh
 * scheme from whatever values are current at the moment of the call. The initial values equal the
 * "ultra" entry, so the colors before any call match that palette.
 */
package com.welmetro.app

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

// Цвета задаются палитрой из PALETTES.
// Дефолт — «Watch Ultra» (тёмный + оранжевый акцент).
var Green     = Color(0xFFFF7A18)   // основной акцент

/**
 * Filled from the palette's deep value and used as primaryContainer.
 */
var GreenDeep = Color(0xFF2A1606)
/**
 * Filled from the secondary value and used as the scheme's secondary color.
 */
var Amber     = Color(0xFF4CC6E6)   // вторичный акцент

/**
 * Bg becomes background, Surf1 becomes surface and Surf2 becomes surfaceVariant.
 */
var Bg        = Color(0xFF0E1116)
var Surf1     = Color(0xFF1A1F27)
var Surf2     = Color(0xFF262E39)
/**
 * TextHi is the on-color for background, surface and primaryContainer, while TextLo is used only
 * for onSurfaceVariant.
 */
var TextHi    = Color(0xFFF3F6FA)
var TextLo    = Color(0xFF9BA6B4)
/**
 * Shared as the on-color for both primary and secondary.
 */
var OnAccent  = Color(0xFF190800)   // текст/иконка на акцент-фоне

// Порядок цветов: акцент, вторичный, фон, surf1, surf2, deep, textHi, textLo, onAccent.
val PALETTES = listOf(
    Palette("ultra", "Watch Ultra",
        0xFFFF7A18, 0xFF4CC6E6, 0xFF0E1116, 0xFF1A1F27, 0xFF262E39, 0xFF2A1606, 0xFFF3F6FA, 0xFF9BA6B4, 0xFF190800),
    Palette("orange", "Карбон-оранж",
        0xFFFF6A2B, 0xFFFFC94D, 0xFF100F10, 0xFF1E1D20, 0xFF28262A, 0xFF2A1A10, 0xFFF1EEEA, 0xFF9A938C, 0xFF160A03),
    Palette("amethyst", "Аметист",
        0xFFA78BFA, 0xFF22D3EE, 0xFF110B1A, 0xFF1D1530, 0xFF271C3F, 0xFF241842, 0xFFECE8F5, 0xFF9A8FB0, 0xFF0D0820),
    Palette("indigo", "Индиго",
        0xFF6C8CFF, 0xFF2DD4BF, 0xFF0E1020, 0xFF1B1F36, 0xFF242943, 0xFF20264A, 0xFFEAEDF6, 0xFF8A93A8, 0xFF0A0E1F),
    Palette("steel", "Стальной",
        0xFF5B8DEF, 0xFFFFB020, 0xFF0B121A, 0xFF16212E, 0xFF1F2C3B, 0xFF16293F, 0xFFE9EEF3, 0xFF8794A3, 0xFF07101C),
    Palette("crimson", "Кримсон",
        0xFFFF3B5C, 0xFFFF8A5B, 0xFF120C0E, 0xFF20151A, 0xFF2A1C22, 0xFF2A1018, 0xFFF3E9EC, 0xFFA8949A, 0xFF1A0509),
    Palette("emerald", "Изумруд",
        0xFF2BD4A0, 0xFFE8C24A, 0xFF0A130F, 0xFF14211B, 0xFF1C2C24, 0xFF103024, 0xFFEAF3EC, 0xFF8AA096, 0xFF04140D)
)

/** Применить палитру к глобальным цветам; неизвестный ключ — первая палитра. */
fun applyPalette(key: String) {
    // The first palette whose key matches wins. An unknown key such as "mint" falls back to the
    // first entry, "ultra". PALETTES is never empty, so first() cannot throw.
    val p = PALETTES.firstOrNull { it.key == key } ?: PALETTES.first()
    // Each Long is read as an ARGB value. These are plain vars rather than Compose state, so UI
    // that is already composed only sees the new colors when it reads them again.
    Green = Color(p.accent); Amber = Color(p.secondary); Bg = Color(p.bg)
    Surf1 = Color(p.surf1); Surf2 = Color(p.surf2); GreenDeep = Color(p.deep)
    TextHi = Color(p.textHi); TextLo = Color(p.textLo); OnAccent = Color(p.onAccent)
}

/** Текущая тёмная схема Material из глобальных цветов. */
fun appColors(): ColorScheme = darkColorScheme(
    primary = Green, onPrimary = OnAccent, primaryContainer = GreenDeep,
    onPrimaryContainer = TextHi, secondary = Amber, onSecondary = OnAccent,
    background = Bg, onBackground = TextHi, surface = Surf1, onSurface = TextHi,
    surfaceVariant = Surf2, onSurfaceVariant = TextLo
)
