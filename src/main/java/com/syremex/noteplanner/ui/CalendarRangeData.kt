/*
 * Prepares per-day calendar content for a date range: sorted events, tasks due or repeating that
 * day, and study blocks for which Study.hasTask finds no task in the range. Filtering by range
 * runs once at construction; day narrows those lists to one day and caches the result.
 */
package com.syremex.noteplanner.ui

import com.syremex.noteplanner.calendar.DeviceEvent
import com.syremex.noteplanner.calendar.DeviceEvents
import com.syremex.noteplanner.logic.Study
import com.syremex.noteplanner.logic.TaskQueries
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.TaskItem

/** Events and tasks of a date range, filtered once; [day] builds and caches the data of one day. */
class CalendarRangeData(
    start: Long, end: Long, events: List<DeviceEvent>, allTasks: List<TaskItem>,
) {
    private val eventsByDay = DeviceEvents.byDay(events, start, end)
    private val tasks = allTasks.filter { t ->
        val due = t.dueDate ?: return@filter false
        // A repeating, unfinished task due before the range ends is kept even if it was due before
        // the range starts, since it may recur inside it; projects are never kept as tasks.
        !t.isProject && (due in start until end || (t.isRepeating && !t.isDone && due < end))
    }
    private val studyProjects = allTasks.filter { it.isProject && it.studySlots.isNotEmpty() }
    private val taskIds = tasks.mapTo(HashSet()) { it.uid }
    private val cache = HashMap<Long, CalendarDayData>()

    fun day(date: Long): CalendarDayData {
        // Normalising to the start of the day makes any time within a day reuse the same cache
        // entry.
        val d = Dates.startOfDay(date)
        return cache.getOrPut(d) {
            CalendarDayData(
                date = d,
                events = eventsByDay[d].orEmpty().sortedWith(compareBy({ !it.allDay }, { it.begin })),
                tasks = tasks.filter { t ->
                    (t.dueDate?.let { Dates.isSameDay(it, d) } ?: false) ||
                        t.repeatsOn(d) != null
                }.sortedWith(TaskQueries.ordered),
                studyBlocks = studyProjects.flatMap { p ->
                    Study.blocksOn(p, d)
                        .filterNot { (s, _) -> Study.hasTask(p, s, taskIds) }
                        .map { p to it }
                },
            )
        }
    }
}
