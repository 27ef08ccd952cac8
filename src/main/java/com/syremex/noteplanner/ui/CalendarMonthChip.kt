package com.syremex.noteplanner.ui

import androidx.compose.ui.graphics.Color

/** 월간 칸의 한 줄 칩. */
internal class CalendarMonthChip(
    val title: String,
    val bar: Color,
    val muted: Boolean
)
