/*
 * One calendar day as CalendarRangeData builds it: the device events, the tasks due or repeating
 * that day and the study blocks of projects. A task whose own due date falls on another day is a
 * repeat copy here.
 */
package com.syremex.noteplanner.ui

import com.syremex.noteplanner.calendar.DeviceEvent
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.TaskItem

/** 하루치 캘린더 데이터. */
class CalendarDayData(
    val date: Long,
    val events: List<DeviceEvent>,
    val tasks: List<TaskItem>,
    val studyBlocks: List<Pair<TaskItem, Pair<Long, Long>>>,
) {
    val day: Long get() = date
    val study: List<Pair<TaskItem, Pair<Long, Long>>> get() = studyBlocks
    val timedEvents: List<DeviceEvent> get() = events.filter { !it.allDay }

    /** 마감일이 이 날이 아닌 반복 할 일의 사본인지. */
    fun isRepeatCopy(t: TaskItem): Boolean = t.dueDate?.let { !Dates.isSameDay(it, date) } ?: false
}
