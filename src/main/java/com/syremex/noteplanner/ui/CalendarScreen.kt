/*
 * The 캘린더 screen: a header with 이전/오늘/다음 and the 일/주/월 chips, the range of
 * ui.calendarDate shown through CalendarRangeData, and a side panel for a device event or for a new
 * task at a clicked hour. Escape closes the panel.
 */
package com.syremex.noteplanner.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.TaskItem

/**
 * Works out the visible range from ui.calendarMode, ui.calendarDate and the first-weekday setting.
 * It then builds CalendarRangeData from tasks and device events over that range and hands it to
 * the month view or the time grid.
 */
@Composable
fun CalendarScreen() {
    val t = mono()
    val store = LocalStore.current
    val prefs = LocalPrefs.current
    val ui = LocalUi.current
    val data by store.data.collectAsState()
    val firstWeekday by prefs.firstWeekday.state.collectAsState()
    val showDevice by prefs.showDeviceCalendar.state.collectAsState()
    // Null means no side panel; clicks in the body set it to an event or to a new-task slot.
    var panel by remember { mutableStateOf<CalendarPanel?>(null) }
    val mode = ui.calendarMode
    val date = ui.calendarDate

    // 보기 범위: 일 = 하루, 주 = 주 시작부터 7일, 월 = 그 달을 덮는 온전한 주들.
    val (start, end) = remember(mode, date, firstWeekday) {
        when (mode) {
            CalendarMode.DAY -> Dates.startOfDay(date).let { it to Dates.addDays(it, 1) }
            CalendarMode.WEEK -> Dates.startOfWeek(date, firstWeekday).let { it to Dates.addDays(it, 7) }
            // End is exclusive. For a month whose 1st falls mid-week, the range starts at the week
            // start before it and ends seven days after the week start holding the last day, so it
            // always covers whole weeks (4, 5 or 6).
            CalendarMode.MONTH -> {
                val first = Dates.localDate(date).withDayOfMonth(1)
                val last = Dates.ms(first.plusMonths(1).minusDays(1))
                Dates.startOfWeek(Dates.ms(first), firstWeekday) to Dates.addDays(Dates.startOfWeek(last, firstWeekday), 7)
            }
        }
    }
    // One value per day from start up to but not including end, e.g. 7 for a week and 35 or 42 for
    // most months.
    val days = remember(start, end) { generateSequence(start) { Dates.addDays(it, 1) }.takeWhile { it < end }.toList() }
    // Device events are asked for over the same range, and whether the device calendar is shown is
    // passed along.
    val ev = rememberDeviceEvents(start, end, showDevice)
    // Rebuilt when the range, the tasks or the events change.
    val range = remember(start, end, data.tasks, ev.events) { CalendarRangeData(start, end, ev.events, data.tasks) }

    // Tasks and study blocks navigate away through the shared helpers; only device events open the
    // side panel here.
    val open: (CalendarGridEntry) -> Unit = { e ->
        e.task?.let { calendarOpenTask(ui, it) }
        e.study?.let { calendarOpenProject(ui, it) }
        e.event?.let { panel = CalendarPanel.Event(it) }
    }
    // Moves one unit of the current mode. Months go through LocalDate.plusMonths, which clamps the
    // day, e.g. January 31 forward one month lands on the last day of February.
    fun step(by: Int) {
        ui.calendarDate = when (mode) {
            CalendarMode.DAY -> Dates.addDays(date, by)
            CalendarMode.WEEK -> Dates.addDays(date, 7 * by)
            CalendarMode.MONTH -> Dates.ms(Dates.localDate(date).plusMonths(by.toLong()))
        }
    }

    Row(Modifier.fillMaxSize().background(t.bg)) {
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                MonoButton("‹", compact = true) { step(-1) }
                MonoButton("오늘", compact = true) { ui.calendarDate = Dates.today() }
                MonoButton("›", compact = true) { step(1) }
                Spacer(Modifier.width(8.dp))
                // Day mode shows the full date; week and month show the month of ui.calendarDate.
                MonoText(if (mode == CalendarMode.DAY) Dates.longDayKo(date) else Dates.monthKo(date), size = 16, weight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                CalendarMode.entries.forEach { m -> MonoChip(m.title, m == mode) { ui.calendarMode = m } }
            }
            // A notice from the device-events lookup, if there is one, is drawn above the body.
            ev.notice?.let { Box(Modifier.padding(horizontal = 16.dp)) { it() } }
            // Only the time grid reports empty-slot clicks, so new tasks are made from the day and
            // week views only.
            if (mode == CalendarMode.MONTH) CalendarMonthView(days, date, range, open)
            else CalendarTimeGrid(days, range, open) { panel = CalendarPanel.Create(it) }
        }
        // The BackHandler lives only while a panel is open, so back closes the panel first.
        panel?.let { p ->
            BackHandler { panel = null }
            Box(Modifier.width(1.dp).fillMaxHeight().background(t.line))
            Column(
                Modifier.width(280.dp).fillMaxHeight().background(t.side).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                when (p) {
                    is CalendarPanel.Event -> CalendarEventPanel(p) { panel = null }
                    is CalendarPanel.Create -> CalendarCreatePanel(p) { panel = null }
                }
            }
        }
    }
}

