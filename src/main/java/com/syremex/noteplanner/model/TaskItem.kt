/*
 * A serializable task record with a default for every field, whose raw integer codes are read back
 * as enums through derived getters. The due date doubles as the anchor for repeats: repeatDates
 * lists occurrence times in a window, repeatsOn narrows that to one day, and timeBlockOn uses it
 * to move the fixed-length time block onto a repeated day.
 */
package com.syremex.noteplanner.model

import kotlinx.serialization.Serializable

@Serializable
data class TaskItem(
    val uid: String = newId(),
    val title: String = "",
    val note: String = "",
    val dueDate: Long? = null,
    val priorityRaw: Int = 0,
    val statusRaw: Int = 0,
    val isProject: Boolean = false,
    val repeatRaw: Int = 0,
    val repeatInterval: Int = 1,
    val alertDate: Long? = null,
    val sortOrder: Double = Dates.now() / 1000.0,
    val createdAt: Long = Dates.now(),
    val updatedAt: Long = Dates.now(),
    val completedAt: Long? = null,
    val subtasks: List<Subtask> = emptyList(),
    val hasDueTime: Boolean = false,
    val blockMinutes: Int = 0,
    val colorHex: String = "",
    val projectId: String? = null,
    val studySlots: List<StudySlot> = emptyList(),
    val progressDone: Int = 0,
    val progressTotal: Int = 0,
    val progressUnit: String = "",
    val noteIds: List<String> = emptyList(),
) {
    val priority: TaskPriority get() = TaskPriority.of(priorityRaw)
    val status: TaskStatus get() = TaskStatus.of(statusRaw)
    val repeatType: RepeatType get() = RepeatType.of(repeatRaw)
    val isDone: Boolean get() = status == TaskStatus.DONE

    /**
     * Setting DONE stamps completedAt with the current time, and any other status clears it, so
     * reopening a task drops its completion time.
     */
    fun withStatus(s: TaskStatus) = copy(
        statusRaw = s.raw,
        completedAt = if (s == TaskStatus.DONE) Dates.now() else null,
    )

    /** Overdue: not done and due before the start of today (the time of day is not checked). */
    val isOverdue: Boolean get() = !isDone && dueDate != null && dueDate < Dates.today()
    val isRepeating: Boolean get() = repeatType != RepeatType.NONE && dueDate != null && !isProject

    fun getTimeBlock(): Pair<Long, Long>? {
        val due = dueDate
        // A block exists only with a due time, a positive length and a due date; for example, due
        // at 9:00 with 90 minutes gives 9:00 to 10:30.
        return if (hasDueTime && blockMinutes > 0 && due != null)
            due to (due + blockMinutes * 60_000L) else null
    }

    /** Repeat times within [start, end), anchored on the original due date. */
    fun repeatDates(start: Long, end: Long, maxCount: Int = Int.MAX_VALUE): List<Long> {
        val anchor = dueDate ?: return emptyList()
        // Done tasks, projects and windows ending at or before the anchor all yield an empty list.
        if (!isRepeating || isDone || end <= anchor) return emptyList()
        val out = mutableListOf<Long>()
        // Counting starts at occurrence 1, so the anchor itself is never listed, and the loop
        // stops at the first occurrence at or past end, at maxCount, or after 1500 steps.
        for (k in 1..1500) {
            val t = repeatType.occurrence(k, anchor, repeatInterval)
            if (t >= end || out.size >= maxCount) break
            if (t >= start) out.add(t)
        }
        return out
    }

    fun repeatsOn(day: Long): Long? {
        val start = Dates.startOfDay(day)
        return repeatDates(start, Dates.addDays(start, 1)).firstOrNull()
    }

    fun timeBlockOn(day: Long): Pair<Long, Long>? {
        val tb = getTimeBlock() ?: return null
        // On its own day the original block is used as is; on a repeat day the first occurrence
        // gets a block of the same length.
        if (Dates.isSameDay(tb.first, day)) return tb
        repeatsOn(day)?.let { t ->
            return t to (t + (tb.second - tb.first))
        }
        return null
    }

    val subtaskDone: Int get() = subtasks.count { it.done }
}
