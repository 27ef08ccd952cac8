/*
 * Selects and orders task items for list and day views, never including projects. filter narrows
 * by a TaskFilter case, then by optional text search, then sorts with comparator for the chosen
 * TaskSort; only the Completed filter ignores that sort. tasksOn picks tasks due on one day. The
 * shared ordered comparator also breaks ties in the DUE sort.
 */
package com.syremex.noteplanner.logic

import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.TaskItem

/**
 * Pure task query/sort logic.
 */
object TaskQueries {

    /** Default order: open before completed, priority high→low, soonest due, then sortOrder. */
    val ordered: Comparator<TaskItem> = Comparator { a, b ->
        when {
            // Open tasks (isDone false) always sort ahead of completed ones.
            a.isDone != b.isDone -> if (!a.isDone) -1 else 1
            // Reversed operands put higher priorityRaw first, so 3 precedes 1.
            a.priorityRaw != b.priorityRaw -> b.priorityRaw.compareTo(a.priorityRaw)
            // Only when both due dates exist and differ does the earlier one win; equal dates fall
            // through to sortOrder.
            a.dueDate != null && b.dueDate != null && a.dueDate != b.dueDate ->
                a.dueDate.compareTo(b.dueDate)
            // A dated task sorts before an undated one.
            a.dueDate != null && b.dueDate == null -> -1
            a.dueDate == null && b.dueDate != null -> 1
            else -> a.sortOrder.compareTo(b.sortOrder)
        }
    }

    /** Sort comparator for the task list. The completed pile always goes last. */
    fun comparator(sort: TaskSort): Comparator<TaskItem> = when (sort) {
        TaskSort.PRIORITY -> ordered
        // false sorts before true, so open tasks lead; equal or both-null due dates fall back to
        // ordered.
        TaskSort.DUE -> compareBy<TaskItem> { it.isDone }
            .thenBy(nullsLast(naturalOrder())) { it.dueDate }
            .then(ordered)
        // Oldest createdAt first within each done group, with no further tie-breaker.
        TaskSort.CREATED -> compareBy<TaskItem> { it.isDone }
            .thenBy { it.createdAt }
    }

    /** Filters, searches and sorts the task list (projects are never included). */
    fun filter(
        all: List<TaskItem>,
        filter: TaskFilter,
        showCompleted: Boolean,
        search: String = "",
        sort: TaskSort = TaskSort.PRIORITY,
    ): List<TaskItem> {
        val today = Dates.today()
        val tomorrow = Dates.addDays(today, 1)
        val soon = Dates.addDays(today, 7)
        val base = all
            .filter { !it.isProject }
            .filter {
                when (filter) {
                    TaskFilter.Inbox -> it.projectId == null && !it.isDone
                    // Any open task due before tomorrow matches, so open tasks due on earlier days
                    // also appear under Today.
                    TaskFilter.Today ->
                        !it.isDone && (it.dueDate != null && it.dueDate < tomorrow)
                    TaskFilter.DueSoon ->
                        !it.isDone && (it.dueDate != null && it.dueDate >= today && it.dueDate < soon)
                    TaskFilter.Overdue -> it.isOverdue
                    TaskFilter.All -> showCompleted || !it.isDone
                    TaskFilter.Completed -> it.isDone
                    is TaskFilter.Project ->
                        it.projectId == filter.id && (showCompleted || !it.isDone)
                }
            }
            .let {
                // A blank search keeps every task; otherwise the title or note must contain the
                // search text, ignoring case.
                if (search.isBlank()) it
                else it.filter { t ->
                    t.title.contains(search, true) || t.note.contains(search, true)
                }
            }
        // Completed pile: most recently completed first, regardless of the sort setting.
        return if (filter == TaskFilter.Completed) base.sortedByDescending { it.completedAt ?: 0L }
        else base.sortedWith(comparator(sort))
    }

    /**
     * Tasks with a due date on the given day (completed ones only if [includeCompleted]),
     * plus, if [includeOverdue], overdue tasks due on other days.
     */
    fun tasksOn(
        day: Long,
        all: List<TaskItem>,
        includeOverdue: Boolean,
        includeCompleted: Boolean,
    ): List<TaskItem> =
        all
            .filter { t ->
                val due = t.dueDate
                // Projects and undated tasks never match.
                if (!t.isProject && due != null) {
                    // On the given day, completed tasks need includeCompleted; tasks due on other
                    // days need both includeOverdue and isOverdue.
                    if (Dates.isSameDay(due, day)) includeCompleted || !t.isDone
                    else includeOverdue && t.isOverdue
                } else {
                    false
                }
            }
            .sortedWith(ordered)
}
