/*
 * A closed set of filters in which only Tag carries a value.
 */
package com.syremex.noteplanner.ui

sealed interface NotesFilter {
    data object All : NotesFilter
    data object Pinned : NotesFilter
    data object Daily : NotesFilter
    data class Tag(val tag: String) : NotesFilter
}
