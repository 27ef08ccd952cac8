/*
 * Lays out the font size chips in a wrapping row, 8 dp apart.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.syremex.noteplanner.data.Prefs

/** 글씨 크기 선택 칩. */
internal class NoteFontSizeSection(
    private val prefs: Prefs,
    private val size: State<Int>,
) {
    @Composable
    fun Section() {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Passes the preference holder and current size state straight through to the chip
            // items.
            NoteFontSizeChipItems(prefs = prefs, size = size)
        }
    }
}

/** 크기 칩들 — 저장값은 SIZES 의 위치(0..4)다. */
@Composable
fun NoteFontSizeChipItems(prefs: Prefs, size: State<Int>) {
    NoteTypography.SIZES.forEachIndexed { i, s ->
        MonoChip("$s", size.value == i) { prefs.noteFontSize.value = i }
    }
}
