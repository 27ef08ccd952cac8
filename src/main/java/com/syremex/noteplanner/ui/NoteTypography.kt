/*
 * Derives note body and heading text sizes from stored preferences. The from function clamps the
 * stored indices into the SIZES and SPACINGS tables. The getters then add 2 to the size, apply the
 * pen-font scale, and multiply by spacing for the line height.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.syremex.noteplanner.data.Prefs

// 노트 본문 글꼴 설정(글꼴, 크기, 줄 간격)과 그로부터 나오는 글자 크기·줄 높이.
data class NoteTypography(val font: NoteFont, val size: Int, val spacing: Float) {
    // 손글씨 글꼴은 1.25배로 키워 쓴다.
    private val scale get() = if (font == NoteFont.PEN) 1.25f else 1.0f

    /**
     * For example, size 15 with PEN gives (15+2)*1.25 = 21.25sp, and spacing 1.8 gives a line
     * height of 38.25sp.
     */
    val bodySp: TextUnit get() = ((size + 2) * scale).sp
    val lineHeight: TextUnit get() = ((size + 2) * scale * spacing).sp

    // 헤딩 1/2/그 외 크기(본문 대비 1.47/1.13/1.0 배율).
    fun headingSp(level: Int): TextUnit {
        val base = (size + 2) * scale
        val f = when (level) { 1 -> 1.47f; 2 -> 1.13f; else -> 1.0f }
        // A level 1 heading at that size is 21.25*1.47, about 31.24sp.
        return (base * f).sp
    }

    val body: TextStyle get() = TextStyle(fontSize = bodySp, fontFamily = font.family, lineHeight = lineHeight)

    companion object {
        val SIZES = listOf(13, 15, 17, 19, 21)
        val SPACINGS = listOf(1.5f, 1.8f, 2.1f)
        fun from(prefs: Prefs) = NoteTypography(
            NoteFont.of(prefs.noteFont.value),
            SIZES[prefs.noteFontSize.value.coerceIn(0, 4)],
            SPACINGS[prefs.noteLineSpacing.value.coerceIn(0, 2)],
        )
    }
}

/**
 * Reads the note font, size and line-spacing preferences and turns them into a typography value,
 * recomposing whenever one of them changes.
 */
@Composable
fun noteTypography(): NoteTypography {
    val prefs = LocalPrefs.current
    val font by prefs.noteFont.state.collectAsState()
    val size by prefs.noteFontSize.state.collectAsState()
    val spacing by prefs.noteLineSpacing.state.collectAsState()
    // Clamping keeps the indices in range, so a stored size of 7 reads SIZES[4].
    return NoteTypography(
        font = NoteFont.of(font),
        size = NoteTypography.SIZES[size.coerceIn(0, 4)],
        spacing = NoteTypography.SPACINGS[spacing.coerceIn(0, 2)],
    )
}
