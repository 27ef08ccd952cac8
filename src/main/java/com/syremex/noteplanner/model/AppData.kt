/*
 * Serializable snapshot of all app state, with every field defaulting to empty and lookup helpers
 * that scan the lists linearly.
 */
package com.syremex.noteplanner.model

import kotlinx.serialization.Serializable

@Serializable
data class AppData(
    val tasks: List<TaskItem> = emptyList(),
    val notes: List<Note> = emptyList(),
    val sessions: List<PomodoroSession> = emptyList(),
    val studyMade: List<String> = emptyList(),
    val diets: List<DietProfile> = emptyList(),
    val dietLogs: List<DietLog> = emptyList(),
    val dietMade: String = "",
) {
    val projects: List<TaskItem> get() = tasks.filter { it.isProject }
    /**
     * A null uid returns null without scanning, and with duplicate uids the first match wins.
     */
    fun task(uid: String?): TaskItem? = uid?.let { id -> tasks.find { it.uid == id } }
    fun note(uid: String?): Note? = uid?.let { id -> notes.find { it.uid == id } }
    /**
     * Project items are left out even when their projectId matches.
     */
    fun projectTasks(projectId: String): List<TaskItem> = tasks
        .filter { it.projectId == projectId && !it.isProject }
}
