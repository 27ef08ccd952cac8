/*
 * Tells the calendar panel what to show: an existing device event, or creating one from a start
 * value.
 */
package com.syremex.noteplanner.ui

import com.syremex.noteplanner.calendar.DeviceEvent

/** What the calendar panel shows: an existing event or a new one starting at [Create.start]. */
sealed interface CalendarPanel {
    data class Event(val event: DeviceEvent) : CalendarPanel
    data class Create(val start: Long) : CalendarPanel
}
