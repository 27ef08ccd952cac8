/*
 * Moves from the calendar to the tasks tab, first picking a task filter under which the chosen
 * project or task will be listed.
 */
package com.syremex.noteplanner.ui

import com.syremex.noteplanner.logic.TaskFilter
import com.syremex.noteplanner.logic.TaskQueries
import com.syremex.noteplanner.model.TaskItem

/**
 * 달력에서 태스크 탭으로 이동할 때 필터를 맞추고 탭을 전환한다.
 */
fun calendarOpenProject(ui: UiState, project: TaskItem) {
    ui.taskFilter = TaskFilter.Project(project.uid)
    ui.tab = MainTab.TASKS
}

fun calendarOpenTask(ui: UiState, task: TaskItem) {
    val projectId = task.projectId
    // Priority order: a task in a project goes to that project, then a done task goes to
    // Completed, then the rule below applies.
    ui.taskFilter = when {
        projectId != null -> TaskFilter.Project(projectId)
        task.isDone -> TaskFilter.Completed
        // 현재 필터로 이 태스크가 보이면 필터를 유지, 아니면 전체로
        TaskQueries.filter(listOf(task), ui.taskFilter, true).isNotEmpty() -> ui.taskFilter
        else -> TaskFilter.All
    }
    ui.openTask(task.uid)
    ui.tab = MainTab.TASKS
}
