/*
 * Holds navigation state shared across screens in Compose mutable state, so any assignment
 * recomposes whatever reads it. openNote also switches to the notes tab, while openTask leaves the
 * current tab unchanged.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.syremex.noteplanner.logic.TaskFilter
import com.syremex.noteplanner.model.Dates

/** Cross-screen navigation state. */
class UiState {
    var tab by mutableStateOf(MainTab.TASKS)
    var taskFilter by mutableStateOf<TaskFilter>(TaskFilter.Today)
    var openTaskId by mutableStateOf<String?>(null)
    var openNoteId by mutableStateOf<String?>(null)
    var showSettings by mutableStateOf(false)
    var showSearch by mutableStateOf(false)

    // Calendar mode and the date it is showing
    var calendarMode by mutableStateOf(CalendarMode.WEEK)
    /**
     * Dates.today() is evaluated once, when the object is constructed.
     */
    var calendarDate by mutableStateOf(Dates.today())

    /** Task currently brought into focus, if any. */
    var focusTaskId by mutableStateOf<String?>(null)

    fun openTask(uid: String) { openTaskId = uid }
    fun openNote(uid: String) {
        tab = MainTab.NOTES
        openNoteId = uid
    }
}
