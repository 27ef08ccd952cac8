/*
 * Lists the task-list sort modes, each with a stored integer code.
 */
package com.syremex.noteplanner.logic

/** Task list sort. */
enum class TaskSort(val raw: Int, val label: String) {
    PRIORITY(0, "PRIORITY"),
    DUE(1, "DUE"),
    CREATED(2, "CREATED");

    companion object {
        /**
         * Unknown codes fall back to PRIORITY.
         */
        fun of(raw: Int): TaskSort = entries.firstOrNull { it.raw == raw } ?: PRIORITY
    }
}
