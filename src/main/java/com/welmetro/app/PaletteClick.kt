/*
 * Forwards the palette's key to the theme callback when invoked.
 */
package com.welmetro.app

internal class PaletteClick(private val onTheme: (String) -> Unit, private val p: Palette) : () -> Unit {
    override fun invoke() { onTheme(p.key) }
}
