/*
 * Holds what was parsed from a quick-add task line and derives the due and reminder times from it
 * on each access. day, hour and minute combine into dueDate, which alertDate then shifts back by
 * remindMinutes.
 */
package com.syremex.noteplanner.logic

import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.RepeatType
import com.syremex.noteplanner.model.TaskPriority

/** Дата/время/проект, вычитанные из текста новой задачи. */
data class QuickAddResult(
    /** Имя задачи. */
    val title: String = "",
    /** Распознанный день. null — дата не указана. */
    val day: Long? = null,
    /** Распознанный час. null — времени суток в тексте нет. */
    val hour: Int? = null,
    val minute: Int = 0,
    /** Название проекта. */
    val projectName: String? = null,
    val priority: TaskPriority? = null,
    /** Тип повтора. */
    val repeatType: RepeatType = RepeatType.NONE,
    val repeatInterval: Int = 1,
    /** Напомнить за столько минут до срока. null — не задано. */
    val remindMinutes: Int? = null,
) {
    /** Срок задачи по распознанным дате/часу; без дня, но с часом — сегодня. null — ни дня, ни часа. */
    val dueDate: Long?
        get() {
            // A day without an hour gives the start of that day; an hour without a day falls back
            // to today; neither gives null.
            val d = day ?: (if (hour != null) Dates.today() else return null)
            return if (hour != null) Dates.at(d, hour, minute) else Dates.startOfDay(d)
        }

    /** Распознано точное время. */
    val hasTime: Boolean get() = hour != null

    /** Время напоминания — на remindMinutes раньше срока (без времени — от 9 часов дня срока). */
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
