/*
 * Tests the study helpers. withTodayTasks turns a project's study slot for today into a task the
 * Today filter shows, and a second pass leaves the data unchanged. withProgress, fraction,
 * progressLabel, daysLeft, dDay, paceLabel and slotLabel derive a project's progress and schedule
 * text.
 */
package com.syremex.noteplanner.tasks

import com.syremex.noteplanner.logic.Study
import com.syremex.noteplanner.logic.TaskFilter
import com.syremex.noteplanner.logic.TaskQueries
import com.syremex.noteplanner.model.AppData
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.StudySlot
import com.syremex.noteplanner.model.TaskItem
import java.time.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals

class StudyPlanTest {
    @Test
    fun `a project's study slot today becomes a task in the Today list`() {
        val today = Dates.today()
        // The slot is on today's weekday, starts at 1080 minutes (18:00), lasts 50 minutes and is
        // valid from today's key.
        val slot = StudySlot(listOf(Dates.swiftWeekday(today)), 18 * 60, 50, from = Study.dayKey(today))
        val p = TaskItem(title = "수학", isProject = true, studySlots = listOf(slot))
        val d = Study.withTodayTasks(AppData(tasks = listOf(p)))
        val made = TaskQueries.filter(d.tasks, TaskFilter.Today, true).single()
        assertEquals(listOf("수학 공부", Dates.at(today, 18), 50, p.uid),
            listOf(made.title, made.dueDate, made.blockMinutes, made.projectId))
        // A second pass adds no duplicate task, so the helper can run on every load.
        assertEquals(d, Study.withTodayTasks(d))
    }

    @Test
    fun `progress is clamped and gives the label, D-day and pace`() {
        val mon = Dates.ms(LocalDateTime.of(2025, 6, 9, 0, 0))
        // Due seven days after the Monday. The slot days 2, 4 and 6 print as 월·수·금, so 2 stands
        // for Monday here.
        val p = TaskItem(isProject = true, progressTotal = 12, progressUnit = "장", dueDate = Dates.addDays(mon, 7),
            studySlots = listOf(StudySlot(listOf(2, 4, 6), 1080, 50)))
        // 15 exceeds the total of 12 and is clamped, so the label reads 12/12 and the fraction is
        // 1.
        val stepped = Study.withProgress(p, 15)
        assertEquals("12/12장" to 1f, Study.progressLabel(stepped) to Study.fraction(stepped))
        val half = Study.withProgress(p, 3)
        assertEquals("D-7", Study.daysLeft(half, mon)?.let(Study::dDay))
        // With 3 of 12 done, 9 remain over 3 study days before the due date, giving 3 per day.
        assertEquals("남은 공부일 3일 · 하루 약 3장", Study.paceLabel(half, mon))
        assertEquals("월·수·금 18:00–18:50", Study.slotLabel(p.studySlots[0]))
    }
}
