package com.syremex.noteplanner.ui

import com.syremex.noteplanner.calendar.DeviceEvent
import com.syremex.noteplanner.model.TaskItem

/**
 * 달력 그리드의 한 블록. 같은 `task`가 반복 일정으로 날짜마다 별개 엔트리가 될 수 있으므로
 * `id`를 따로 둔다.
 */
class CalendarGridEntry(
    val id: String,
    val start: Long,
    val end: Long,
    val event: DeviceEvent? = null,
    val task: TaskItem? = null,
    val repeatCopy: Boolean = false,
    val study: TaskItem? = null
)
