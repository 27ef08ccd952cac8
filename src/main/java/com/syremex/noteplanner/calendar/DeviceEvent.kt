/*
 * Record for one device calendar instance. kind is recomputed on every read, and the duration is
 * cut down to whole minutes.
 */
package com.syremex.noteplanner.calendar

/** 기기 달력의 일정 1건(인스턴스). 읽기 전용. */
data class DeviceEvent(
    val instanceId: Long,
    val eventId: Long,
    val calendarId: Long,
    val title: String,
    val begin: Long,
    val end: Long,
    val allDay: Boolean,
    val calendarName: String,
    val color: Int,
    val location: String
) {
    val kind: DeviceEventKind get() = DeviceEvents.kind(this)
    /**
     * Integer division truncates: an end - begin of 90,000 ms gives 1 minute.
     */
    val durationMinutes: Int get() = ((end - begin) / 60_000L).toInt()
}
