/*
 * Renders one chip per intensity value and marks as selected the one equal to the shared state;
 * tapping a chip stores its value.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.syremex.noteplanner.logic.Diet

@Composable
internal fun DietSetupIntensityChips(intensityState: MutableState<Diet.Intensity>) {
    Diet.Intensity.entries.forEach { i ->
        MonoChip(i.label, intensityState.value == i, onClick = remember(i) { { intensityState.value = i } })
    }
}
