/*
 * Models task list filters as a closed set: fixed smart lists as singletons with display titles,
 * plus a per-project filter keyed by id.
 */
package com.syremex.noteplanner.logic

sealed interface TaskFilter {
    val title: String
    data object Inbox : TaskFilter { override val title = "수신함" }
    data object Today : TaskFilter { override val title = "오늘" }
    data object DueSoon : TaskFilter { override val title = "7일 이내" }
    data object Overdue : TaskFilter { override val title = "기한 지남" }
    data object All : TaskFilter { override val title = "전체" }
    data object Completed : TaskFilter { override val title = "완료됨" }
    /**
     * Every Project shares one title; instances are equal when their ids match.
     */
    data class Project(val id: String) : TaskFilter { override val title = "프로젝트" }
    companion object {
        // 스마트 목록 순서
        val smartLists: List<TaskFilter> = listOf(Today, DueSoon, Inbox, Overdue, All, Completed)
    }
}
