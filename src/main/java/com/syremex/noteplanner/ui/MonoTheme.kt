/*
 * Supplies the app's colour set to everything below it. Appearance 0 follows the system, 1 is
 * light and 2 is dark; the colours come from MonoColors.make and are read back through mono().
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

val LocalMono: ProvidableCompositionLocal<MonoColors> =
    staticCompositionLocalOf { MonoColors.make(false, AccentChoice.GREEN) }

/** 외관 설정값(0 시스템, 1 라이트, 2 다크)을 어두운 테마 여부로 바꾼다. */
@Composable
fun isDarkAppearance(appearance: Int): Boolean = when (appearance) {
    1 -> false
    2 -> true
    else -> isSystemInDarkTheme()
}

/** 앱 전체 색 테마. */
@Composable
fun MonoTheme(appearance: Int, accent: AccentChoice, surface: SurfaceTheme, content: @Composable () -> Unit) {
    val dark = isDarkAppearance(appearance)
    val colors = remember(dark, accent, surface) { MonoColors.make(dark, accent, surface) }
    CompositionLocalProvider(LocalMono provides colors, content = content)
}

/** 현재 테마 색. */
@Composable
fun mono(): MonoColors = LocalMono.current
