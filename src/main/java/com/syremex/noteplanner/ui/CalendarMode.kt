/*
 * Lists the calendar view units, each with a short title.
 */
package com.syremex.noteplanner.ui

/** 달력 화면의 보기 단위. */
enum class CalendarMode(val title: String) {
    DAY("일"),
    WEEK("주"),
    MONTH("월")
}
