/*
 * Tests of the calendar tab through the code CalendarScreen calls: the week start, one day's data
 * and grid columns, the clicks that open a task or project or create one, and device events.
 */
package com.syremex.noteplanner.calendar

import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.logic.Study
import com.syremex.noteplanner.logic.TaskFilter
import com.syremex.noteplanner.model.AppData
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.RepeatType
import com.syremex.noteplanner.model.StudySlot
import com.syremex.noteplanner.model.TaskItem
import com.syremex.noteplanner.model.TaskStatus
import com.syremex.noteplanner.ui.CalendarGridLayout
import com.syremex.noteplanner.ui.CalendarRangeData
import com.syremex.noteplanner.ui.MainTab
import com.syremex.noteplanner.ui.UiState
import com.syremex.noteplanner.ui.calendarOpenProject
import com.syremex.noteplanner.ui.calendarOpenTask
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CalendarScreenTest {
    /**
     * Gives midnight of a date in 2026 as milliseconds. 13 December 2026 is a Sunday, so 14 is
     * Monday and 16 is Wednesday.
     */
    private fun day(m: Int, d: Int) = Dates.ms(LocalDate.of(2026, m, d))
    private val sun = day(12, 13)
    private val mon = day(12, 14)
    private val wed = day(12, 16)
    private fun timed(title: String, at: Long, minutes: Int) =
        TaskItem(title = title, dueDate = at, hasDueTime = true, blockMinutes = minutes)
    /**
     * The one study slot is on day 4, 18:00 (1,080 minutes), for 50 minutes. The placing test
     * expects it on Wednesday the 16th, so day numbers start with Sunday as 1.
     */
    private val study = TaskItem(
        title = "수학", isProject = true, createdAt = day(12, 1),
        studySlots = listOf(StudySlot(days = listOf(4), start = 18 * 60, minutes = 50)),
    )

    @Test
    fun `views - the week starts on the first weekday pref`() {
        // Setting 1 starts weeks on Sunday and 2 on Monday. With a Monday start, Sunday the 13th
        // belongs to the week from Monday the 7th.
        assertEquals(sun, Dates.startOfWeek(wed, 1))
        assertEquals(mon, Dates.startOfWeek(wed, 2))
        assertEquals(day(12, 7), Dates.startOfWeek(sun, 2))
        assertEquals(sun, Dates.startOfWeek(sun, 1))
    }

    @Test
    fun `placing - all-day strip, overlaps side by side, repeat copies and study blocks`() {
        val a = timed("a", Dates.at(mon, 9), 60)
        val b = timed("b", Dates.at(mon, 9, 30), 60)
        // a runs 9:00–10:00 and b 9:30–10:30, so they overlap and split into two columns. c runs
        // 10:30–11:00, touches b only at the edge and gets one column.
        val c = timed("c", Dates.at(mon, 10, 30), 30)          // starts as b ends: no overlap
        val allDay = TaskItem(title = "종일", dueDate = mon)
        // 2 December 2026 is a Wednesday, so this weekly task has a copy on Wednesday the 16th
        // inside the range.
        val weekly = timed("w", Dates.at(day(12, 2), 19), 60).copy(repeatRaw = RepeatType.WEEKLY.raw)
        val range = CalendarRangeData(sun, Dates.addDays(sun, 7), emptyList(), listOf(a, b, c, allDay, weekly, study))

        // day() accepts any time within the day and reports that day's midnight.
        val d = range.day(Dates.at(mon, 15))
        assertEquals(mon, d.day)
        assertTrue(allDay in d.tasks)
        // The all-day task is in the day's list but has no time block, so it stays out of the
        // grid.
        assertNull(allDay.timeBlockOn(d.day))
        val placed = CalendarGridLayout.columns(CalendarGridLayout.entries(d)).associateBy { it.entry.task?.title }
        assertEquals(
            listOf(0 to 2, 1 to 2, 0 to 1),
            listOf("a", "b", "c").map { placed.getValue(it).column to placed.getValue(it).columnCount },
        )

        val onWed = CalendarGridLayout.entries(range.day(wed))
        val copy = onWed.single { it.task != null }
        assertTrue(copy.repeatCopy)
        assertEquals(Dates.at(wed, 19) to Dates.at(wed, 20), copy.start to copy.end)
        val block = onWed.single { it.study != null }
        assertEquals(Dates.at(wed, 18) to Dates.at(wed, 18, 50), block.start to block.end)
        // Thursday has no study slot and no weekly copy, so its grid is empty.
        assertTrue(CalendarGridLayout.entries(range.day(Dates.addDays(wed, 1))).isEmpty())
    }

    @Test
    fun `placing - done repeats stop, and a study block made into a task shows once as that task`() {
        val weekly = timed("w", Dates.at(day(12, 2), 19), 60).copy(repeatRaw = RepeatType.WEEKLY.raw)
        // A repeating task marked done produces no copies on later days.
        val done = CalendarRangeData(sun, Dates.addDays(sun, 7), emptyList(), listOf(weekly.withStatus(TaskStatus.DONE)))
        assertTrue(done.day(wed).tasks.isEmpty())

        // At Wednesday 8:00 the study slot is turned into a real task with projectId set. The grid
        // then shows that task once and no separate study block.
        val data = Study.withTodayTasks(AppData(tasks = listOf(study)), now = Dates.at(wed, 8))
        val made = data.tasks.single { it.projectId == study.uid }
        val e = CalendarGridLayout.entries(CalendarRangeData(wed, Dates.addDays(wed, 1), emptyList(), data.tasks).day(wed)).single()
        assertEquals(made.uid, e.task?.uid)
        assertEquals(Dates.at(wed, 18) to Dates.at(wed, 18, 50), e.start to e.end)
    }

    @Test
    fun `acting - an empty slot creates a timed task that opens, clicks pick the task filter`() {
        val store = AppStore(File(Files.createTempDirectory("np-calendar-test").toFile(), "noteplanner.json"))
        val ui = UiState().apply { tab = MainTab.CALENDAR }
        // The task is 30 days out at 15:00, so it is in no date-based smart list and opening it
        // falls back to All.
        val start = Dates.at(Dates.addDays(Dates.today(), 30), 15)
        val task = TaskItem(title = "회의", dueDate = start, hasDueTime = true, blockMinutes = 45)
        store.upsertTask(task)
        calendarOpenTask(ui, task)
        assertEquals(MainTab.TASKS, ui.tab)
        assertEquals(task.uid, ui.openTaskId)
        assertEquals(TaskFilter.All, ui.taskFilter)                 // not listed under 오늘
        // The stored task's block runs from its start for blockMinutes: 45 × 60,000 ms after
        // 15:00.
        assertEquals(start to start + 45 * 60_000L, store.current.task(task.uid)!!.timeBlockOn(start))

        val soon = task.copy(dueDate = Dates.addDays(Dates.today(), 1))
        ui.taskFilter = TaskFilter.DueSoon
        calendarOpenTask(ui, soon)
        // The current filter is kept because the task still appears in it.
        assertEquals(TaskFilter.DueSoon, ui.taskFilter)             // still listed: kept
        // A done task switches to Completed, and a task with projectId switches to that project's
        // list.
        calendarOpenTask(ui, soon.withStatus(TaskStatus.DONE))
        assertEquals(TaskFilter.Completed, ui.taskFilter)
        calendarOpenTask(ui, soon.copy(projectId = study.uid))
        assertEquals(TaskFilter.Project(study.uid), ui.taskFilter)

        ui.taskFilter = TaskFilter.Today
        ui.tab = MainTab.CALENDAR
        // Opening a project from the calendar switches to the Tasks tab and shows that project's
        // list, whatever filter was chosen before.
        calendarOpenProject(ui, study)
        assertEquals(TaskFilter.Project(study.uid) to MainTab.TASKS, ui.taskFilter to ui.tab)
    }

    @Test
    fun `device events - all-day first and spread over their days, timed ones in the grid`() {
        // The all-day event runs from Wednesday up to the start of Friday. It shows on Wednesday
        // and Thursday but not on Friday.
        val allDay = DeviceEvent(1, 1, 1, "휴가", wed, Dates.addDays(wed, 2), true, "개인", 0, "")
        val call = DeviceEvent(2, 2, 1, "통화", Dates.at(wed, 9), Dates.at(wed, 10), false, "개인", 0, "")
        val range = CalendarRangeData(sun, Dates.addDays(sun, 7), listOf(call, allDay), emptyList())
        val d = range.day(wed)
        // The events were passed timed-first, but the day lists all-day events first. Only the
        // timed one goes into the grid.
        assertEquals(listOf(allDay, call), d.events)
        assertEquals(call, CalendarGridLayout.entries(d).single().event)
        assertEquals(listOf(allDay), range.day(Dates.addDays(wed, 1)).events)
        assertTrue(range.day(Dates.addDays(wed, 2)).events.isEmpty())
    }
}
