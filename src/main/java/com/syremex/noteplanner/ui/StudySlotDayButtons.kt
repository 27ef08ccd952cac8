/*
 * Three compact preset buttons overwrite the selected study days with weekday, weekend or
 * every-day sets, and each press replaces the whole set.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Day numbers follow Calendar.DAY_OF_WEEK: 1 = Sunday ... 7 = Saturday.
@Composable
fun FlowRowScope.StudySlotDayButtons(days: MutableState<Set<Int>>) {
    // Using the stated numbering, 2 through 6 are Monday to Friday.
    MonoButton(
        label = "평일",
        compact = true,
        onClick = { days.value = setOf(2, 3, 4, 5, 6) },
    )
    // 1 and 7 are Sunday and Saturday.
    MonoButton(
        label = "주말",
        compact = true,
        onClick = { days.value = setOf(1, 7) },
    )
    MonoButton(
        label = "매일",
        compact = true,
        onClick = { days.value = (1..7).toSet() },
    )
}
