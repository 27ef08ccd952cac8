/*
 * Holds one full UI color set for Compose. make takes every base color from the surface's light or
 * dark palette and the two accent shades from the chosen accent. The danger color is fixed.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Marks the class as immutable for Compose, which can then skip recomposing when an equal instance
 * is passed again.
 */
@Immutable
data class MonoColors(
    val bg: Color,
    val side: Color,
    val text: Color,
    val muted: Color,
    val line: Color,
    val accent: Color,
    val accentSoft: Color,
    val sel: Color,
    val hover: Color,
    val danger: Color,
    val isDark: Boolean,
) {
    companion object {
        // Built from the surface's light or dark palette, then tinted by the
        // chosen accent. The danger color below is the same for every surface.
        fun make(dark: Boolean, accent: AccentChoice, surface: SurfaceTheme = SurfaceTheme.MONO): MonoColors {
            // The dark flag picks the palette here, picks the accent shades below and is stored in
            // isDark.
            val p = if (dark) surface.dark else surface.light
            return MonoColors(
                bg = Color(p.bg), side = Color(p.side), text = Color(p.text),
                muted = Color(p.muted), line = Color(p.line),
                accent = Color(if (dark) accent.dark else accent.light),
                accentSoft = Color(if (dark) accent.softDark else accent.softLight),
                sel = Color(p.sel), hover = Color(p.hover),
                danger = Color(0xFFD9534F), isDark = dark,
            )
        }
    }
}
