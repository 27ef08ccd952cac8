/*
 * Computes the state of a task after its checkbox is ticked: a done task reopens, a recurring task
 * with a due date rolls to its next occurrence, and any other task becomes done.
 */
package com.syremex.noteplanner.logic

import com.syremex.noteplanner.model.RepeatType
import com.syremex.noteplanner.model.TaskItem
import com.syremex.noteplanner.model.TaskStatus

/** Status transitions for tasks. */
object TaskActions {
    /**
     * The task after ticking its checkbox. Recurring tasks roll the date to
     * the next occurrence instead of completing (status resets to open);
     * one-shot tasks move to done (or back to open if already done).
     */
    fun toggledComplete(task: TaskItem): TaskItem = when {
        // This case is checked first, so reopening a done task never rolls its dates.
        task.isDone -> task.withStatus(TaskStatus.OPEN)
        // Recurrence needs a due date, so a repeating task without one completes like a one-shot
        // task.
        task.repeatType != RepeatType.NONE && task.dueDate != null -> {
            val newDue = task.repeatType.next(task.dueDate, task.repeatInterval)
            // Every rolled instance starts with all subtasks open.
            task.copy(
                dueDate = newDue,
                // The alert keeps its lead before the due date, and it stays null when there was
                // none.
                alertDate = task.alertDate?.let { newDue - (task.dueDate - it) },
                subtasks = task.subtasks.map { it.copy(done = false) },
            ).withStatus(TaskStatus.OPEN)
        }
        else -> task.withStatus(TaskStatus.DONE)
    }
}
