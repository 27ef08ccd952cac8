/*
 * Sorts device events into kinds using calendar-name and title keywords. Drops duplicates keyed on
 * title, start day and all-day flag, and places each event into every day it covers within a
 * visible range. Day keys come from Dates.startOfDay and Dates.addDays.
 */
package com.syremex.noteplanner.calendar

import com.syremex.noteplanner.model.Dates

object DeviceEvents {

    private val publicHolidayWords = listOf(
        // 공휴일 이름
        "신정", "설날", "설 연휴", "삼일절", "3·1절", "3.1절", "어린이날",
        "부처님", "석가탄신일", "현충일", "광복절", "추석", "개천절", "한글날",
        "성탄절", "기독탄신일", "크리스마스",
        // 임시·대체 공휴일
        "대체", "선거", "임시공휴일",
        // 영문
        "New Year", "Christmas"
    )

    /** 제목+시작일+종일 여부 기준 중복 제거. 공휴일로 판정된 쪽 우선. */
    fun deduplicated(events: List<DeviceEvent>): List<DeviceEvent> {
        // A LinkedHashMap keeps first-seen order, so a later holiday that replaces an entry stays
        // at the earlier position.
        val seen = LinkedHashMap<String, DeviceEvent>()
        for (e in events) {
            val key = "${e.title}|${Dates.startOfDay(e.begin)}|${e.allDay}"
            val existing = seen[key]
            if (existing == null) {
                seen[key] = e
            } else if (existing.kind != DeviceEventKind.HOLIDAY && e.kind == DeviceEventKind.HOLIDAY) {
                // 이미 같은 일정이 있어도, 새 항목이 공휴일이면 공휴일을 우선한다
                seen[key] = e
            }
        }
        return seen.values.toList()
    }

    /** 구간에 걸쳐 있는 이벤트를 날짜별로 묶는다(뷰에 보이는 구간 기준). */
    fun byDay(events: List<DeviceEvent>, start: Long, end: Long): Map<Long, List<DeviceEvent>> {
        val map = HashMap<Long, MutableList<DeviceEvent>>()
        for (e in events) {
            var day = Dates.startOfDay(maxOf(e.begin, start))
            // Both end and the range end are exclusive, so an event ending exactly at midnight is
            // not put on the next day. A zero-length event still counts its start day.
            val lastInstant = maxOf(e.end - 1, e.begin)
            val lastDay = Dates.startOfDay(minOf(lastInstant, end - 1))
            var guard = 0
            // guard caps each event at 400 day buckets.
            while (day <= lastDay && guard < 400) {
                map.getOrPut(day) { ArrayList() }.add(e)
                day = Dates.addDays(day, 1)
                guard++
            }
        }
        return map
    }

    fun kind(e: DeviceEvent): DeviceEventKind {
        val cal = e.calendarName.lowercase()
        // Birthday calendars are checked first, so their events are anniversaries even if the name
        // also contains a holiday word.
        if (cal.contains("birthday") || cal.contains("생일")) return DeviceEventKind.ANNIVERSARY
        val isHolidayCalendar = cal.contains("공휴일") || cal.contains("휴일") ||
            cal.contains("holiday") || cal.contains("기념일")
        if (isHolidayCalendar) {
            // 제목에 알려진 공휴일 단어가 들어 있으면 공휴일, 아니면 기념일
            return if (publicHolidayWords.any { e.title.contains(it) }) DeviceEventKind.HOLIDAY else DeviceEventKind.ANNIVERSARY
        }
        return DeviceEventKind.NORMAL
    }
}
