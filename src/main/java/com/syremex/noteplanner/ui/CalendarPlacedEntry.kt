package com.syremex.noteplanner.ui

/** A grid entry with its column and the number of columns it shares its slot with. */
class CalendarPlacedEntry(val entry: CalendarGridEntry, val column: Int, var columnCount: Int)
