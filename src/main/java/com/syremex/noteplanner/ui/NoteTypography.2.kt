/*
 * Reads the note font, size and line-spacing preferences and turns them into a typography value,
 * recomposing whenever one of them changes.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import kotlin.ranges.coerceIn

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
