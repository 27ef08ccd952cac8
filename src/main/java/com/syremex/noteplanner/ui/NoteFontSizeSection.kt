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
private class NoteFontSizeSection(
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
