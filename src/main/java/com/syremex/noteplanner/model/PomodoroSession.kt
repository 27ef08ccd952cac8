/*
 * Holds one serializable Pomodoro session record: its date span, focused seconds, completion flag
 * and an optional linked task.
 */
package com.syremex.noteplanner.model

import kotlinx.serialization.Serializable

/**
 * Default values call newId() and Dates.now() anew on each construction.
 */
@Serializable
data class PomodoroSession(
    val uid: String = newId(),
    val title: String = "",
    val startDate: Long = Dates.now(),
    val endDate: Long = Dates.now(),
    val focusSeconds: Int = 0,
    val completed: Boolean = false,
    /** Optional link to a task (empty = no task). */
    val taskId: String = "",
    val updatedAt: Long = Dates.now(),
)