/** 기기 일정 한 건의 내용. 데스크톱에서는 나오지 않는다. */
@Composable
private fun CalendarEventPanel(p: CalendarPanel.Event, close: () -> Unit) {
    val t = mono()
    val e = p.event
    // Null when there is nothing to open the event with, and then the 열기 button is not shown.
    val openEvent = rememberOpenDeviceEvent()
    MonoText(e.title, size = 15, weight = FontWeight.Bold)
    MonoText(if (e.allDay) "${Dates.monthDayKo(e.begin)} 종일" else "${Dates.mmddTime(e.begin)} – ${Dates.time(e.end)}", color = t.muted)
    MonoText(e.calendarName, size = 12, color = t.muted)
    if (e.location.isNotBlank()) MonoText(e.location, size = 12)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        openEvent?.let { MonoButton("열기") { it(e) } }
        MonoButton("닫기", onClick = close)
    }
}

/** 빈 시간 칸에서 여는 새 할 일 양식: 제목만 받아 기본 길이로 만들고 연다. */
@Composable
private fun CalendarCreatePanel(p: CalendarPanel.Create, close: () -> Unit) {
    val t = mono()
    val store = LocalStore.current
    val prefs = LocalPrefs.current
    val ui = LocalUi.current
    val minutes by prefs.defaultEventMinutes.state.collectAsState()
    // Keyed on the slot start, so clicking another hour clears the typed title.
    var title by remember(p.start) { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Shared by Enter and the button, and blank titles do nothing. The task is saved first, then
    // the panel is closed, then the task is opened.
    val create = {
        if (title.isNotBlank()) {
            // Due at the clicked hour with a time set, lasting the user's default event length.
            val task = TaskItem(title = title.trim(), dueDate = p.start, hasDueTime = true, blockMinutes = minutes)
            store.upsertTask(task)
            close()
            calendarOpenTask(ui, task)
        }
    }
    MonoText("새 할 일", size = 15, weight = FontWeight.Bold)
    // For example, a 14:00 slot with 60 default minutes shows 14:00 – 15:00; the Long literal
    // keeps the product in Long.
    MonoText("${Dates.monthDayKo(p.start)} ${Dates.time(p.start)} – ${Dates.time(p.start + minutes * 60_000L)}", color = t.muted)
    MonoField(title, { title = it }, Modifier.fillMaxWidth().focusRequester(focus), placeholder = "제목", onEnter = create)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        MonoButton("만들기", primary = true, enabled = title.isNotBlank(), onClick = create)
        MonoButton("취소", onClick = close)
    }
    // Focuses the field again for each new slot.
    LaunchedEffect(p.start) { focus.requestFocus() }
}
