/*
 * Shows three line spacing chips in a wrapping row, 8 dp apart.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.syremex.noteplanner.data.Prefs

/** 줄 간격 선택 칩 — 좁게/보통/넓게. */
internal class NoteFontSpacingSection(
    private val prefs: Prefs,
    private val spacing: State<Int>,
) {
    @Composable
    fun Section() {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The list index doubles as the stored value: tapping the middle label writes 1, and
            // that chip shows selected while spacing equals 1.
            listOf("좁게", "보통", "넓게").forEachIndexed { i, label ->
                MonoChip(label, spacing.value == i) { prefs.noteLineSpacing.value = i }
            }
        }
    }
}
