package com.syremex.noteplanner.ui

import com.syremex.noteplanner.model.TaskItem

/** 작업 목록의 그룹 — 제목, 위험 표시, 소속 작업 */
internal data class TasksGroup(
    val id: String,
    val label: String?,     // null = 제목 없음
    val isDanger: Boolean = false,
    val tasks: List<TaskItem>,
)
