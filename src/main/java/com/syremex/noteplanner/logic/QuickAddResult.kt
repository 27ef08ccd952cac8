/*
 * Holds what was parsed from a quick-add task line and derives the due and reminder times from it
 * on each access. day, hour and minute combine into dueDate, which alertDate then shifts back by
 * remindMinutes.
 */
package com.syremex.noteplanner.logic

import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.RepeatType
import com.syremex.noteplanner.model.TaskPriority

/** Date, time and project read from the text of a new task. */
data class QuickAddResult(
    /** Task title. */
    val title: String = "",
    /** Recognised day. null means no date given. */
    val day: Long? = null,
    /** Recognised hour. null means the text has no time of day. */
    val hour: Int? = null,
    val minute: Int = 0,
    /** Project name. */
    val projectName: String? = null,
    val priority: TaskPriority? = null,
    /** Repeat type. */
    val repeatType: RepeatType = RepeatType.NONE,
    val repeatInterval: Int = 1,
    /** Remind this many minutes before the due time. null means not set. */
    val remindMinutes: Int? = null,
) {
    /** Due time from the recognised date and hour; an hour without a day means today. null when there is neither. */
    val dueDate: Long?
        get() {
            // A day without an hour gives the start of that day; an hour without a day falls back
            // to today; neither gives null.
            val d = day ?: (if (hour != null) Dates.today() else return null)
            return if (hour != null) Dates.at(d, hour, minute) else Dates.startOfDay(d)
        }

    /** An exact time was recognised. */
    val hasTime: Boolean get() = hour != null

    /** Reminder time: remindMinutes before the due time (without a time, before 9:00 on the due day). */
    val alertDate: Long?
        get() {
            val r = remindMinutes ?: return null
            val due = dueDate ?: return null
            // Without a time the base is Dates.at(due, 9); with remindMinutes 30 the alert is 30 ×
            // 60 000 ms before the base.
            val base = if (hasTime) due else Dates.at(due, 9)
            return base - r * 60_000L
        }
}
