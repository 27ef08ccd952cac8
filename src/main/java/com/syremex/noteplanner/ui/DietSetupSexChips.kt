/*
 * Renders one chip per sex value, and tapping a chip writes that value into the caller's state.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.syremex.noteplanner.logic.Diet

@Composable
internal fun DietSetupSexChips(sexState: MutableState<Diet.Sex>) {
    // Each click lambda is remembered per value, so recompositions reuse it.
    Diet.Sex.entries.forEach { s ->
        MonoChip(s.label, sexState.value == s, onClick = remember(s) { { sexState.value = s } })
    }
}
